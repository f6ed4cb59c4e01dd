/*
 * Hosts the app's main screen as a FragmentActivity and reacts to server and UI events.
 * requestTaskList fetches the task list, hands it to a visible SetupFragment, and reveals
 * device-specific buttons. The two dialog openers clear BaseDialog fragments before showing their
 * own dialog. showPlayQueue toggles the sliding panel between expanded and collapsed.
 */
package com.zalvavio.musicxand

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.TaskManager
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.AudioCdFragment
import com.zalvavio.musicxand.view.PlayQueueView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : FragmentActivity() {

    private var autoConnect = true

    private val btnClick = View.OnClickListener { view -> layoutSelected(view) }

    fun requestTaskList() {
        // The button block below depends only on HttpRequestGet returning true, not on the success
        // callback having run.
        if(HttpRequestGet(MusicXDefs.WebMethod.TaskList.url,
                {}, //onError
                {
                    // Tasks are passed on only when the shown fragment is a SetupFragment;
                    // otherwise this result is dropped.
                    val fragment = getShowingFragment()
                    if (fragment is SetupFragment) {
                        fragment.setBackgroundTasks(Global.getTasklist())
                    }
                },
                bgEventHandler
            ))
        {
            // Comparing with true treats a null devAudioCd as false. The rip button also needs the
            // first element of devSetup to be true.
            if( Global.devAudioCd == true ) {
                if( Global.devSetup?.optBoolean( 0 ) == true )
                    findViewById<ImageButton>( R.id.ripBtn ).visibility = View.VISIBLE
                findViewById<ImageButton>( R.id.audioCdBtn )?.visibility = View.VISIBLE
                findViewById<ImageButton>( R.id.groupPlayBtn )?.visibility = View.VISIBLE
                findViewById<ImageButton>( R.id.microPhoneBtn )?.visibility = View.GONE
                findViewById<ImageButton>( R.id.ruuviBtn )?.visibility = View.VISIBLE
            }
        }
    }

    enum class NavigationMenuKind {
        none,
        main,
        iService,
        setup
    }

    companion object {
    }

    private fun openPoweroffDialog(){
        // Any attached BaseDialog makes the method return, so the power-off dialog never opens
        // over another dialog. Detached dialogs are dismissed.
        supportFragmentManager.fragments.forEach {
            if (it as? BaseDialog != null) {
                if (!it.isDetached) {
                    return
                }
                (it as BaseDialog).dismiss()
            }
        }
        PoweroffDialog().apply {
            arguments = Bundle().also{ bundle ->
                bundle.putParcelable(PoweroffDialog.SHOWING_MODE, PoweroffDialog.Mode.PowerSaving)
            }
            show(supportFragmentManager, PoweroffDialog.TAG)
        }
    }

    private fun openWolDialog(){
        // Unlike the power-off path, every BaseDialog is dismissed whatever its state before
        // WolDialog opens.
        supportFragmentManager.fragments.forEach {
            if (it as? BaseDialog != null) {
                (it as BaseDialog).dismiss()
            }
        }
        WolDialog().apply {
            show(supportFragmentManager, WolDialog.TAG)
        }
    }



    fun showPlayQueue() {
        val slidingLayout = findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
        // With touch dragging off, the panel moves only through the state changes made here.
        slidingLayout.setTouchEnabled(false)
        slidingLayout.setAnchorPoint(Global.getSlidingUpPanelLayoutAnchor())
        // Any state other than EXPANDED counts as closed. The queue views are made visible first
        // so they appear as the panel expands.
        if(slidingLayout.panelState != PanelState.EXPANDED) {
            findViewById<ConstraintLayout>(R.id.includelayoutnowplayorplaylist).visibility = View.VISIBLE
            findViewById<View>(R.id.sliding_bottom_nav_multi).visibility = View.VISIBLE
            findViewById<View>(R.id.slidingPlaylistBtn).visibility = View.VISIBLE

            slidingLayout.setPanelState(PanelState.EXPANDED)
        } else {
            slidingLayout.setPanelState(PanelState.COLLAPSED)
        }
    }

}
