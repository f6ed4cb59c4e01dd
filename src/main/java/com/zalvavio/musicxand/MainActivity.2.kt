package com.zalvavio.musicxand

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.NavigationViewItemDecoration
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.ProgressDialog
import com.zalvavio.musicxand.fragment.BaseFragment
import com.zalvavio.musicxand.fragment.IServiceFragment
import com.zalvavio.musicxand.fragment.IServiceQobuzFragment
import com.zalvavio.musicxand.fragment.SetupFragment
import com.zalvavio.musicxand.view.PlayQueueView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

class MainActivity : FragmentActivity() {

    enum class NavigationMenuKind {
        none,
        main,
        iService,
        setup
    }

    companion object

    /**
     * A screen of exactly 6.0 inches is not a tablet by size.
     */
    private val tabletMinSize = 6.001
    private val tabletMinAspectRatio = 0.563 //we mostly work with 4:3 which is 0.75 or 16:9 which is 0.563

    var mContext: Context? = null
    private lateinit var mNavHostFragment: NavHostFragment
    private lateinit var navigationViewRightItemDecoration: NavigationViewItemDecoration

    private var VolumeTimer: Timer? = null
    private var VolumePopup: PopupWindow? = null
    private var VolumepProgressBar: ProgressBar? = null
    private var VolumeTextLabel: TextView? = null
    private var updateFirmwareDialog: ProgressDialog? = null
    private var updateFirmwareTimer: Timer? = null

    private var exitFlag = false
    private var m_blStart = true
    private var autoConnect = true
    private var m_iVolume = -1

    private var updateFirmwareCount = -1


    private fun setHttpRequestSetVolume(volume: Int) {
        val myobj1 = JSONObject()
        myobj1.put("Cmd0", "Play")
        myobj1.put("Cmd1", "SetVol")
        myobj1.put("Volume", volume)
        // A stored "url" preference is required here.
        HttpRequestPostJson(Util.loadSharedPreferences(mContext!!, "url")!!, 0, myobj1,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    // optBoolean returns false when "success" is absent, so a reply without it is
                    // reported as a failure.
                    if (parsingJsonObj!!.optBoolean("success") == false) {
                        Util.toast(mContext!!, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
                    }
                }

                override fun httpRequestError() {
                    Util.toast(mContext!!, getResources().getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                }
            })
    }

