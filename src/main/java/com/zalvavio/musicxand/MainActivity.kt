package com.zalvavio.musicxand

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxand.common.Device
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.NavigationViewItemDecoration
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.BackgroundTasksDialog
import com.zalvavio.musicxand.dialog.BaseDialog
import com.zalvavio.musicxand.dialog.DeviceListDialog
import com.zalvavio.musicxand.dialog.ProgressDialog
import com.zalvavio.musicxand.fragment.AboutFragment
import com.zalvavio.musicxand.fragment.AudioCdFragment
import com.zalvavio.musicxand.fragment.BaseFragment
import com.zalvavio.musicxand.fragment.BrowserFragment
import com.zalvavio.musicxand.fragment.FmDabRadioFragment
import com.zalvavio.musicxand.fragment.GroupPlayFragment
import com.zalvavio.musicxand.fragment.IServiceFragment
import com.zalvavio.musicxand.fragment.IServiceQobuzFragment
import com.zalvavio.musicxand.fragment.InputFragment
import com.zalvavio.musicxand.fragment.PlayListFragment
import com.zalvavio.musicxand.fragment.SetupFragment
import com.zalvavio.musicxand.view.NowPlayView
import com.zalvavio.musicxand.view.PlayQueueView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : FragmentActivity() {
    companion object {
        private const val animationDuration = 200
    }

    enum class NavigationMenuKind {
        none,
        main,
        iService,
        setup
    }

    /**
     * Screen diagonal in inches.
     */
    private val tabletMinSize = 7.0          // 最小7寸
    /**
     * 9/16, the short/long side ratio of a 16:9 screen.
     */
    private val tabletMinAspectRatio = 0.5625

    private var deviceListDialog: DeviceListDialog? = null

    var mContext: Context? = null
    private var mNavHostFragment: NavHostFragment? = null

    private var nowPlaytimer: Timer? = null

    private var m_blStart = true
    private var VolumePopup: PopupWindow? = null
    private var VolumeTextLabel: TextView? = null
    private var VolumepProgressBar: ProgressBar? = null
    private var VolumeTimer: Timer? = null
    private var exitFlag = false
    private var autoConnect = true
    /**
     * -1 until the first touch on the volume label copies Global.iVolume.
     */
    private var m_iVolume = -1

    private var isPlayingOrPaused: Boolean = false

    private var updateFirmwareTimer: Timer? = null
    private var updateFirmwareDialog: ProgressDialog? = null
    /**
     * -1 until the first reconnect poll starts, then counts poll ticks from 0.
     */
    private var updateFirmwareCount = -1

    /***************************************
     * Setup NavigationViewItemDecoration
     ***************************************/
    private var navigationViewItemDecoration: NavigationViewItemDecoration? = null
    private var navigationViewRightItemDecoration: NavigationViewItemDecoration? = null
    /**
     * The content view is set before super.onCreate and chosen from the orientation in effect at
     * launch. The orientation is then locked from isTableDevice, so the layout and the lock can
     * disagree on the first pass. Global.getContext() must already hold a context here, because
     * this activity registers itself only further down.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // fragment_container : main frame (FragmentContainerView)
        var orientation = Global.getContext()!!.resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_main) // phone layout
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_main_layout_default) //tab layout
        }
        super.onCreate(savedInstanceState)
        if (isTableDevice()) {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            WLog.d("This device is Table - force landscape")
        } else {
            WLog.d("This device is Phone - force portrait")
            orientation = Configuration.ORIENTATION_PORTRAIT
        }
        requestedOrientation = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        SetOrientation(orientation)
        // No dimming is applied behind this window.
        window.setDimAmount(0F)
        /********************************************
         * Prevent fragment underneath from drawn *
         ********************************************/
        supportFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                // The window is drawn opaque only while the manager holds more than one fragment
                // or the resumed fragment is a SetupFragment. In every other case the whole decor
                // view is made transparent. The callbacks are registered recursively, so child
                // fragments of the nav host also reach this code.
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
                    // Each resumed BaseFragment rebuilds the right-hand drawer menu, so the menu
                    // always matches the fragment that came to the front last.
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
        mNavHostFragment = supportFragmentManager.findFragmentById( R.id.nav_host_fragment) as? NavHostFragment
        /*********************************
         * BottomNavigationView
         *********************************/
        if (Global.getMaxVolume(mContext!!) == 127) {
            findViewById<TextView>(R.id.bottom_nav_music_volumn_label).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.bottom_nav_music_volumn_pb).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.bottom_nav_music_volumn_label).visibility = View.GONE
            findViewById<ProgressBar>(R.id.bottom_nav_music_volumn_pb).visibility = View.GONE
        }
        findViewById<View>(R.id.includeNowplay).isClickable = true
        findViewById<View>(R.id.includePlayList).isClickable = true
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).isEnabled = false
        // Halves the thickness of the play progress bar.
        findViewById<ProgressBar>(R.id.progressBar).scaleY = 0.5f
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
            .addPanelSlideListener(object : PanelSlideListener {
                // Shifts both layouts right by the panel width times the slide offset. Example: a
                // width of 1080 and an offset of 0.5 moves them 540 px.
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
                    // State changes are ignored while nothing is playing or paused, so the panel
                    // cannot reveal an empty now-playing view.
                    if (!isPlayingOrPaused) {
                        return
                    }
                    // Finishing a drag at EXPANDED resets the anchor to half height.
                    if (previousState == PanelState.DRAGGING && newState == PanelState.EXPANDED) {
                        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).setAnchorPoint(0.5f)
                    }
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
        findViewById<View>(R.id.slidePanelAbout).setOnClickListener(View.OnClickListener { v ->
            layoutSelected(
                v
            )
        })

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
        // m_iVolume is seeded from Global.iVolume on the first touch. The listener returns true
        // for every event so that it also receives the ACTION_UP that follows ACTION_DOWN.
        findViewById<ImageView>(R.id.bottom_nav_music_volumn_label)
            .setOnTouchListener(View.OnTouchListener { v: View, event: MotionEvent ->
                /*****************************************
                 * TODO Volumn pop fix code error
                 *****************************************/
                if (m_iVolume == -1) {
                    m_iVolume = Global.iVolume
                }
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // The popup is built only once. After that VolumePopup stays non-null, so
                    // later touches reuse the same popup and its views.
                    if (VolumePopup == null) {
                        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        //通过LayoutInflater实例化布局
                        val popupView = inflater.inflate(R.layout.volumn_popup, null)
                        //设置popupView中控件的属性
                        VolumeTextLabel = popupView.findViewById(R.id.popup_volumn_text)
                        VolumeTextLabel!!.setText("Volume\n" + m_iVolume)
                        VolumepProgressBar = popupView.findViewById(R.id.popup_volumn_seekbar)
                        VolumepProgressBar!!.setProgress(m_iVolume)
                        // This matches the popup height of 250 px used below.
                        VolumepProgressBar!!.getLayoutParams().height = 250
                        // Clearing VolumeTimer lets the next setVolume call start a new 250 ms
                        // SetVolume task.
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
                        VolumePopup?.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
                        VolumePopup?.setOutsideTouchable(true)
                        VolumePopup?.setBackgroundDrawable(resources.getDrawable(R.drawable.progressbar_volumn_bg)) //背景图
                        // Send an ACTION_UP to the volume label when the popup is dismissed
                        VolumePopup?.setOnDismissListener(PopupWindow.OnDismissListener {
                            // The dismiss listener feeds a synthetic ACTION_UP back into this same
                            // listener. That call does not recurse, because the popup is no longer
                            // showing when it arrives. The event time is 100 ms after the down
                            // time, at coordinates (0, 0).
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
                } else if (event.action == MotionEvent.ACTION_UP) {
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

        val navViewL: NavigationView = findViewById(R.id.navigationView)
        val navViewR: NavigationView = findViewById(R.id.navigationViewRight)

        navViewL.setNavigationItemSelectedListener(navigationViewSelected)
        navViewR.setNavigationItemSelectedListener(navigationViewSelectedRight)

        navigationViewItemDecoration = NavigationViewItemDecoration()

        navigationViewRightItemDecoration = NavigationViewItemDecoration()
        (navViewR.getChildAt(0) as RecyclerView)
            .addItemDecoration(navigationViewRightItemDecoration as RecyclerView.ItemDecoration)
        navViewR.getChildAt(0).setPadding(10,10,10,10)


        (this.application as MusicXandApplication).startGateway()
        val applicationContext = applicationContext
        // The device list opens at start only when the stored flag is exactly "false".
        // connectDeviceWithMskManager and the discovery listener store "true" after connecting.
        val urlcheck = Util.loadSharedPreferences(applicationContext, "urlcheck")
        WLog.e("urlcheck : $urlcheck")
        if ("false" == urlcheck) {
            openDeviceListDialog()
        }

        graftRightMenus()

        // Play, pause and stop from PlayStateManager repaint both play buttons and the play bar
        // icons on the UI thread.
        PlayStateManager.onUiThread(
            arrayListOf(
            PlayStateManager.EVENTPOINT.onPlay,
            PlayStateManager.EVENTPOINT.onStop,
            PlayStateManager.EVENTPOINT.onPause
        )
        ) { eventPoint ->
            when (eventPoint) {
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
     * Routes every play bar and panel click by view id. The play, next and previous ids send a
     * PlayControl request whose result is delivered through bgEventHandler.
     */
    private fun layoutSelected(view: View) {
        WLog.e("View ID =" + view.id)
        when (view.id) {
            R.id.gotomenu -> {
                resetToMusicDBFragment()
            }
            R.id.searchBar -> {}
            R.id.slidingBottomPlayBtn ->
                HttpRequestPost(
                    MusicXDefs.WebMethod.PlayControl.url,
                    HttpRequestPostJson.getPlayControl(MusicXDefs.PlayControl.PlayPause),
                    this.bgEventHandler
                )
            R.id.slidingBottomRecBtn,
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
            // Toggles the panel. When it is not expanded, it expands and the bottom bar goes
            // INVISIBLE, keeping its space. When it is expanded, the anchor becomes 0 divided by
            // the layout height and the panel collapses. That is 0 for any non-zero height and NaN
            // when the height is 0.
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
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
                        .setAnchorPoint(0f / findViewById<View>(R.id.slidingLayout)
                            .getHeight().toFloat())
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
                        .setPanelState(PanelState.COLLAPSED)
                    findViewById<View>(R.id.bottom_nav_music_layout).visibility = View.VISIBLE
                }
                // The play queue is toggled only while the now-playing view is not visible.
                if (findViewById<View>(R.id.includeNowplay).visibility == View.VISIBLE) {
                } else {
                    showPlayQueue()
                }
            }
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
            // Collapses the panel with the same zero anchor and brings back the bottom bar.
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
     * While any HTTP request is in progress, taps are consumed and ignored. Most entries save
     * "controlview" before switching fragments. The iService and setup entries swap the menu and
     * leave the drawer open, as do unknown ids.
     */
    private val navigationViewSelected =
        NavigationView.OnNavigationItemSelectedListener {
            if (HttpRequestPostJson.isAnyInProgress()) {
                return@OnNavigationItemSelectedListener true
            }
            when (it.itemId) {
                R.id.AboutMusicXNeo -> {
                    addAndShowFragment(AboutFragment())
                }
                R.id.AudioCD -> {
                    // Without AudioCd support this item does nothing, but the drawer still closes
                    // below.
                    if (Global.devAudioCd == true) {
                        Util.saveSharedPreferences_string(applicationContext, "controlview", MusicXDefs.MainMenuListing.AudioCd.name)

                        replaceFragment(AudioCdFragment.newInstance(this, Bundle()))
                    }
                }
                R.id.Browser -> {
                    Util.saveSharedPreferences_string(applicationContext, "controlview", MusicXDefs.MainMenuListing.Browser.name)
                    replaceFragment(BrowserFragment.newInstance(this, Bundle()))
                }
                R.id.DAB -> {
                    Util.saveSharedPreferences_string(applicationContext, "controlview", MusicXDefs.MainMenuListing.DAB.name)
                    replaceFragment(FmDabRadioFragment.newInstance(this, true))
                }
                R.id.FmRadio -> {
                    Util.saveSharedPreferences_string(applicationContext, "controlview", MusicXDefs.MainMenuListing.FmRadio.name)
                    replaceFragment(FmDabRadioFragment.newInstance(this, false))
                }
                R.id.GroupPlay -> {
                    replaceFragment(GroupPlayFragment.newInstance(this, Bundle()))
                }
                R.id.Input -> {
                    Util.saveSharedPreferences_string(applicationContext, "controlview", MusicXDefs.MainMenuListing.Input.name)
                    replaceFragment(InputFragment.newInstance(this))
                }
                R.id.MusicDB -> {
                    Util.saveSharedPreferences_string(applicationContext, "controlview", MusicXDefs.MainMenuListing.MusicDB.name)
                    resetToMusicDBFragment()
                }
                R.id.PlayList -> {
                    Util.saveSharedPreferences_string(applicationContext, "controlview", MusicXDefs.MainMenuListing.Playlist.name)

                    replaceFragment(PlayListFragment.newInstance(this, Bundle()))
                }
                R.id.PlayQueue -> {
                    showPlayQueue()
                }
                R.id.PowerOff -> {
                    openPoweroffDialog()
                }
                R.id.SelectDevice -> {
                    autoConnect = false
                    openDeviceListDialog()
                }
                R.id.WolPowerOn -> {
                    openWolDialog()
                }
                R.id.iService -> {
                    showMenu(NavigationMenuKind.iService)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.setup -> {
                    showMenu(NavigationMenuKind.setup)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.backgroundTasks -> {
                    BackgroundTasksDialog(this).show()
                }
                else -> {
                    Util.toast(applicationContext, "Coming soon...", 1)
                    return@OnNavigationItemSelectedListener true
                }
            }

            findViewById<DrawerLayout>(R.id.drawerLayout)
                .closeDrawer(findViewById<NavigationView>(R.id.navigationView))
            true
        }

    /**
     * Unknown ids return false so the item is not marked as selected.
     */
    private val navigationSetupViewSelected =
        NavigationView.OnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.setup_audio,
                R.id.setup_bluetooth ,
                R.id.setup_cdripping ,
                R.id.setup_firmware ,
                R.id.setup_internetservice ,
                R.id.setup_license ,
                R.id.setup_musicdb ,
                R.id.setup_network ,
                R.id.setup_networkservice,
                R.id.setup_system,
                R.id.setup_time -> {
                    addAndShowFragment(SetupFragment.newInstance(it.itemId))
                    hideMenu()
                    true
                }
                else -> false
            }
        }

    private val navigationIServiceViewSelected = NavigationView.OnNavigationItemSelectedListener { menuItem ->
        // Internet service menu item ids are the service type offset by 0x77000000
        val serviceId = menuItem.itemId - 0x77000000
        val serviceName = menuItem.title.toString()
        // The last service type and name are saved before navigating, even if the fragment or auth
        // step fails later.
        Util.saveSharedPreferences_string(applicationContext, "controlview", MusicXDefs.MainMenuListing.InternetService.name)
        Util.saveSharedPreferences_int(applicationContext, "last_iservice_type", serviceId)
        Util.saveSharedPreferences_string(applicationContext, "last_iservice_name", serviceName)
        if (serviceId == 1) {
            val fragment = IServiceQobuzFragment.newInstance(this)
            addAndShowFragment(fragment)
        } else {
            IServiceFragment.doAuth(this, serviceId, serviceName)
        }
        hideMenu()
        true
    }

    /**
     * Returns the first child of the nav host. The result is null only when the nav host is
     * absent, and an empty child list makes fragments[0] throw.
     */
    private fun getShowingFragment(): Fragment? {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as? NavHostFragment
        navHostFragment?.let {
            val fragments = it.childFragmentManager.fragments
            return fragments[0]
        }
        return null
    }

    /**
     * A BaseFragment handles its own context items, and the drawer closes only when it reports the
     * item as handled. Requests in progress block every item, as in the left drawer.
     */
    private val navigationViewSelectedRight =
        NavigationView.OnNavigationItemSelectedListener {
            if (HttpRequestPostJson.isAnyInProgress()) {
                return@OnNavigationItemSelectedListener true
            }
            val fragment = getShowingFragment()
            if (fragment == null) {
                return@OnNavigationItemSelectedListener true
            }
            val id = it.itemId

            val packageFragment = fragment.javaClass.name
            if (fragment is BaseFragment) {
                if ((fragment as BaseFragment).handleTopContextMenu(it)) {
                    findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(
                        findViewById<NavigationView>(
                            R.id.navigationViewRight
                        )
                    )
                }
                return@OnNavigationItemSelectedListener true
            }
            WLog.e("navigationViewSelectedRight packageFragment : $packageFragment")
            when (id) {
                R.id.coverSmall,
                R.id.coverList,
                R.id.coverLarge,
                R.id.playNow,
                R.id.playNext,
                R.id.playLast,
                R.id.clearPlay -> {
                    TODO("these should be handled by $packageFragment")
                }
                // Pops only the top entry of the nav host back stack.
                R.id.playListCancel -> {
                    cleanFragment()
                    findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(
                        findViewById<NavigationView>(
                            R.id.navigationViewRight
                        )
                    )

                    return@OnNavigationItemSelectedListener true
                }
                else -> {
                    Util.toast(applicationContext, "Coming soon...", 1)
                }
            }
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(
                findViewById<NavigationView>(
                    R.id.navigationViewRight
                )
            )

            true
        }

    /**
     * The play queue and now-playing views are bound to this activity again on every resume.
     */
    override fun onResume() {
        super.onResume()
        mContext = this
        findViewById<PlayQueueView>(R.id.includePlayList).setFragment(this)
        // 设置包裹类
        findViewById<NowPlayView>(R.id.includeNowplay).setMain(this)
        findViewById<NowPlayView>(R.id.includeNowplay).setView(this)
        val app = application as MusicXandApplication
        app.startTheTimer()
        SetVolume((application as MusicXandApplication).log, this)
    }

    /**
     * The play time ticker stops with the activity. The next NowPlaying event starts it again.
     */
    override fun onStop() {
        super.onStop()
        if (nowPlaytimer != null) {
            nowPlaytimer!!.cancel()
            nowPlaytimer!!.purge()
            nowPlaytimer = null
        }
    }

    //調整開機時UI錯淂
    val packageResourceString: Boolean
        get() = m_blStart

    fun getDiscoveryService(): DiscoveryService? {
        return discoveryServiceConn.discoveryService
    }

    /**
     * Fragments are cleared before the discovery service connection is released.
     */
    override fun onDestroy() {
        cleanAllFragments()
        discoveryServiceConn.onDestroy()

        super.onDestroy()
    }

    /**
     * Does nothing to the title bar when there is no action bar. When enabled, the right icon gets
     * default_padding + xlarge_padding on its left side.
     */
    fun enableMenu(enable: Boolean) {
        findViewById<NavigationView>(R.id.navigationView).isClickable = enable
        findViewById<NavigationView>(R.id.navigationView).isFocusable = enable
        actionBar?.let { actionBar ->
            if (enable) {
                val default_padding =
                    applicationContext.resources.getDimension(R.dimen.default_padding).toInt()
                actionBar.customView.findViewById<ImageView>(R.id.titlebar_left_menu)
                    .setImageResource(R.mipmap.ic_launcher)
                actionBar.customView.findViewById<ImageView>(R.id.titlebar_left_menu)
                    .setPadding(default_padding, default_padding, default_padding, default_padding)

                val xlarge =
                    applicationContext.resources.getDimension(R.dimen.xlarge_padding).toInt()
                actionBar.customView.findViewById<ImageView>(R.id.titlebar_right_menu)
                    .setImageResource(R.mipmap.ic_menu_vertmore)
                actionBar.customView.findViewById<ImageView>(R.id.titlebar_right_menu)
                    .setOnClickListener {
                        findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(findViewById<NavigationView>(R.id.navigationViewRight))
                    }
                actionBar.customView.findViewById<ImageView>(R.id.titlebar_right_menu).setPadding(
                    default_padding + xlarge,
                    default_padding,
                    default_padding,
                    default_padding
                )

            } else {
                actionBar.customView.findViewById<ImageView>(R.id.titlebar_left_menu)
                    .setImageResource(R.drawable.ic_back)
                actionBar.customView.findViewById<ImageView>(R.id.titlebar_left_menu)
                    .setOnClickListener { onBackPressed() }
                actionBar.customView.findViewById<ImageView>(R.id.titlebar_right_menu)
                    .setImageResource(R.drawable.op_play)
            }
        }

    }

    /**
     * A volume of 0 switches the label to the mute icon, and any other value restores the normal
     * icon. The popup label is updated only after the popup views exist.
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
        if (VolumepProgressBar != null) {
            VolumepProgressBar!!.setProgress(iVolume)
            VolumeTextLabel!!.text = "Volume\n$iVolume"
        }
        // The repeating SetVolume task, every 250 ms, is created only when none is running.
        // Repeated calls do not stack timers.
        if (VolumeTimer == null) {
            VolumeTimer = Timer()
            VolumeTimer!!.schedule(SetVolume(APPLog(), this), 0, 250)
        }
        m_iVolume = iVolume
    }

    /**
     * autoConnect is cleared first so the discovery listener cannot connect to another device at
     * the same time. BgEventReceiver.disconnect runs off the UI thread. The saved device and
     * setHttpRequestMain are applied on the UI thread only after disconnect returns.
     */
    private fun connectDeviceWithMskManager(device: Device) {
        autoConnect = false

        // The old handler is removed before disconnecting, so the disconnect is not reported back
        // as a device loss that would reopen the device list.
        EventBus_MSK.sharedInstance().removeCallback(this.bgEventHandler)

        object : Thread() {
            override fun run() {
                BgEventReceiver.disconnect()

                runOnUiThread {
                    setMenuConnectionTitle(device.caName)
                    Util.saveSharedPreferences_string(applicationContext, "dev_macaddr", device.macAddr)
                    Util.saveSharedPreferences_string(applicationContext, "dev_caname", device.caName)
                    Util.saveSharedPreferences_string(applicationContext, "urlcheck", "true")
                    setHttpRequestMain()
                }
            }
        }.start()
        if (autoConnect == true) {
            autoConnect = false
        }
    }

    private val bgEventHandler =
        object : BgEventReceiver.EventHandler {
            override fun onConnected() {
                WLog.e("BgEventReceiver.EventHandler.onConnected() ---")
                stopUpdateFirmwareTimer()
            }

            // The disconnect is run on a separate thread while the drawers, the panel and all
            // dialogs are reset here. The device list reopens unless a firmware update was
            // flagged. In that case the flag is cleared and the reconnect poll starts instead.
            override fun onDisconnected() {
                WLog.e("BgEventReceiver.EventHandler.onDisconnected() ---")
                Thread { BgEventReceiver.disconnect() }.start()
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(
                    findViewById<NavigationView>(R.id.navigationView)
                )
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(
                    findViewById<NavigationView>(R.id.navigationViewRight)
                )
                findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState =
                    PanelState.COLLAPSED
                BaseDialog.dismissAll(true)
                Util.saveSharedPreferences_string(applicationContext, "urlcheck", "false")
                autoConnect = true
                if (SetupFragment.bUpdateFirmware) {
                    SetupFragment.bUpdateFirmware = false
                    startUpdateFirmwareTimer()
                } else {
                    openDeviceListDialog()
                }
            }

            // Unlike a disconnect, an error also clears the fragment stack before reopening the
            // device list.
            override fun onError(msg: String) {
                WLog.e("BgEventReceiver.EventHandler.onError() ---")
                Thread { BgEventReceiver.disconnect() }.start()
                Util.saveSharedPreferences_string(applicationContext, "urlcheck", "false")
                autoConnect = true
                cleanAllFragments()
                openDeviceListDialog()
            }

            // PlayState is normalised: anything other than "Play" or "Pause", including a missing
            // key, is treated as "Stop". Stop clears the whole play bar through handleStopEvents.
            // The other two states repaint it from this event.
            private fun nowPlaySetData(jsonObj: JSONObject) {
                var playState = jsonObj.optString("PlayState")
                playState = when (playState) {
                    "Play" -> {
                        "Play"
                    }
                    "Pause" -> {
                        "Pause"
                    }
                    else -> {
                        "Stop"
                    }
                }
                playStateManager.setPlayState(playState)

                /******************************************
                 * 抓取機器實際音量
                 * Grab the actual machine volume
                 ******************************************/
                var iVolume = jsonObj.optInt("Volume", -1)
                // A volume is accepted only in 0..100 and only when it differs from
                // Global.iVolume, so the optInt default of -1 is ignored. A value above the
                // configured maximum is pushed back to the device and stored clamped. Example: a
                // maximum of 80 and an event volume of 95 sends 80 and stores 80.
                if (iVolume in 0..100 && iVolume != Global.iVolume) {
                    val maxVolume: Int =
                        Global.getMaxVolume(
                            mContext!!
                        )
                    if (iVolume > maxVolume) {
                        setHttpRequestSetVolume(maxVolume)
                        iVolume = maxVolume //强制将音量设为最大值
                    }
                    Global.iVolume = iVolume
                    // Once the popup has been created on the first touch, device events stop
                    // overwriting m_iVolume. From then on the value being adjusted by the user is
                    // not replaced by reports from the device.
                    if (VolumePopup == null) {
                        m_iVolume = iVolume //调节音量时候，避免手机干扰音量的设置
                    }
                }
                val isPlaying = playState == "Play"
                if (playState == "Stop") {
                    handleStopEvents(jsonObj)
                } else {
                    findViewById<ImageButton>(R.id.bottomPlayBtn).isSelected = isPlaying
                    findViewById<ImageButton>(R.id.slidingBottomPlayBtn).isSelected = isPlaying
                    findViewById<ImageButton>(R.id.bottomPlayBtn).visibility = View.VISIBLE
                    if (playState == "Play" || playState == "Pause") {
                        isPlayingOrPaused = true
                        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).isEnabled = true
                    }
                    val duration = jsonObj.optLong("Duration", 0)
                    val play_time = jsonObj.optLong("PlayTime", 0)
                    // A fresh ticker is started on every "Play" event. The "NowPlaying" branch
                    // cancels the previous one before this runs, so only one ticker exists at a
                    // time. The first tick comes after 400 ms, then one every 1000 ms, each adding
                    // 1 to a private copy of PlayTime. Example: PlayTime 30 shows 31 after about
                    // 0.4 s and 32 after about 1.4 s.
                    if (playState == "Play") {
                        // Advance the play time once a second between events
                        nowPlaytimer = Timer()
                        nowPlaytimer!!.schedule(object : TimerTask() {
                            private var playTime = play_time

                            override fun run() {
                                playTime += 1
                                runOnUiThread {
                                    findViewById<ProgressBar>(R.id.progressBar).progress = playTime.toInt()
                                    findViewById<NowPlayView>(R.id.includeNowplay)
                                        .setPlayTimeByEvent(duration, playTime)
                                }
                            }
                        }, 400, 1000)
                    }
                    // A Duration of 0 or less, which is also the default when the key is missing,
                    // hides the progress bar and resets it to 0 of 100. Otherwise the bar's max is
                    // Duration and its progress is PlayTime, both truncated to Int.
                    if (duration > 0) {
                        findViewById<ProgressBar>(R.id.progressBar).max = duration.toInt()
                        findViewById<ProgressBar>(R.id.progressBar)
                            .setProgress(play_time.toInt())
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    } else {
                        findViewById<ProgressBar>(R.id.progressBar).max = 100
                        findViewById<ProgressBar>(R.id.progressBar).setProgress(0)
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    }

                    //Sliding
                    findViewById<NowPlayView>(R.id.includeNowplay)
                            .setPlayTimeByEvent(duration, play_time)
                    var bVisible: Boolean

                    // Next
                    bVisible = jsonObj.optBoolean("Next")
                    findViewById<ImageButton>(R.id.slidingBottomNextBtn).visibility =
                        if (bVisible) View.VISIBLE else View.GONE
                    findViewById<ImageButton>(R.id.bottomMusicBarNext).visibility =
                        if (bVisible) View.VISIBLE else View.GONE

                    // Prev
                    bVisible = jsonObj.optBoolean("Prev")
                    findViewById<ImageButton>(R.id.slidingBottomPreviousBtn).visibility =
                        if (bVisible) View.VISIBLE else View.GONE
                    findViewById<ImageButton>(R.id.bottomMusicBarPrev).visibility =
                        if (bVisible) View.VISIBLE else View.GONE

                    // List
                    bVisible = jsonObj.optBoolean("List")
                    findViewById<ImageButton>(R.id.slidingPlaylistBtn).visibility =
                        if (bVisible) View.VISIBLE else View.GONE

                    Global.setPlayQueueEnabled(bVisible)

                    // PlayPause
                    bVisible = jsonObj.optBoolean("PlayPause")
                    findViewById<ImageButton>(R.id.bottomPlayBtn).visibility =
                        if (bVisible) View.VISIBLE else View.GONE
                    findViewById<ImageButton>(R.id.slidingBottomPlayBtn).visibility =
                        if (bVisible) View.VISIBLE else View.GONE

                    // Recordable: the record button shows only while not recording
                    bVisible = jsonObj.optBoolean("Recordable")
                    val bisRec = jsonObj.optBoolean("Record")
                    bVisible = bVisible && !bisRec
                    findViewById<ImageButton>(R.id.slidingBottomRecBtn).visibility =
                        if (bVisible) View.VISIBLE else View.GONE

                    val color =
                        if (bisRec) {
                            getColor(R.color.icon_tint_redcheck)
                        } else {
                            getColor(R.color.icon_tint_glowgreen)
                        }
                    findViewById<ImageButton>(R.id.slidingBottomPlayBtn).backgroundTintList =
                        ColorStateList.valueOf(color)
                    findViewById<ImageButton>(R.id.slidingBottomStopBtn).backgroundTintList =
                        ColorStateList.valueOf(color)

                    //Bottom Music Bar
                    findViewById<TextView>(R.id.bottomMusicBarTitle).text = jsonObj.optString("Top")
                    findViewById<TextView>(R.id.bottomMusicBarSubTitle).text =
                        jsonObj.optString("Bot")
                    if (jsonObj.has("CoverArt")) {
                        val factory =
                            DrawableCrossFadeFactory.Builder()
                                .setCrossFadeEnabled(true)
                                .build()
                        val coverArt = jsonObj.optString("CoverArt")
                        GlideApp.with(applicationContext)
                            .load(coverArt)
                            .signature(Global.getGlideSignature())
                            .apply(RequestOptions().fitCenter())
                            .transition(DrawableTransitionOptions.withCrossFade(factory))
                            .placeholder(android.R.color.transparent)
                            .into(findViewById<ImageView>(R.id.playbar_coverart))

                        findViewById<ImageView>(R.id.playbar_coverart).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.playbar_menuicon).visibility = View.GONE
                        setCurrentCoverArt(coverArt)
                    } else {
                        findViewById<ImageView>(R.id.playbar_coverart).setImageDrawable(null)
                        findViewById<ImageView>(R.id.playbar_coverart).visibility = View.GONE
                        findViewById<ImageView>(R.id.playbar_menuicon).visibility = View.VISIBLE
                        setCurrentCoverArt("")
                    }

                    //Event Link
                    findViewById<ImageButton>(R.id.slidingBottomStopBtn)
                        .setOnClickListener(btnClick)
                    findViewById<ImageButton>(R.id.slidingBottomRecBtn)
                        .setOnClickListener(btnClick)
                    findViewById<ImageButton>(R.id.slidingBottomNextBtn)
                        .setOnClickListener(btnClick)
                    findViewById<ImageButton>(R.id.slidingBottomPreviousBtn)
                        .setOnClickListener(btnClick)
                    findViewById<ImageButton>(R.id.bottomMusicBarPrev)
                        .setOnClickListener(btnClick)
                    findViewById<ImageButton>(R.id.bottomPlayBtn)
                        .setOnClickListener(btnClick)
                    findViewById<ImageButton>(R.id.bottomMusicBarNext)
                        .setOnClickListener(btnClick)
                    // CurrPlay defaults to -1 when missing, and the play queue highlight is
                    // changed only for a non-negative index.
                    val currPlay = jsonObj.optInt("CurrPlay", -1)
                    if (currPlay >= 0) {
                        findViewById<PlayQueueView>(R.id.includePlayList).setNowPlaying(currPlay)
                    }
                    findViewById<NowPlayView>(R.id.includeNowplay).handleJsonPlayNowEvent(jsonObj)
                }
            }

            // Clearing isPlayingOrPaused makes onPanelStateChanged ignore later panel moves until
            // a Play or Pause event arrives again.
            fun handleStopEvents(jsonObj: JSONObject) {
                findViewById<ImageButton>(R.id.bottomPlayBtn).isSelected = false
                findViewById<ImageButton>(R.id.slidingBottomPlayBtn).isSelected = false
                isPlayingOrPaused = false
                findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState =
                    PanelState.COLLAPSED
                findViewById<TextView>(R.id.bottomMusicBarTitle).text = ""
                findViewById<TextView>(R.id.bottomMusicBarSubTitle).text = ""
                findViewById<ImageView>(R.id.playbar_coverart).setImageDrawable(null)
                findViewById<ImageView>(R.id.playbar_coverart).visibility = View.GONE
                findViewById<ImageView>(R.id.playbar_menuicon).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progressBar).progress = 0
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                findViewById<ImageButton>(R.id.bottomMusicBarPrev).visibility = View.GONE
                findViewById<ImageButton>(R.id.bottomPlayBtn).visibility = View.GONE
                findViewById<ImageButton>(R.id.bottomMusicBarNext).visibility = View.GONE
                setCurrentCoverArt("")
            }

            fun handleGroupPlayEvents(jsonObj: JSONObject) {
                if (jsonObj.has("DevListUpdated")) {
                    val fragment = getShowingFragment()
                    if (fragment is GroupPlayFragment) {
                        fragment.reload()
                    }
                }
            }

            // Every event is handled by the built-in switch first. After that, the lambdas
            // registered in bgEventListenerMap for the same Cmd0 run in list order, even when the
            // Cmd0 has no built-in case.
            override fun onEventReceived(jsonObj: JSONObject) {
                WLog.d("JsonEvent : ${jsonObj.toString(2)}")
                val cmd0 = jsonObj.optString("Cmd0")
                // TS is stored as the raw string. The play queue gets its Int value, or -1 when
                // the string is not a number.
                if (jsonObj.has("TS")){
                    val ts = jsonObj.optString("TS")

                    findViewById<PlayQueueView>(R.id.includePlayList).newTs(ts.toIntOrNull() ?: -1)

                    Util.saveSharedPreferences_string(applicationContext, "ts", ts)
                }
                when(cmd0) {
                    "Task",
                    "Progress" -> {
                        processTaskEvent(jsonObj)
                    }
                    "Dev" -> {
                        // A "Dev" event carrying EventID is a full capability report and refreshes
                        // every Global.dev* field. Without EventID, only an AudioCd change is
                        // applied.
                        if (jsonObj.has("EventID")) {
                            Util.saveSharedPreferences_string(
                                this@MainActivity,
                                "eventid",
                                jsonObj.optString("EventID")
                            )

                            val isSigma = jsonObj.optBoolean("Sigma", false)
                            Global.devSigma = isSigma
                            // Non-Sigma devices are recorded in the WoL device list under the last
                            // saved name and MAC. Nothing is recorded until both preferences
                            // exist.
                            if (Global.devSigma != true) {
                                // WolPower on
                                val caName = Util.loadSharedPreferences(
                                    this@MainActivity, "dev_caname")
                                val macAddr = Util.loadSharedPreferences(
                                    this@MainActivity, "dev_macaddr")
                                if (caName != null && macAddr != null) {
                                    val deviceMap = loadWolDevices()
                                    wolDevicesAdd(deviceMap, macAddr, caName, false)
                                    saveWolDevices(deviceMap)
                                }
                            }
                            Global.devScanDB = jsonObj.optBoolean("ScanDB", false)
                            Global.devIsDelDB = jsonObj.optBoolean("IsDelDB", false)

                            Global.devIService = jsonObj.optJSONArray("IService")
                            Global.devSetup = jsonObj.optJSONArray("Setup")
                            Global.devInput = jsonObj.optJSONArray("Input")
                            // In a full report, the Glide signature is renewed only when AudioCd
                            // turns true from false or unset. This makes cached cover art be
                            // fetched again for the new disc.
                            if( jsonObj.has( "AudioCd" ) ) {
                                val wasAudioCd = Global.devAudioCd
                                Global.devAudioCd = jsonObj.optBoolean("AudioCd")
                                if ( Global.devAudioCd == true && wasAudioCd != true )
                                    Global.getNewGlideSignature()
                            }
                            // requestTaskList touches views, so it is posted to the UI thread.
                            runOnUiThread {
                                requestTaskList()
                            }

                            val fragment = getShowingFragment()
                            if (fragment is InputFragment) {
                                fragment.reload()
                            }

                        } else {
                            // In a change notice, the Glide signature is renewed whenever AudioCd
                            // is present. setupAudioCd runs only when the value actually changes.
                            if( jsonObj.has( "AudioCd" ) ) {
                                Global.getNewGlideSignature()
                                val newVal = jsonObj.optBoolean( "AudioCd" )
                                if( newVal != Global.devAudioCd ) {
                                    Global.devAudioCd = newVal
                                    setupAudioCd()
                                }
                            }

                        }
                    }
                    "Play",
                    "List" -> {
                        TODO("are these events event exist?")
                    }
                    "Swap" -> {

                    }
                    "FmRadio" -> {
                        val fragment = getShowingFragment()
                        if (fragment is FmDabRadioFragment && fragment.isDab == false) {
                            fragment.processEvent(jsonObj)
                        }
                    }
                    "Dab" -> {
                        val fragment = getShowingFragment()
                        if (fragment is FmDabRadioFragment && fragment.isDab == true) {
                            fragment.processEvent(jsonObj)
                        }
                    }
                    "GroupPlay" -> {
                        handleGroupPlayEvents(jsonObj)
                    }
                    "NowPlaying" -> {
                        // The old ticker is stopped before nowPlaySetData so that a new "Play"
                        // event never leaves two tickers advancing the same bar.
                        if (nowPlaytimer != null) {
                            nowPlaytimer!!.cancel()
                            nowPlaytimer!!.purge()
                            nowPlaytimer = null
                        }
                        nowPlaySetData(jsonObj)
                    }
                }
                bgEventListenerMap.get(cmd0)?.let { listeners ->
                    for (eachListener in listeners) {
                        eachListener(jsonObj)
                    }
                }
            }
        }

    /**
     * Listeners are grouped by the event's Cmd0 string.
     */
    private val bgEventListenerMap: HashMap<String, ArrayList<(JSONObject)->Unit>> = hashMapOf()

    /**
     * Task events come in two forms. One carries a "List" snapshot of all tasks. The other is a
     * single start, exit or message event whose kind is given by its type key.
     */
    private fun processTaskEvent(jsonObj: JSONObject) {
        if( jsonObj.has( "List" ) ) {
            fun updateTasklist(list:JSONArray) {
                val dstList = Global.getTasklist()

                // An empty snapshot clears every task. A non-empty one overwrites the entries it
                // names by TaskID and leaves the other entries in place.
                if( list.length() == 0 )
                    dstList.clear()
                else {
                    for (i in 0..(list.length() - 1)) {
                        val task = list.optJSONObject(i)
                        dstList.set(task.optInt("TaskID"), MusicXDefs.TaskInfo(task.optString("TaskName"), task.optInt("State")))
                    }
                }
                val fragment = getShowingFragment()
                if (fragment is SetupFragment) {
                    fragment.setBackgroundTasks(dstList)
                }
            }

            updateTasklist( jsonObj.optJSONObject( "List" ).optJSONArray( MusicXDefs.TaskEventKey_List_Data ) )
        } else {
            when(jsonObj.optString(MusicXDefs.TaskEventKey_list.Type.toString())) {
                MusicXDefs.TaskEventKey_List_Type_EVT_TASK_START -> {
                    val taskID = jsonObj.optInt(MusicXDefs.TIDKey)

                    val tasklist = Global.getTasklist()

                    tasklist.put(taskID, MusicXDefs.TaskInfo(jsonObj.optString(MusicXDefs.NameKey), MusicXDefs.STARTED))
                    val fragment = getShowingFragment()
                    if (fragment is SetupFragment) {
                        fragment.setBackgroundTasks(tasklist)
                    }

                    // Starting a "NEW", "Update" or "Restore" task opens the firmware progress
                    // dialog. Its maximum is Step * 100 + 1, so Step 3 gives 301. Later
                    // TASK_MESSAGE events feed it Units.
                    if( jsonObj.has( MusicXDefs.DataKey ) ) {
                        val data = jsonObj.optJSONObject(MusicXDefs.DataKey)
                        when( jsonObj.optString(MusicXDefs.NameKey) ) {
                            "NEW",
                            "Update",
                            "Restore" -> {
                                updateFirmwareDialog = ProgressDialog().apply {
                                    arguments = Bundle().also { bundle ->
                                        bundle.putString( MusicXDefs.TitleKey, "Update Firmware" )
                                        bundle.putInt( MusicXDefs.ProgressTypeKey, ProgressDialog.type_progress )

                                        data.optInt( MusicXDefs.StepKey  ).let {
                                            bundle.putInt( MusicXDefs.StepKey, it )
                                            bundle.putInt( MusicXDefs.MaximumKey, it * 100 + 1 )
                                        }
                                        bundle.putInt( MusicXDefs.SubSizeKey, 1 )
                                    }
                                }
                                updateFirmwareDialog!!.show(supportFragmentManager, "UpdateFirmwareDialog")
                            }
                        }
                    }
                }
                MusicXDefs.TaskEventKey_List_Type_EVT_TASK_EXIT -> {
                    val taskID = jsonObj.optInt(MusicXDefs.TIDKey)

                    val tasklist = Global.getTasklist()

                    tasklist.remove(taskID)
                    val fragment = getShowingFragment()
                    if (fragment is SetupFragment) {
                        fragment.setBackgroundTasks(tasklist)
                    }
                }
                MusicXDefs.TaskEventKey_List_Type_EVT_TASK_MESSAGE -> {
                    // Progress messages are dropped unless a firmware dialog has been created by a
                    // start event.
                    if( updateFirmwareDialog != null ) {
                        if( jsonObj.has( MusicXDefs.DataKey ) ) {
                            val data = jsonObj.optJSONObject(MusicXDefs.DataKey)
                            updateFirmwareDialog!!.setProgress(
                                data.optInt(MusicXDefs.UnitsKey),
                                sync = true
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The CD-related buttons are shown only when the task-list request is issued and the device
     * reports AudioCd. The rip button also needs the first Setup flag to be true, and a missing
     * Setup array or entry counts as false.
     */
    fun requestTaskList() {
        if(HttpRequestGet(MusicXDefs.WebMethod.TaskList.url,
                {}, //onError
                {
                    val fragment = getShowingFragment()
                    if (fragment is SetupFragment) {
                        fragment.setBackgroundTasks(Global.getTasklist())
                    }
                },
                bgEventHandler
            ))
        {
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

    private val discoveryEventListener =
        object : DiscoveryService.DiscoveryEventListener {
            // Auto-connect happens only while autoConnect is set and the device's description URL
            // equals the saved "url". SSDP queries stop on the first match, so later devices are
            // not considered.
            override fun OnDeviceAppeared(device: Device) {

                if( autoConnect == false ) {
                    return
                }
                runOnUiThread {
                    val applicationContext = applicationContext
                    val url = Util.loadSharedPreferences(applicationContext, "url")
                    if (device.descriptionUrl == url) {
                        autoConnect = false
                        discoveryServiceConn.discoveryService?.stopSendSsdpQueries()
                        setMenuConnectionTitle(device.caName)
                        Util.saveSharedPreferences_string(applicationContext, "dev_macaddr", device.macAddr)
                        Util.saveSharedPreferences_string(applicationContext, "dev_caname", device.caName)
                        Util.saveSharedPreferences_string(applicationContext, "urlcheck", "true")
                        setHttpRequestMain()
                    }
                }

            }

            override fun OnDeviceIpAddrChanged(device: Device) {}
            // Only the disappearance of the saved device resets the UI and reopens the device
            // list. Any other device going away is ignored.
            override fun OnDeviceDisappeared(device: Device) {
                val applicationContext = applicationContext
                val url = Util.loadSharedPreferences(applicationContext, "url")
                if (device.descriptionUrl == url) {
                    runOnUiThread {
                        sendBroadcast(Intent(Global.NOTIEXITIN))
                        Util.saveSharedPreferences_string(applicationContext, "urlcheck", "false")
                        Util.saveSharedPreferences_string(applicationContext, "urlcheck", "false")
                        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(
                            findViewById<NavigationView>(R.id.navigationView)
                        )
                        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(
                            findViewById<NavigationView>(
                                R.id.navigationViewRight
                            )
                        )
                        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState =
                            PanelState.COLLAPSED
                        BaseDialog.dismissAll(true)
                        autoConnect = true
                        cleanAllFragments()
                        openDeviceListDialog()
                    }
                }
            }
        }
    private val discoveryServiceConn = DiscoveryServiceConnection()
    private val playStateManager = PlayStateManager()

    fun getPlayStateManager(): PlayStateManager {
        return playStateManager
    }

    private var menuConnectionTitle: String = ""
    fun setMenuConnectionTitle(title: String) {
        menuConnectionTitle = title
    }

    /**
     * The kind recorded here makes showMenu skip inflating the same menu twice.
     */
    private var navigationMenuLoaded: NavigationMenuKind = NavigationMenuKind.none

    private val btnClick = View.OnClickListener { view -> layoutSelected(view) }

    /**
     * Treats the device as a tablet only when the screen diagonal is at least tabletMinSize inches
     * and, where os.name is "Linux" as it is on Android, the short/long side ratio is no more than
     * tabletMinAspectRatio. Example: 1920x1080 px at 160 dpi gives 12 x 6.75 in, about 13.8 in,
     * and a ratio of 1080/1920 = 0.5625, so it counts as a tablet. 1920x1200 px at 240 dpi gives
     * about 9.4 in but a ratio of 0.625, so it counts as a phone.
     */
    private fun isTableDevice(): Boolean {
        var mContext = Global.getContext()
        var displayMetrics = mContext!!.resources.displayMetrics
        var yInches  = (displayMetrics.heightPixels / displayMetrics.ydpi).toDouble()
        var xInches  = (displayMetrics.widthPixels / displayMetrics.xdpi).toDouble()
        var screenInches  = Math.sqrt(xInches * xInches + yInches * yInches)

        WLog.e("isTableDevice yInches = $yInches xInches = $xInches screenInches = $screenInches")
        if (screenInches < tabletMinSize) {
            return false
        }
        WLog.e("System.getProperty(os.name) = ${System.getProperty("os.name")}")
        WLog.e("System.getProperty(os.name) = $displayMetrics")
        if ( System.getProperty("os.name") == "Linux" && !(displayMetrics == null)) {
            val aspectRatio = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels).toFloat() /
                    Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels).toFloat()
            if (aspectRatio > tabletMinAspectRatio) {
                return false
            }
        } else if (screenInches < tabletMinSize) {
            return false
        }
        return true
    }

    /**
     * Toggles the panel for the play queue and disables dragging, so it moves only through these
     * calls.
     */
    fun showPlayQueue() {
        val slidingLayout = findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
        slidingLayout.isEnabled = false
        slidingLayout.setAnchorPoint(Global.getSlidingUpPanelLayoutAnchor())
        if(slidingLayout.panelState != PanelState.EXPANDED) {
            findViewById<ConstraintLayout>(R.id.includelayoutnowplayorplaylist).visibility = View.VISIBLE
            findViewById<View>(R.id.sliding_bottom_nav_multi).visibility = View.VISIBLE
            findViewById<View>(R.id.slidingPlaylistBtn).visibility = View.VISIBLE

            slidingLayout.setPanelState(PanelState.EXPANDED)
        } else {
            slidingLayout.setPanelState(PanelState.COLLAPSED)
        }
    }

    /**
     * A single DeviceListDialog instance is reused. If it is already showing, it is only
     * reattached. If a fragment with its tag already exists, nothing happens. Otherwise it is
     * shown.
     */
    private fun openDeviceListDialog(){
        if (deviceListDialog == null) {
            deviceListDialog = DeviceListDialog(true, ::connectDeviceWithMskManager)
        }
        deviceListDialog!!.apply {
            if( showsDialog ) {
                onAttach(this@MainActivity)
                return
            } else if( supportFragmentManager.findFragmentByTag(DeviceListDialog.TAG) != null )
            {
                return
            }
            show(supportFragmentManager, DeviceListDialog.TAG)
        }
    }

    /**
     * Swaps the item list in the left drawer and its selection handler. The menu is not inflated
     * again when the requested kind equals navigationMenuLoaded. NavigationMenuKind.none leaves
     * the menu untouched.
     */
    fun showMenu(kind: NavigationMenuKind) {
        findViewById<NavigationView>(R.id.navigationView)
            .findViewById<NavigationView>(R.id.navigationViewItems).apply {
                val res = when( kind ) {
                    NavigationMenuKind.main -> R.menu.nevigation_main
                    NavigationMenuKind.iService ->  R.menu.nevigation_iservice
                    NavigationMenuKind.setup ->  R.menu.nevigation_setup
                    else -> -1
                }
                if (res == -1 || navigationMenuLoaded == kind ) {
                    return
                }
                menu.clear()
                inflateMenu(res)
                setNavigationItemSelectedListener(
                    when (kind) {
                        NavigationMenuKind.iService -> navigationIServiceViewSelected
                        NavigationMenuKind.setup -> navigationSetupViewSelected
                        else -> navigationViewSelected
                    }
                )
            }

    }

    /**
     * Clears only the item list; the selection listener stays in place.
     */
    fun hideMenu() {
        findViewById<NavigationView>(R.id.navigationView).findViewById<NavigationView>(R.id.navigationViewItems).menu.clear()
    }

    fun cleanFragment() {
        mNavHostFragment?.childFragmentManager?.popBackStack()
    }

    /**
     * Dialogs in the nav host are dismissed and the top entry is popped. The nav graph is then
     * replaced and set back with empty arguments, which rebuilds the host at its start
     * destination. The host reference is fetched again afterwards.
     */
    fun cleanAllFragments() {
        mNavHostFragment?.childFragmentManager?.fragments?.forEach {
            if (it as? BaseDialog != null) {
                (it as BaseDialog).dismiss()
            }
        }
        mNavHostFragment?.childFragmentManager?.popBackStack()
        val graft = mNavHostFragment?.navController?.graph
        mNavHostFragment?.navController?.setGraph(R.navigation.activity_main)
        mNavHostFragment?.navController?.setGraph(graft!!, Bundle())
        mNavHostFragment = supportFragmentManager.findFragmentById( R.id.nav_host_fragment) as? NavHostFragment
    }


    /**
     * The power-off dialog is not opened if any attached BaseDialog is present. Only detached
     * dialogs are dismissed before it is shown.
     */
    private fun openPoweroffDialog(){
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

    /**
     * Every dialog in the activity's fragment manager is dismissed before the WoL dialog opens.
     */
    private fun openWolDialog(){
        supportFragmentManager.fragments.forEach {
            if (it as? BaseDialog != null) {
                (it as BaseDialog).dismiss()
            }
        }
        WolDialog().apply {
            show(supportFragmentManager, WolDialog.TAG)
        }
    }

    // Dispatch onResume() to fragments.  Note that for better inter-operation
    // with older versions of the platform, at the point of this call the
    // fragments attached to the activity are <em>not</em> resumed.
    override fun onPostResume() {
        super.onPostResume()
        WLog.e("onPostResume() ")
        val fragment = getShowingFragment()
        fragment?.let {
            FragmentChangeHelper.processOnResume(fragment, findViewById<NavigationView>(R.id.navigationViewRight))
        }

    }

    /**
     * Polls once a second, starting after 1 s, until Dig.getOneWayBlocking returns true or 60
     * attempts have run. The timer is cancelled on the 61st tick, about 61 s after start. The
     * checks run on the UI thread. onConnected also cancels the timer through
     * stopUpdateFirmwareTimer.
     */
    private fun startUpdateFirmwareTimer() {
        // A second call while polling is ignored, so the attempt count is not reset.
        if (updateFirmwareTimer == null) {
            updateFirmwareTimer = Timer()
            updateFirmwareCount = 0
            updateFirmwareTimer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    updateFirmwareCount += 1
                    if (updateFirmwareCount >= 61) {
                        runOnUiThread {
                            updateFirmwareTimer?.let {
                                it.cancel()
                                it.purge()
                            }
                            updateFirmwareTimer = null
                            WLog.e("updateFirmwareTimer run end...")
                        }
                    } else {
                        runOnUiThread {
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
     * Safe to call when no poll is running.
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

    private var currentCoverArt = ""
    fun getCurrentCoverArt(): String {
        return currentCoverArt
    }

    fun setCurrentCoverArt(art: String) {
        currentCoverArt = art
    }
}
