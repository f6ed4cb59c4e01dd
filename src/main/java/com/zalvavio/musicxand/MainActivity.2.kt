/*
 * Builds and drives the app's main screen. It picks a phone or tablet layout, locks the screen
 * orientation by physical size, and wires up the sliding now-playing/play-queue panel, the bottom
 * playback bar, a volume popup and two navigation drawers. It also updates the play buttons when
 * PlayStateManager reports play, pause or stop. Taps go through layoutSelected, which turns a view
 * id into either a PlayControl POST or a change of panel state. Volume state is shared by
 * setVolume, the popup's touch listener and a repeating Timer. A separate firmware timer polls
 * once a second until Dig.getOneWayBlocking returns true or 60 checks have passed.
 */
package com.zalvavio.musicxand

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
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
     * Screen diagonal in inches below which isTableDevice returns false, whatever the aspect
     * ratio.
     */
    private val tabletMinSize = 7.0          // 最小7寸
    /**
     * Minimum ratio of short side to long side for a tablet, equal to 9/16. A 1920x1080 screen
     * gives exactly 0.5625 and passes, while 2400x1080 gives 0.45 and fails.
     */
    private val tabletMinAspectRatio = 0.5625

    /**
     * Set to this activity in both onCreate and onResume, and null until then.
     */
    var mContext: Context? = null
    /**
     * Assigned in onCreate from nav_host_fragment. Reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mNavHostFragment: NavHostFragment
    /**
     * Both decorations are created in onCreate, but only this one is attached, to the right
     * drawer's list.
     */
    private lateinit var navigationViewRightItemDecoration: NavigationViewItemDecoration
    private lateinit var navigationViewItemDecoration: NavigationViewItemDecoration

    /**
     * Non-null while the repeating SetVolume task is scheduled. setVolume creates it, and both the
     * first popup build and onDestroy cancel it and set it back to null.
     */
    private var VolumeTimer: Timer? = null
    /**
     * Built on the first ACTION_DOWN on the volume icon and then reused, so every later touch
     * shows the same window.
     */
    private var VolumePopup: PopupWindow? = null
    /**
     * Assigned together with VolumeTextLabel when the popup is built, so setVolume treats a
     * non-null bar as meaning the label is also non-null.
     */
    private var VolumepProgressBar: ProgressBar? = null
    private var VolumeTextLabel: TextView? = null
    private var updateFirmwareDialog: ProgressDialog? = null
    /**
     * Non-null exactly while firmware polling is active. Every path that stops polling cancels,
     * purges and nulls it.
     */
    private var updateFirmwareTimer: Timer? = null

    private var exitFlag = false
    private var m_blStart = true
    private var autoConnect = true
    /**
     * -1 means no volume has been recorded yet. In that case the touch listener falls back to
     * Global.iVolume before filling the popup.
     */
    private var m_iVolume = -1

    /**
     * Count of one-second ticks since polling started. It is -1 before the first start and reset
     * to 0 on each start.
     */
    private var updateFirmwareCount = -1


    /**
     * Mirrors a volume value in the bottom bar and, once the popup has been built, in the popup as
     * well. For example, setVolume(0) shows the mute icon, sets both bars to 0 and sets the label
     * to "Volume\n0". Any non-zero value shows the normal icon instead.
     */
    fun setVolume(iVolume: Int) {
        if (iVolume == 0) {
            findViewById<ImageView>(R.id.bottom_nav_music_volumn_label)
                .setImageResource(R.drawable.ic_volume_mute)
        } else {
            findViewById<ImageView>(R.id.bottom_nav_music_volumn_label)
                .setImageResource(R.drawable.ic_volume_normal)
        }
        findViewById<ProgressBar>(R.id.bottom_nav_music_volumn_pb).progress = iVolume
        // These popup views exist only after the first ACTION_DOWN on the volume icon. Before
        // that, only the bottom bar is updated.
        if (VolumepProgressBar != null) {
            VolumepProgressBar!!.setProgress(iVolume)
            VolumeTextLabel!!.text = "Volume\n$iVolume"
        }
        // The task is scheduled only when no timer exists, so repeated calls reuse the running
        // one. schedule(task, 0, 250) runs it at once and then with a 250 ms delay after each run.
        if (VolumeTimer == null) {
            VolumeTimer = Timer()
            VolumeTimer!!.schedule(SetVolume(APPLog(), this), 0, 250)
        }
        // Stored so that the next time the popup opens, it starts from the latest value.
        m_iVolume = iVolume
    }

    /**
     * Does nothing if polling is already active. Otherwise it resets the count and ticks at a
     * fixed rate of once a second, starting after one second. Each tick hands its work to the UI
     * thread, so the check and the clearing of updateFirmwareTimer happen on one thread.
     */
    private fun startUpdateFirmwareTimer() {
        if (updateFirmwareTimer == null) {
            updateFirmwareTimer = Timer()
            updateFirmwareCount = 0
            updateFirmwareTimer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // Incremented on the Timer thread. The first tick makes it 1 at about 1 s, and
                    // it reaches 61 at about 61 s, so the else branch runs at most 60 times.
                    updateFirmwareCount += 1
                    if (updateFirmwareCount >= 61) {
                        runOnUiThread {
                            // The safe call covers ticks that were already posted before an
                            // earlier runnable set the field to null.
                            updateFirmwareTimer?.let {
                                it.cancel()
                                it.purge()
                            }
                            updateFirmwareTimer = null
                            WLog.e("updateFirmwareTimer run end...")
                        }
                    } else {
                        runOnUiThread {
                            // A true result ends polling early, cancelling the timer in the same
                            // way the time limit does.
                            if (Dig.getOneWayBlocking(
                                    this@MainActivity,
                                    bgEventHandler
                                )
                            ) {
                                updateFirmwareTimer?.let {
                                    it.cancel()
                                    it.purge()
                                }
                                updateFirmwareTimer = null
                                WLog.e("updateFirmwareTimer cancel...")
                            }
                        }
                    }
                }
            }, 1000, 1000)
        }
    }

    /**
     * Does nothing when no firmware timer is active, so it can be called at any time.
     */
    private fun stopUpdateFirmwareTimer() {
        if (updateFirmwareTimer != null) {
            updateFirmwareTimer?.let {
                it.cancel()
                it.purge()
            }
            updateFirmwareTimer = null
            WLog.e("updateFirmwareTimer cancel...")
        }
    }
    /**
     * Cancels the repeating volume task so it stops running once the activity is gone. purge then
     * drops the cancelled task from the timer's queue.
     */
    override fun onDestroy() {
        VolumeTimer?.let {
            it.cancel()
            it.purge()
        }
        VolumeTimer = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Reassigned on every resume, so it points at this activity again after it returns to the
        // foreground.
        mContext = this
        // Re-binds the play queue and now-playing views to this activity on each resume.
        findViewById<PlayQueueView>(R.id.includePlayList).setFragment(this)
        // 设置包裹类
        findViewById<NowPlayView>(R.id.includeNowplay).setMain(this)
        findViewById<NowPlayView>(R.id.includeNowplay).setView(this)
        val app = application as MusicXandApplication
        app.startTheTimer()
        SetVolume((application as MusicXandApplication).log, this)
    }

    private val discoveryServiceConn = DiscoveryServiceConnection()
    /**
     * Chooses the layout from the current orientation before calling super.onCreate, and only then
     * locks the orientation by screen size. It relies on Global already holding a context, because
     * the !! throws NullPointerException otherwise. isTableDevice also reads Global's context,
     * which this method replaces with this activity only later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // fragment_container : main frame (FragmentContainerView)
        var orientation = Global.getContext()!!.resources.configuration.orientation
        // Portrait inflates the phone layout and landscape the tablet layout. Any other
        // orientation value sets no content view here.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_main) // phone layout
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_main_layout_default) //tab layout
        }
        super.onCreate(savedInstanceState)
        // This choice depends on physical size, not on the current orientation, so it can differ
        // from the layout chosen above until the requested orientation takes effect.
        if (isTableDevice()) {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            WLog.d("This device is Table - force landscape")
        } else {
            WLog.d("This device is Phone - force portrait")
            orientation = Configuration.ORIENTATION_PORTRAIT
        }
        // requestedOrientation expects an ActivityInfo screen-orientation constant, so the
        // Configuration value is mapped to one here.
        requestedOrientation = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        SetOrientation(orientation)
        // Turns off dimming behind this window.
        window.setDimAmount(0F)
        /********************************************
         * Prevent fragment underneath from drawn *
         ********************************************/
        supportFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                // The decor view is opaque when more than one fragment is attached to the
                // reporting manager, or when a SetupFragment resumes. Otherwise it is made fully
                // transparent. For example, a single resumed non-setup fragment gives alpha 0.
                // Because the callbacks are registered with recursive = true, child fragment
                // managers report here too.
                override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                    if (fm.fragments.size > 1 || f as? SetupFragment != null ) {
                        window.decorView.alpha = 1F
                    } else {
                        window.decorView.alpha = 0F
                    }
                    /***************************************
                     * prevent side bar hide in top navgation
                     ***************************************/
                    WLog.e("onFragmentResumed(): ${f.javaClass.name}")
                    // Only BaseFragment instances are passed, together with the right drawer, to
                    // FragmentChangeHelper.
                    if (f as? BaseFragment != null) {
                        val navViewR: NavigationView = findViewById(R.id.navigationViewRight)
                        FragmentChangeHelper.processOnResume(f, navViewR)
                    }
                }
            }
            , true
        )

        mContext = this
        Global.setContext(this)

        // placeholder for remove fragment open top-top level menu on settings
        mNavHostFragment = supportFragmentManager.findFragmentById( R.id.nav_host_fragment) as NavHostFragment
        /*********************************
         * BottomNavigationView
         *********************************/
        if (Global.getMaxVolume(mContext!!) == 127) {
            // The volume icon and bar are shown only when the reported maximum volume is exactly
            // 127. Any other maximum hides both.
            findViewById<View>(R.id.bottom_nav_music_volumn_label).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.bottom_nav_music_volumn_pb).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.bottom_nav_music_volumn_label).visibility = View.GONE
            findViewById<ProgressBar>(R.id.bottom_nav_music_volumn_pb).visibility = View.GONE
        }
        // A clickable view consumes taps, so touches on these panels do not reach the views behind
        // them.
        findViewById<View>(R.id.includeNowplay).isClickable = true
        findViewById<View>(R.id.includePlayList).isClickable = true
        // The panel stays disabled while its listeners are attached and is enabled again further
        // down.
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).isEnabled = false
        findViewById<ProgressBar>(R.id.progressBar).scaleY = 0.5f
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
            .addPanelSlideListener(object : PanelSlideListener {
                // Shifts layout1 and layout2 sideways in step with the slide. For example, a panel
                // 1080 px wide at offset 0.5 moves both to x = 540.
                override fun onPanelSlide(panel: View, slideOffset: Float) {
                    val layout1 = findViewById<View>(R.id.layout1)
                    val layout2 = findViewById<View>(R.id.layout2)
                    if (panel == null) return
                    val displayWidth: Int = panel.getMeasuredWidth()
                    val stuff = (displayWidth.toFloat() * slideOffset).toInt()
                    layout1.setX(stuff.toFloat())
                    layout2.setX(stuff.toFloat())
                }

                override fun onPanelStateChanged(
                    panel: View,
                    previousState: PanelState,
                    newState: PanelState
                ) {
                    // State changes are ignored unless isPlayingOrPaused is true, so the
                    // visibility below changes only during playback or pause.
                    if (!isPlayingOrPaused) {
                        return
                    }
                    // After the panel is dragged to fully expanded, later anchoring uses the
                    // halfway point.
                    if (previousState == PanelState.DRAGGING && newState == PanelState.EXPANDED) {
                        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).setAnchorPoint(0.5f)
                    }
                    // Expanded shows the now-playing/playlist container and the multi-view bar.
                    // Collapsed hides them and shows the bottom music bar. Other states, such as
                    // anchored or dragging, leave visibility unchanged.
                    if (newState == PanelState.EXPANDED) {
                        findViewById<ConstraintLayout>(R.id.includelayoutnowplayorplaylist).visibility =
                            View.VISIBLE
                        findViewById<View>(R.id.sliding_bottom_nav_multi).visibility = View.VISIBLE
                    } else if (newState == PanelState.COLLAPSED) {
                        findViewById<ConstraintLayout>(R.id.includelayoutnowplayorplaylist).visibility =
                            View.GONE
                        findViewById<View>(R.id.sliding_bottom_nav_multi).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.bottom_nav_music_layout).visibility =
                            View.VISIBLE
                    }
                }
            })
        // Tapping About goes to layoutSelected, which always collapses the panel.
        findViewById<View>(R.id.slidePanelAbout).setOnClickListener(View.OnClickListener { v ->
            layoutSelected(
                v
            )
        })

        // Starting state: the panel is enabled, while the container and the multi-view bar are
        // hidden until the panel is opened.
        findViewById<View>(R.id.slidingLayout).isEnabled = true
        findViewById<View>(R.id.sliding_bottom_nav_multi).visibility = View.GONE
        findViewById<View>(R.id.includelayoutnowplayorplaylist).visibility = View.GONE
        findViewById<View>(R.id.sliding_bottom_nav_multi).visibility = View.GONE

        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
            .setFadeOnClickListener(View.OnClickListener { view: View? ->
                doSlidingPanel(
                    view
                )
            })
        // Press opens the popup and release dismisses it. The listener always returns true, so the
        // icon consumes the whole gesture and receives the ACTION_UP.
        findViewById<ImageView>(R.id.bottom_nav_music_volumn_label)
            .setOnTouchListener(View.OnTouchListener { v: View, event: MotionEvent ->
                /*****************************************
                 * TODO Volumn pop fix code error
                 *****************************************/
                if (m_iVolume == -1) {
                    // Before any setVolume call, the popup starts from the global volume.
                    m_iVolume = Global.iVolume
                }
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // The popup is built only once. Later presses skip this block and just show it
                    // again.
                    if (VolumePopup == null) {
                        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        //通过LayoutInflater实例化布局
                        val popupView = inflater.inflate(R.layout.volumn_popup, null)
                        //设置popupView中控件的属性
                        VolumeTextLabel = popupView.findViewById(R.id.popup_volumn_text)
                        VolumeTextLabel!!.setText("Volume\n" + m_iVolume)
                        VolumepProgressBar = popupView.findViewById(R.id.popup_volumn_seekbar)
                        VolumepProgressBar!!.setProgress(m_iVolume)
                        // Matches the bar's height to the popup's 250 px height.
                        VolumepProgressBar!!.getLayoutParams().height = 250
                        // Building the popup stops the repeating volume task. The next setVolume
                        // call starts a fresh one.
                        VolumeTimer?.let {
                            it.cancel()
                            it.purge()
                        }
                        VolumeTimer = null
                        // Popup window of width 50 and height 250
                        VolumePopup =
                            PopupWindow(
                                popupView,
                                50,
                                250
                            )
                        // The popup never brings up the soft keyboard. The outside-touch flag
                        // together with the background lets a touch outside close it.
                        VolumePopup?.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
                        VolumePopup?.setOutsideTouchable(true)
                        VolumePopup?.setBackgroundDrawable(resources.getDrawable(R.drawable.progressbar_volumn_bg)) //背景图
                        // Send an ACTION_UP to the volume label when the popup is dismissed
                        VolumePopup?.setOnDismissListener(PopupWindow.OnDismissListener {
                            // The synthetic event has down time now, event time now + 100 ms,
                            // position (0,0) and no meta state. Dispatching it re-enters the touch
                            // listener with ACTION_UP, where isShowing is already false, so
                            // dismiss is not called a second time.
                            val ev = MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis() + 100,
                                MotionEvent.ACTION_UP,
                                0.0f, 0.0f,
                                0
                            )
                            findViewById<View>(R.id.bottom_nav_music_volumn_label).dispatchTouchEvent(
                                ev
                            )
                        })
                    }
                    // Shows the popup anchored just below the volume icon.
                    VolumePopup?.showAsDropDown(v)
                } else if (event.action == MotionEvent.ACTION_UP) {
                    // Assumes an earlier ACTION_DOWN has already built the popup.
                    if (VolumePopup!!.isShowing) {
                        VolumePopup!!.dismiss()
                    }
                }
                true
            })
        /****************************************************
         * TODO Play Bar Event
         ***************************************************/
        findViewById<ImageButton>(R.id.slidingBottomStopBtn)
            .setOnClickListener(View.OnClickListener { v: View? ->
                layoutSelected(
                    v!!
                )
            })
        // Every playback button hands its view to layoutSelected, which dispatches on the view id.
        findViewById<ImageButton>(R.id.slidingBottomRecBtn)
            .setOnClickListener(View.OnClickListener { v: View? ->
                layoutSelected(
                    v!!
                )
            })
        findViewById<ImageButton>(R.id.slidingBottomNextBtn)
            .setOnClickListener(View.OnClickListener { v: View? ->
                layoutSelected(
                    v!!
                )
            })
        findViewById<ImageButton>(R.id.slidingBottomPreviousBtn)
            .setOnClickListener(View.OnClickListener { v: View? ->
                layoutSelected(
                    v!!
                )
            })
        findViewById<ImageButton>(R.id.slidingBottomPlayBtn)
            .setOnClickListener(View.OnClickListener { v: View? ->
                layoutSelected(
                    v!!
                )
            })
        findViewById<ImageButton>(R.id.slidingPlaylistBtn)
            .setOnClickListener(View.OnClickListener { v: View? ->
                layoutSelected(
                    v!!
                )
            })
        findViewById<ImageButton>(R.id.bottom_nav_music_menu_pre)
            .setOnClickListener(View.OnClickListener { v: View? ->
                layoutSelected(
                    v!!
                )
            })
        findViewById<ImageButton>(R.id.bottom_nav_music_menu_Play)
            .setOnClickListener(View.OnClickListener { v: View? ->
                layoutSelected(
                    v!!
                )
            })
        findViewById<ImageButton>(R.id.bottom_nav_music_menu_next)
            .setOnClickListener(View.OnClickListener { v: View? ->
                layoutSelected(
                    v!!
                )
            })

        // The left and right drawers each get their own item-selection listener.
        val navViewL: NavigationView = findViewById(R.id.navigationView)
        val navViewR: NavigationView = findViewById(R.id.navigationViewRight)

        navViewL.setNavigationItemSelectedListener(navigationViewSelected)
        navViewR.setNavigationItemSelectedListener(navigationViewSelectedRight)

        navigationViewItemDecoration = NavigationViewItemDecoration()

        // Only the right drawer's inner list gets the decoration and 10 px padding. This relies on
        // the drawer's first child being a RecyclerView, and the cast fails otherwise.
        navigationViewRightItemDecoration = NavigationViewItemDecoration()
        (navViewR.getChildAt(0) as RecyclerView)
            .addItemDecoration(navigationViewRightItemDecoration as RecyclerView.ItemDecoration)
        navViewR.getChildAt(0).setPadding(10,10,10,10)


        (this.application as MusicXandApplication).startGateway()
        val applicationContext = applicationContext
        // The device list dialog opens only when the stored "urlcheck" preference is exactly
        // "false". Any other value skips it.
        val urlcheck = Util.loadSharedPreferences(applicationContext, "urlcheck")
        WLog.e("urlcheck : $urlcheck")
        if ("false" == urlcheck) {
            openDeviceListDialog()
        }

        graftRightMenus()

        // Subscribes to play, stop and pause events. The callback updates the buttons on both
        // bars, and all three cases reset the record image.
        PlayStateManager.onUiThread(
            arrayListOf(
            PlayStateManager.EVENTPOINT.onPlay,
            PlayStateManager.EVENTPOINT.onStop,
            PlayStateManager.EVENTPOINT.onPause
        )
        ) { eventPoint ->
            when (eventPoint) {
                // Play marks both play buttons as selected and shows the playing image.
                PlayStateManager.EVENTPOINT.onPlay -> {
                    findViewById<ImageButton>(R.id.bottomPlayBtn).setSelected(true)
                    findViewById<ImageButton>(R.id.slidingBottomPlayBtn).setSelected(true)
                    findViewById<ImageView>(R.id.bottom_nav_bar_play_image).setImageDrawable(
                        ContextCompat.getDrawable(applicationContext, R.drawable.cbp_playbar_play)
                    )

                    findViewById<ImageView>(R.id.bottom_nav_bar_rec_image).setImageDrawable(
                        ContextCompat.getDrawable(applicationContext, R.drawable.baseline_fiber_manual_record_24)
                    )


                }
                // Pause and stop both clear the selection and show the selector image, so the bar
                // looks the same for either state.
                PlayStateManager.EVENTPOINT.onPause -> {
                    findViewById<ImageButton>(R.id.bottomPlayBtn).setSelected(false)
                    findViewById<ImageButton>(R.id.slidingBottomPlayBtn).setSelected(false)
                    findViewById<ImageView>(R.id.bottom_nav_bar_play_image).setImageDrawable(
                        ContextCompat.getDrawable(applicationContext, R.drawable.cbp_selector_play_btn)
                    )
                    findViewById<ImageView>(R.id.bottom_nav_bar_rec_image).setImageDrawable(
                        ContextCompat.getDrawable(applicationContext, R.drawable.baseline_fiber_manual_record_24)
                    )

                }
                PlayStateManager.EVENTPOINT.onStop -> {
                    findViewById<ImageButton>(R.id.bottomPlayBtn).setSelected(false)
                    findViewById<ImageButton>(R.id.slidingBottomPlayBtn).setSelected(false)
                    findViewById<ImageView>(R.id.bottom_nav_bar_play_image).setImageDrawable(
                        ContextCompat.getDrawable(applicationContext, R.drawable.cbp_selector_play_btn)
                    )
                    findViewById<ImageView>(R.id.bottom_nav_bar_rec_image).setImageDrawable(
                        ContextCompat.getDrawable(applicationContext, R.drawable.baseline_fiber_manual_record_24)
                    )
                }
                else -> {}
            }
        }

    }

    /**
     * Dispatches on the tapped view's id. Playback ids send a PlayControl POST with
     * bgEventHandler, and panel ids open, close or collapse the sliding panel. Ids with no case,
     * such as searchBar, only reach the log line.
     */
    private fun layoutSelected(view: View) {
        WLog.e("View ID =" + view.id)
        when (view.id) {
            R.id.gotomenu -> {
                resetToMusicDBFragment()
            }
            R.id.searchBar -> {}
            // Four different ids send the same PlayPause command: the two play buttons here and
            // bottomPlayBtn and bottom_nav_music_menu_Play below.
            R.id.slidingBottomPlayBtn ->
                HttpRequestPost(
                    MusicXDefs.WebMethod.PlayControl.url,
                    HttpRequestPostJson.getPlayControl(MusicXDefs.PlayControl.PlayPause),
                    this.bgEventHandler
                )
            R.id.slidingBottomRecBtn -> setHttpRequestRecord()
            R.id.bottomMusicBarNext,
            R.id.slidingBottomNextBtn ->
                HttpRequestPost(
                    MusicXDefs.WebMethod.PlayControl.url,
                    HttpRequestPostJson.getPlayControl(MusicXDefs.PlayControl.Next),
                    this.bgEventHandler
                )
            R.id.bottomMusicBarPrev,
            R.id.slidingBottomPreviousBtn ->
                HttpRequestPost(
                    MusicXDefs.WebMethod.PlayControl.url,
                    HttpRequestPostJson.getPlayControl(MusicXDefs.PlayControl.Prev),
                    this.bgEventHandler
                )
            R.id.bottomPlayBtn ->
                HttpRequestPost(
                    MusicXDefs.WebMethod.PlayControl.url,
                    HttpRequestPostJson.getPlayControl(MusicXDefs.PlayControl.PlayPause),
                    this.bgEventHandler
                )
            R.id.bottom_nav_music_menu_Play ->
                HttpRequestPost(
                    MusicXDefs.WebMethod.PlayControl.url,
                    HttpRequestPostJson.getPlayControl(MusicXDefs.PlayControl.PlayPause),
                    this.bgEventHandler
                )
            R.id.bottom_nav_music_menu_next ->
                HttpRequestPost(
                    MusicXDefs.WebMethod.PlayControl.url,
                    HttpRequestPostJson.getPlayControl(MusicXDefs.PlayControl.Next),
                    this.bgEventHandler
                )
            // This branch alone wraps a JSONException in a RuntimeException. Exceptions from the
            // other POST branches propagate unchanged.
            R.id.bottom_nav_music_menu_pre ->
                try {
                    HttpRequestPost(
                        MusicXDefs.WebMethod.PlayControl.url,
                        HttpRequestPostJson.getPlayControl(MusicXDefs.PlayControl.Prev),
                        this.bgEventHandler
                    )
                } catch (e: JSONException) {
                    throw RuntimeException(e)
                }
            // Toggles the panel. If it is not expanded, it takes Global's anchor, expands and
            // hides the bottom bar (INVISIBLE keeps its space). If it is already expanded, it
            // collapses and shows the bar again.
            R.id.slidingPlaylistBtn -> {
                findViewById<View>(R.id.sliding_bottom_nav_multi).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.includelayoutnowplayorplaylist).visibility = View.VISIBLE
                findViewById<View>(R.id.sliding_bottom_nav_multi).visibility = View.VISIBLE
                findViewById<View>(R.id.slidingLayout).isEnabled = true
                findViewById<View>(R.id.testView).isEnabled = true
                findViewById<View>(R.id.PlayQueListView).isEnabled = true
                findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
                    .setAnchorPoint(Global.getSlidingUpPanelLayoutAnchor())
                if (findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
                        .getPanelState() != PanelState.EXPANDED
                ) {
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
                        .setPanelState(PanelState.EXPANDED)
                    findViewById<View>(R.id.bottom_nav_music_layout).visibility = View.INVISIBLE
                } else {
                    // Dividing 0 by the layout height gives an anchor of 0 for any non-zero
                    // height.
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
                        .setAnchorPoint(0f / findViewById<View>(R.id.slidingLayout)
                            .getHeight().toFloat())
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
                        .setPanelState(PanelState.COLLAPSED)
                    findViewById<View>(R.id.bottom_nav_music_layout).visibility = View.VISIBLE
                }
                // The play queue is shown only when the now-playing view is not visible.
                if (findViewById<View>(R.id.includeNowplay).visibility == View.VISIBLE) {
                } else {
                    showPlayQueue()
                }
            }
            // Same toggle as the playlist button, but it enables the now-playing and play-list
            // views instead, and on expand also selects this item in the bottom menu.
            R.id.bottom_nav_music_menu_text -> {
                findViewById<View>(R.id.sliding_bottom_nav_multi).visibility = View.VISIBLE
                findViewById<View>(R.id.includelayoutnowplayorplaylist).visibility = View.VISIBLE
                findViewById<View>(R.id.sliding_bottom_nav_multi).visibility = View.VISIBLE
                findViewById<View>(R.id.slidingLayout).isEnabled = true
                findViewById<View>(R.id.includeNowplay).isEnabled = true
                findViewById<View>(R.id.includePlayList).isEnabled = true
                findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
                    .setAnchorPoint(Global.getSlidingUpPanelLayoutAnchor())
                if (findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
                        .getPanelState() != PanelState.EXPANDED
                ) {
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
                        .setPanelState(PanelState.EXPANDED)
                    findViewById<View>(R.id.bottom_nav_music_layout).visibility = View.INVISIBLE
                    findViewById<BottomNavigationView>(R.id.bottom_nav_music_menu).setSelectedItemId(R.id.bottom_nav_music_menu_text)
                } else {
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
                        .setAnchorPoint(0f / findViewById<View>(R.id.slidingLayout)
                            .getHeight().toFloat())
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
                        .setPanelState(PanelState.COLLAPSED)
                    findViewById<View>(R.id.bottom_nav_music_layout).visibility = View.VISIBLE
                }
                if (findViewById<View>(R.id.includeNowplay).visibility == View.VISIBLE) {
                } else {
                    showPlayQueue()
                }
            }
            // Always collapses the panel with anchor 0 and brings back the bottom bar, whatever
            // the current state.
            R.id.slidePanelAbout -> {
                findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
                    .setAnchorPoint(0f / findViewById<View>(R.id.slidingLayout)
                        .getHeight().toFloat())
                findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
                    .setPanelState(PanelState.COLLAPSED)
                findViewById<View>(R.id.bottom_nav_music_layout).visibility = View.VISIBLE
            }
        }
    }
    /**
     * Treats the device as a tablet only when the screen diagonal is at least tabletMinSize inches
     * and, where os.name is "Linux" as it is on Android, the short/long side ratio is at least
     * tabletMinAspectRatio. Example: 1920x1080 px at 160 dpi gives 12 x 6.75 in, about 13.8 in,
     * and a ratio of 1080/1920 = 0.5625, so it counts as a tablet. 1920x1200 px at 240 dpi gives
     * about 9.4 in and a ratio of 0.625, so it counts as a tablet too.
     */
    private fun isTableDevice(): Boolean {
        // Reads metrics from the context held by Global, which may not be this activity at the
        // time it is called.
        var mContext = Global.getContext()
        var displayMetrics = mContext!!.resources.displayMetrics
        // Pixels divided by dots per inch gives inches per side. The division is done in Float
        // before widening to Double.
        var yInches  = (displayMetrics.heightPixels / displayMetrics.ydpi).toDouble()
        var xInches  = (displayMetrics.widthPixels / displayMetrics.xdpi).toDouble()
        // The diagonal follows from Pythagoras. For example, 1080x2400 px at 400 dpi gives 2.7 x
        // 6.0 in, about 6.58 in, which is below 7, so the device counts as a phone.
        var screenInches  = Math.sqrt(xInches * xInches + yInches * yInches)

        WLog.e("isTableDevice yInches = $yInches xInches = $xInches screenInches = $screenInches")
        if (screenInches < tabletMinSize) {
            return false
        }
        WLog.e("System.getProperty(os.name) = ${System.getProperty("os.name")}")
        WLog.e("System.getProperty(os.name) = $displayMetrics")
        // On any os.name other than "Linux", only the size test decides the result.
        if ( System.getProperty("os.name") == "Linux" && !(displayMetrics == null)) {
            // Dividing the smaller side by the larger keeps the ratio at or below 1 in either
            // orientation. For example, 2400x1080 gives 0.45, which is below 0.5625, so the result
            // is false.
            val aspectRatio = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels).toFloat() /
                    Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels).toFloat()
            if (aspectRatio < tabletMinAspectRatio) {
                return false
            }
        } else if (screenInches < tabletMinSize) {
            return false
        }
        return true
    }
}