    fun OpenVolumePopup() {
        // Repeated key events reuse the open popup instead of stacking new ones.
        if (VolumePopup != null) return
        VolumePopup = PopupWindow(mContext)
        val contentView = LayoutInflater.from(mContext).inflate(R.layout.volume_popup, null)
        VolumePopup!!.contentView = contentView
        VolumepProgressBar = contentView.findViewById(R.id.VolumepProgressBar)
        VolumeTextLabel = contentView.findViewById(R.id.VolumeTextLabel)
        VolumePopup!!.isTouchable = true
        VolumePopup!!.setBackgroundDrawable(ColorDrawable(0))
        // The popup is not focusable, so volume keys keep reaching dispatchKeyEvent while it is
        // shown.
        VolumePopup!!.isFocusable = false
        VolumePopup!!.isOutsideTouchable = true
        // width/height must be specified after setContentView

        val parentView = findViewById<View>(android.R.id.content)
        // The popup covers the whole content view.
        VolumePopup!!.width = parentView.width
        VolumePopup!!.height = parentView.height
        VolumePopup!!.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0)
    }

    fun VolumeUpDown(blUp: Boolean) {
        // A negative value means the volume was never seeded. It is copied from Global.iVolume
        // only the first time, and later presses continue from the local value.
        if( m_iVolume < 0 ) m_iVolume = Global.iVolume
        if (blUp) ++m_iVolume
        else --m_iVolume
        // The volume is clamped to the range 0..getMaxVolume.
        if (m_iVolume < 0)
            m_iVolume = 0
        else
        {
            val maxVolume = Global.getMaxVolume(mContext!!)
            if (m_iVolume > maxVolume) {
                m_iVolume = maxVolume
            }
        }

        VolumepProgressBar!!.setProgress(m_iVolume,false)
        VolumeTextLabel!!.text = m_iVolume.toString()
    }

    fun StopVolumeTimer() {
        if( VolumeTimer != null ) {
            VolumeTimer!!.cancel()
            VolumeTimer!!.purge()
            VolumeTimer = null
        }
    }

    /**
     * The timer's task stops the timer on its first run, so it acts once, 1500 ms after release.
     * It then dismisses the popup and sends the final volume.
     */
    fun StartVolumeTimer() {
        VolumeTimer = Timer()
        VolumeTimer!!.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread(){
                    StopVolumeTimer()
                    VolumePopup!!.dismiss()
                    VolumePopup = null
                    setHttpRequestSetVolume(m_iVolume)
                }
            }
        }, 1500, 1500)
    }

    fun openUpdateFirmwareDialog() {
        updateFirmwareCount = 0
        updateFirmwareDialog = ProgressDialog(this, null)
        updateFirmwareDialog!!.show()
    }

    fun closeUpdateFirmwaredialog() {
        updateFirmwareCount = 0
        if (updateFirmwareDialog != null) updateFirmwareDialog!!.dismiss()
        updateFirmwareDialog = null
    }

    fun stopUpdateFirmwareTimer() {
        closeUpdateFirmwaredialog()
        if (updateFirmwareTimer != null) {
            updateFirmwareTimer!!.cancel()
            updateFirmwareTimer!!.purge()
            updateFirmwareTimer = null
        }
    }

    /**
     * The first tick runs at once, then every second. Each tick feeds processTaskEvent a locally
     * built progress payload with the count as elapsed seconds.
     */
    fun startUpdateFirmwareTimer() {
        openUpdateFirmwareDialog()
        updateFirmwareTimer = Timer()
        updateFirmwareTimer!!.schedule(object : TimerTask() {
            override fun run() {
                this@MainActivity.runOnUiThread(){
                    updateFirmwareCount++

                    WLog.d("test timer... " + updateFirmwareCount)

                    val myobj1 = JSONObject()
                    myobj1.put("Cmd0", "Progress")
                    myobj1.put("Cmd1", "Info")
                    myobj1.put("TaskID", 100)
                    myobj1.put("Back", false)
                    myobj1.put("Stop", false)
                    myobj1.put("Skip", false)
                    myobj1.put("success", true)
                    myobj1.put("Title", "Update firmware")
                    myobj1.put("Disp", "Please wait while we update the firmware.")
                    myobj1.put("Count", updateFirmwareCount)
                    myobj1.put("CurrSec", updateFirmwareCount)
                    // The total never drops below 180 seconds and grows with the count past that,
                    // so Count never exceeds Total. For example, count 200 gives total 200, and
                    // count 50 gives total 180.
                    val total = if(updateFirmwareCount > 180) updateFirmwareCount else 180
                    myobj1.put("Total", total)
                    myobj1.put("TotalSec", total)
                    processTaskEvent(myobj1)
                }
            }
        }, 0, 1000)
    }

    //consume volume up/down key presses and show the volume popup instead
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        //if volume keys are pressed then show visual reference
        if ((event!!.keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            OpenVolumePopup()
            // Any new volume key event cancels a pending send, so only the last release within 1.5
            // s sends the volume.
            StopVolumeTimer()
            // Key auto-repeat delivers further ACTION_DOWN events, so holding a key keeps stepping
            // the volume by one.
            if (event.action == KeyEvent.ACTION_DOWN) {
                VolumeUpDown(event.keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            }
            else //key released: send the volume after a delay
            {
                StartVolumeTimer()
            }
            // Both down and up events are consumed, so the system volume is never changed by these
            // keys.
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onBackPressed() {
        WLog.e("onBackPressed()")

        // Back is ignored while any request is in progress.
        if(HttpRequestPostJson.isAnyInProgress()) return;

        //close playlist / collapse sliding panel
        if(findViewById<ImageButton>(R.id.slidingPlaylistBtn).isSelected ) {
            toggleSlidingPlaylist()
        } else if (findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState =
                SlidingUpPanelLayout.PanelState.COLLAPSED
        }
        //close right drawer
        else if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(findViewById<NavigationView>(R.id.navigationViewRight))) {
            findViewById<DrawerLayout>(R.id.drawerLayout)
                .closeDrawer(findViewById<NavigationView>(R.id.navigationViewRight))
        } else {
            //close left drawer
            if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(
                    findViewById<NavigationView>(R.id.navigationView)
                )
            ) {
                hideMenu()
            } else {
                //close last fragment
                val size = getFragmentSize()
                WLog.e("size = $size")
                val lastFragment = getShowingFragment()
                // When setup is showing, the setup menu opens, and the fragment is still removed
                // below if more than one is stacked.
                if (lastFragment is SetupFragment) {
                    showMenu(NavigationMenuKind.setup)
                }
                if ((size) > 1) removeLastFragment()
                else if (lastFragment is IServiceFragment
                    || lastFragment is IServiceQobuzFragment
                ) {
                    showMenu(NavigationMenuKind.iService)
                } else {
                    // A second back press within 3 s of the toast exits the activity.
                    if (exitFlag) {
                        finish()
                    } else {
                        Util.toast(this, resources.getString(R.string.Back_Key_Message), Toast.LENGTH_LONG)
                        exitFlag = true

                        Handler().postDelayed({ exitFlag = false }, 3000)
                    }
                }
            }
        }
    }

    /**
     * The last fragment in the list is taken as the showing one, and the one beneath it is shown
     * again.
     */
    fun removeLastFragment()
    {
        val size = getFragmentSize()
        //close last
        if (size > 1) {
            val currentFragments = mNavHostFragment.childFragmentManager.fragments

            mNavHostFragment.childFragmentManager.beginTransaction()
                .remove(currentFragments[size - 1])
                .show(currentFragments[size - 2])
                .commitAllowingStateLoss();
        }
    }

    fun getRightNavigationView(): Pair<NavigationView, NavigationViewItemDecoration> {
        return Pair(findViewById<NavigationView>(R.id.navigationViewRight), navigationViewRightItemDecoration)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        WLog.e("********** onResume()")
        super.onResume()
        // m_blStart makes discovery and connecting run only on the first resume.
        if (m_blStart) {
            WLog.e("********** onResume()")
            m_blStart = false

            startDiscoveryService()
            discoveryServiceConn.discoveryService?.startSsdpListener()

            //open Connect dialog
            if( Util.loadSharedPreferences(applicationContext, "url") == null ) {
                autoConnect = false
                openDeviceListDialog()
            }
            else {
                //try to connect
                discoveryServiceConn.discoveryService?.sendSsdpQueries()
                // The "urlcheck" preference is stored as the string "true".
                if (Util.loadSharedPreferences(applicationContext, "urlcheck") == "true") {
                    setHttpRequestMain()
                }
            }

            // The drawer stays locked closed.
            findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    override fun onPause() {
        WLog.e("********** onPause()")
        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateDevOrientation(newConfig)

        WLog.e("onConfigurationChanged")
        recalculateFragmentSpanCount()
        setSlidingInit()
        if(findViewById<PlayQueueView>(R.id.includePlayList).visibility == View.VISIBLE)
            findViewById<PlayQueueView>(R.id.includePlayList).recalculateSpanCount()
    }

    private fun recalculateFragmentSpanCount(){
        val fragments = mNavHostFragment.childFragmentManager.fragments
        // Only the top fragment is recalculated, and only if it is a BaseFragment.
        if(fragments.lastOrNull() is BaseFragment) {
            (fragments.last() as BaseFragment).recalculateSpanCount()
        }
    }

    private val discoveryServiceConn = DiscoveryServiceConnection()
    override fun onCreate(savedInstanceState: Bundle?) {
        WLog.e("********** onCreate()")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mContext = this
        init()
    }

    // screen diagonal in inches
    private fun getScreenSize(): Float {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        // Pixels divided by dpi gives inches per axis. For example, 1080/400 = 2.7 and 1920/400 =
        // 4.8, which gives a diagonal of about 5.51.
        val x = dm.widthPixels / dm.xdpi
        val y = dm.heightPixels / dm.ydpi
        return Math.sqrt((x * x + y * y).toDouble()).toFloat()
    }

    private fun getScreenAspectRatio(): Float {
        val dm = DisplayMetrics()
        val wm = applicationContext.getSystemService(WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(dm)

        val x = dm.widthPixels / dm.xdpi
        val y = dm.heightPixels / dm.ydpi
        // The shorter side is divided by the longer, so the result is at most 1 in either
        // orientation. 4:3 gives 0.75 and 16:9 gives 0.5625.
        return minOf(x,y) / maxOf(x,y)
    }

    private fun initializeDevOrientation() {
       val size = getScreenSize()
       val sizeIsTablet =  if(size >= tabletMinSize) true else false
       val aspectRatio = getScreenAspectRatio()
       // A short-to-long ratio above 0.563 counts as a tablet. A 16:9 screen gives 0.5625, so it
       // is a phone by ratio and needs a diagonal of at least 6.001 inches.
       val isTablet =  if(aspectRatio > tabletMinAspectRatio || sizeIsTablet) true else false

        Util.saveSharedPreferences_boolean(this@MainActivity, "istablet", isTablet)
        Global.tablet = isTablet

        if( !isTablet )
            // Phones are locked to portrait, and tablets keep free rotation.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

}
