/*
 * Drives a remote control for a networked audio device. DiscoveryService finds devices, and the
 * chosen device's URL, IP and port go into shared preferences. An "Etc"/"AppInfo" request then
 * confirms the connection, and BgEventReceiver streams JSON events that are dispatched by their
 * "Cmd0" value. A left drawer, rebuilt as the main, setup or internet service menu, and a right
 * drawer filled by the showing fragment lead into a fragment stack inside the NavHostFragment that
 * this class manages by hand. A sliding panel holds the now playing view and the play queue. The
 * autoConnect flag and the "urlcheck" preference tie discovery, reconnection and the device list
 * dialog together.
 */
package com.zalvavio.musicxand

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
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
import com.zalvavio.musicxand.common.MusicXDefs.MainMenuListing
import com.zalvavio.musicxand.common.NavigationViewItemDecoration
import com.zalvavio.musicxand.common.TaskManager
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.BackgroundTasksDialog
import com.zalvavio.musicxand.dialog.BaseDialog
import com.zalvavio.musicxand.dialog.DeviceListDialog
import com.zalvavio.musicxand.dialog.FormDialog
import com.zalvavio.musicxand.dialog.ProgressDialog
import com.zalvavio.musicxand.dialog.WOLDialog
import com.zalvavio.musicxand.fragment.AboutFragment
import com.zalvavio.musicxand.fragment.AudioCdFragment
import com.zalvavio.musicxand.fragment.BaseFragment
import com.zalvavio.musicxand.fragment.BrowserFragment
import com.zalvavio.musicxand.fragment.FmDabRadioFragment
import com.zalvavio.musicxand.fragment.GroupPlayFragment
import com.zalvavio.musicxand.fragment.IServiceFragment
import com.zalvavio.musicxand.fragment.IServiceQobuzFragment
import com.zalvavio.musicxand.fragment.InputFragment
import com.zalvavio.musicxand.fragment.MusicDBFragment
import com.zalvavio.musicxand.fragment.PlayListFragment
import com.zalvavio.musicxand.fragment.SetupFragment
import com.zalvavio.musicxand.fragment.SubFragment
import com.zalvavio.musicxand.view.NowPlayView
import com.zalvavio.musicxand.view.PlayQueueView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

enum class PlayAction{
    none, play, stop, record, replay, submenu, back
}

/**
 * Most state lives in fields that listeners read later, so call order matters: init must set
 * mNavHostFragment and both item decorations before any menu, fragment or configuration call uses
 * them, because reading a lateinit field before it is assigned throws.
 */
class MainActivity : FragmentActivity() {
    companion object {
        private const val animationDuration = 200
    }

    /**
     * Tells which menu the left NavigationView holds. showMenu rebuilds the menu for main, setup
     * or iService and records the kind in navigationMenuLoaded; for none, showMenu returns before
     * touching the drawer.
     */
    enum class NavigationMenuKind {
        none,
        main,
        iService,
        setup
    }

    /**
     * Screen diagonal in inches at or above which initializeDevOrientation treats the device as a
     * tablet, whatever its aspect ratio.
     */
    private val tabletMinSize = 6.001
    private val tabletMinAspectRatio = 0.563 //we mostly work with 4:3 which is 0.75 or 16:9 which is 0.563

    /**
     * Set only while a dialog is open: the dismiss listener puts it back to null. This lets
     * openDeviceListDialog refuse to open a second dialog and lets setHttpRequestMain dismiss the
     * open one after a successful connect.
     */
    private var deviceListDialog: DeviceListDialog? = null

    /**
     * Assigned in onCreate. The volume code reads it with !!, so those methods work only after
     * onCreate.
     */
    var mContext: Context? = null
    private lateinit var mNavHostFragment: NavHostFragment

    /**
     * Ticker that advances the shown play time between device events. Each NowPlaying event
     * cancels it, and so does onStop.
     */
    private var nowPlaytimer: Timer? = null

    /**
     * True until the first onResume, which uses it to run discovery and connection setup once per
     * activity instance.
     */
    private var m_blStart = true
    /**
     * Non-null while the volume popup is showing. During that time nowPlaySetData stops copying
     * the device volume into m_iVolume, so a value being edited with the keys is not overwritten.
     */
    private var VolumePopup: PopupWindow? = null
    private var VolumeTextLabel: TextView? = null
    private var VolumepProgressBar: ProgressBar? = null
    private var VolumeTimer: Timer? = null
    /**
     * The first back press at the root of the stack sets this flag, and a delayed post clears it
     * after 3000 ms. A second press inside that window finishes the activity.
     */
    private var exitFlag = false
    /**
     * When true, onServiceConnected sends SSDP queries and OnDeviceAppeared connects to the saved
     * URL. It is cleared once a connection starts or the user picks a device by hand. Disconnect,
     * error, device loss and the WOL callback set it again.
     */
    private var autoConnect = true
    /**
     * Volume being edited with the hardware keys. -1 means not yet set, in which case VolumeUpDown
     * starts from Global.iVolume.
     */
    private var m_iVolume = -1

    /**
     * Set when a Play or Pause state arrives and cleared by Stop or a new connection. It decides
     * whether the sliding panel is enabled and whether the PlayQueue menu item shows.
     */
    private var isPlayingOrPaused: Boolean = false
    /**
     * setSlidingInit runs again on every configuration change; this flag makes sure the panel
     * slide listener and the layout listener are added only once.
     */
    private var slidingListenersAdded = false

    private var updateFirmwareTimer: Timer? = null
    private var updateFirmwareDialog: ProgressDialog? = null
    /**
     * Seconds counted by the firmware update timer. openUpdateFirmwareDialog and
     * closeUpdateFirmwaredialog reset it to 0, and each tick adds one before it is reported.
     */
    private var updateFirmwareCount = -1

    /**
     * Item decorations that init adds to the RecyclerView inside each drawer. showMenu sets
     * accents on the left one, and getRightNavigationView hands the right one to fragments.
     */
    private lateinit var navigationViewItemDecoration: NavigationViewItemDecoration
    private lateinit var navigationViewRightItemDecoration: NavigationViewItemDecoration

    /**
     * The layout must be set before init, because init looks up the drawers, the navigation host
     * and the sliding panel by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        WLog.e("********** onCreate()")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mContext = this
        init()
    }

    /**
     * Handles the main menu and ignores every tap while any HTTP request is running. Most source
     * entries store their MainMenuListing name under "controlview", so setHttpRequestMain can
     * rebuild that screen after a reconnect. iService, setup and unknown ids return early and
     * leave the drawer open; every other item falls through and closes the left drawer.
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
                    // With no disc reported, the CD entry changes nothing, but the drawer still
                    // closes below.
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
                    // A manual choice turns off auto-connect, so a discovery hit for the saved URL
                    // cannot start a connection behind the open dialog.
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
     * Each listed setup item opens a SetupFragment keyed by its menu id and closes the drawer.
     * Other ids return false, so the view does not mark them as selected.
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
        // The choice is saved so setHttpRequestMain can reopen it after a reconnect; that code
        // accepts only types 1 to 8 with a non-blank name. Example: item id 0x77000003 gives
        // serviceId 3, which goes through IServiceFragment.doAuth. Type 1 instead pushes its own
        // fragment directly.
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
     * 현재 보여 지는 fragment를 반환
     */
    private fun getShowingFragment(): Fragment? {
        // Takes the last entry of the child manager's list, which is the most recently added
        // fragment. That entry is the visible one because addAndShowFragment hides every earlier
        // fragment and the removal helpers show the new top. Returns null when the host is not
        // added or holds no children.
        var fragment: Fragment? = null
        if (mNavHostFragment.isAdded) {
            val fragmentList = mNavHostFragment.childFragmentManager.fragments
            fragment = if (fragmentList.size > 0) {
                fragmentList[fragmentList.size - 1]
            } else {
                null
            }
        }
        return fragment
    }

    /**
     * A BaseFragment on top handles every right drawer item itself, and handleTopContextMenu
     * decides whether the drawer closes. Only screens that are not BaseFragments reach the id
     * switch below.
     */
    private val navigationViewSelectedRight =
        NavigationView.OnNavigationItemSelectedListener {
            if (HttpRequestPostJson.isAnyInProgress()) {
                return@OnNavigationItemSelectedListener true
            }
            // With no fragment shown there is nothing to act on, so the tap is consumed and the
            // drawer is left as is.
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
                // Cancel removes every fragment above the first one and shows the first, then
                // returns early after closing the drawer itself.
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
     * Does its setup only on the first resume. Without a saved "url" the device list opens at
     * once. With one, a "urlcheck" still set reconnects directly. Otherwise autoConnect stays
     * true, the SSDP query sent once the service binds finds the saved device, and
     * OnDeviceAppeared reconnects.
     */
    override fun onResume() {
        WLog.e("********** onResume()")
        super.onResume()
        if (m_blStart) {
            WLog.e("********** onResume()")
            m_blStart = false

            startDiscoveryService()

            //open Connect dialog
            if( Util.loadSharedPreferences(applicationContext, "url") == null ) {
                autoConnect = false
                openDeviceListDialog()
            }
            else {
                // The "urlcheck" preference is stored as the string "true". The saved device is
                // connected here once, as OnDeviceAppeared does, so that listener does not connect again.
                if (Util.loadSharedPreferences(applicationContext, "urlcheck") == "true") {
                    autoConnect = false
                    setMenuConnectionTitle(Util.loadSharedPreferences(applicationContext, "dev_caname") ?: "")
                    setHttpRequestMain()
                }
            }

            // The lock mode applies to both drawers. It blocks swipe gestures, but the openDrawer
            // calls made from buttons and menus still open them.
            findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    /**
     * Stops the play time ticker while the activity is hidden. nowPlaySetData creates a new one
     * the next time a NowPlaying event reports Play.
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

    /**
     * Null until the service connection reports connected, and null again after it disconnects.
     */
    fun getDiscoveryService(): DiscoveryService? {
        return discoveryServiceConn.discoveryService
    }

    /**
     * Removes fragments, unbinds discovery and stops the volume and firmware timers. It then
     * disconnects the event receiver on a new thread, as every call to BgEventReceiver in this
     * class does, so it never runs on the UI thread.
     */
    override fun onDestroy() {
        cleanAllFragments()
        stopDiscoveryService()
        StopVolumeTimer()
        stopUpdateFirmwareTimer()
        Thread { BgEventReceiver.disconnect() }.start()

        super.onDestroy()
    }

    /**
     * Switches the action bar's custom title icons between menu mode and back mode. Menu mode
     * shows the launcher icon and an overflow icon that opens the right drawer; back mode shows a
     * back icon that calls onBackPressed. With no action bar, nothing changes beyond the left
     * NavigationView's clickable and focusable flags.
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
     * Callbacks for the observe connection that startCocktailService opens. Each path that loses
     * the connection resets "urlcheck" and autoConnect so the next device appearance or selection
     * can reconnect.
     */
    private val bgEventHandler =
        object : BgEventReceiver.EventHandler {
            override fun onConnected() {
                WLog.e("BgEventReceiver.EventHandler.onConnected() ---")
                // A new connection after a firmware update ends the simulated progress that
                // onDisconnected started; after a normal connect, this only closes a dialog that
                // does not exist.
                stopUpdateFirmwareTimer()
            }

            // Puts the UI back into the disconnected state: it closes both drawers, collapses the
            // panel, dismisses dialogs and marks "urlcheck" false, so showMenu hides the items
            // that need the device. If SetupFragment.bUpdateFirmware is set, the flag is used up
            // and the firmware progress timer starts in place of the device list.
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

            // Unlike onDisconnected, it also removes all fragments and reopens the device list,
            // whatever the firmware flag says.
            override fun onError(msg: String) {
                WLog.e("BgEventReceiver.EventHandler.onError() ---")
                Thread { BgEventReceiver.disconnect() }.start()
                Util.saveSharedPreferences_string(applicationContext, "urlcheck", "false")
                autoConnect = true
                cleanAllFragments()
                openDeviceListDialog()
            }

            // Applies one NowPlaying event to the bottom bar, the sliding panel and the play
            // state. Any PlayState other than Play or Pause becomes Stop, which clears the bar
            // through handleStopEvents. Otherwise the transport buttons, progress, cover art and
            // queue position are refreshed from the event's fields.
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
                // PlayStateManager tells its observers only when this normalized state differs
                // from the last one.
                playStateManager.setPlayState(playState)

                /******************************************
                 * 抓取機器實際音量
                 * Grab the actual machine volume
                 ******************************************/
                var iVolume = jsonObj.optInt("Volume", -1)
                // Only values 0 to 100 that differ from the cached Global.iVolume are applied; a
                // missing field gives -1 and is ignored. A value above the Global.getMaxVolume
                // limit is sent back to the device and cached as that limit. Example: limit 60 and
                // event 75 sends SetVol 60 and stores 60.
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
                    // Both values default to 0 when missing, and a duration of 0 hides the
                    // progress bar below.
                    val duration = jsonObj.optLong("Duration", 0)
                    val play_time = jsonObj.optLong("PlayTime", 0)
                    // A fresh ticker is started on every "Play" event. The "NowPlaying" branch
                    // cancels the previous one before this runs, so only one ticker exists at a
                    // time. The first tick comes after 400 ms, then one every 1000 ms, each adding
                    // 1000 ms to a private copy of PlayTime. Example: PlayTime 30000 shows 31000
                    // after about 0.4 s and 32000 after about 1.4 s.
                    if (playState == "Play") {
                        // Advance the play time once a second between events
                        nowPlaytimer = Timer()
                        nowPlaytimer!!.schedule(object : TimerTask() {
                            private var playTime = play_time

                            override fun run() {
                                playTime += 1000
                                runOnUiThread {
                                    findViewById<ProgressBar>(R.id.progressBar).progress = playTime.toInt()
                                    findViewById<NowPlayView>(R.id.includeNowplay)
                                        .setPlayTimeByEvent(duration, playTime)
                                }
                            }
                        }, 400, 1000)
                    }
                    // The progress bar uses the event's raw units, cast to Int. Example: Duration
                    // 240000 and PlayTime 30000 set max 240000 and progress 30000, a bar one
                    // eighth full.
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

                    // Queue availability is kept globally. showMenu shows the PlayQueue item only
                    // when this flag and isPlayingOrPaused are both true.
                    Global.playQueueEnabled = bVisible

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

                    // While recording, the play and stop buttons take the red check tint;
                    // otherwise they take the glow green tint.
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
                    // With cover art, the image replaces the menu icon and the URL is stored for
                    // getCurrentCoverArt. Global.getGlideSignature is part of Glide's cache key,
                    // so a new signature makes Glide fetch images again instead of reusing cached
                    // ones.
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
                    // CurrPlay is the queue index of the current track. When the field is absent,
                    // -1 leaves the queue highlight unchanged.
                    val currPlay = jsonObj.optInt("CurrPlay", -1)
                    if (currPlay >= 0) {
                        findViewById<PlayQueueView>(R.id.includePlayList).setNowPlaying(currPlay)
                    }
                    findViewById<NowPlayView>(R.id.includeNowplay).handleJsonPlayNowEvent(jsonObj)
                }
            }

            // Gives the bar and the panel the idle look: titles and art are cleared, progress and
            // transport buttons are hidden and the panel collapses. It also clears
            // isPlayingOrPaused, which the collapsed state listener reads to decide whether the
            // panel stays enabled.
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
                findViewById<NowPlayView>(R.id.includeNowplay).setStopState()
            }

            // Reloads only when the event carries DevListUpdated and a GroupPlayFragment is on
            // top; other group play events are left to registered listeners.
            fun handleGroupPlayEvents(jsonObj: JSONObject) {
                if (jsonObj.has("DevListUpdated")) {
                    val fragment = getShowingFragment()
                    if (fragment is GroupPlayFragment) {
                        fragment.reload()
                    }
                }
            }

            // An event carrying "TS" passes the value to the play queue (-1 if it is not a number)
            // and stores it before dispatch. The built-in handling for Cmd0 runs first. After it,
            // any listeners registered for the same Cmd0 through registerBgEventListener run in
            // the order they were added.
            override fun onEventReceived(jsonObj: JSONObject) {
                WLog.d("JsonEvent : ${jsonObj.toString(2)}")
                val cmd0 = jsonObj.optString("Cmd0")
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
                        // A Dev event with EventID refreshes every device field in Global and asks
                        // for the task list. Without EventID, only a change of the AudioCd flag is
                        // handled.
                        if (jsonObj.has("EventID")) {
                            Util.saveSharedPreferences_string(
                                this@MainActivity,
                                "eventid",
                                jsonObj.optString("EventID")
                            )

                            val isSigma = jsonObj.optBoolean("Sigma", false)
                            Global.devSigma = isSigma
                            // When Sigma is false, the connected device's MAC and name are added
                            // to or updated in the stored Wake-on-LAN list, so the WolPowerOn item
                            // can offer that device later.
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
                            if( jsonObj.has( "AudioCd" ) ) {
                                val wasAudioCd = Global.devAudioCd
                                Global.devAudioCd = jsonObj.optBoolean("AudioCd")
                                // A new Glide signature is taken only when AudioCd turns true from
                                // false or unknown, so cached images are not reused for the newly
                                // reported disc.
                                if ( Global.devAudioCd == true && wasAudioCd != true )
                                    Global.getNewGlideSignature()
                            }
                            runOnUiThread {
                                requestTaskList()
                            }

                            val fragment = getShowingFragment()
                            if (fragment is InputFragment) {
                                fragment.reload()
                            }

                        } else {
                            // Here the signature is renewed on every AudioCd report, while
                            // setupAudioCd runs only when the value actually changes.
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
                        // FM and DAB events share FmDabRadioFragment, and isDab picks which
                        // instance receives them. Events arriving while neither is on top reach
                        // only the registered listeners.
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
     * Listeners keyed by Cmd0. Lambdas are matched by equality, so a caller must unregister the
     * same instance it registered.
     */
    private val bgEventListenerMap: HashMap<String, ArrayList<(JSONObject)->Unit>> = hashMapOf()

    /**
     * Shared by real events and the simulated firmware progress. Cmd0 "Task" goes to
     * TaskManager.processTaskEvent and "Progress" to processProgressEvent; any other value is
     * ignored. getString throws JSONException when Cmd0 is missing.
     */
    @Throws(JSONException::class)
    private fun processTaskEvent(jsonObj: JSONObject) {
        val cmd: String = jsonObj.getString("Cmd0")
        if (cmd == "Task") {
            TaskManager.processTaskEvent(jsonObj)
        } else if (cmd == "Progress") {
            TaskManager.processProgressEvent(jsonObj)
        }
    }

    /**
     * Asks the device for its task list and seeds TaskManager with the "Tasks" array, whose count
     * later decides whether the background tasks item shows. A missing or non-array Tasks is
     * skipped without a message; success false shows the device's message.
     */
    private fun requestTaskList() {
        val jsonObjectCmd = HttpRequestPostJson.buildJsonObjectCmd1(this, "Task", "List")
        HttpRequestPostJson.buildDefault(this, jsonObjectCmd, object :
            HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                val isSuccess = parsingJsonObj.optBoolean("success")
                if (isSuccess) {
                    val tasksObj = parsingJsonObj.opt("Tasks")
                    if (tasksObj is JSONArray) {
                        val tasks = parsingJsonObj.getJSONArray("Tasks")
                        TaskManager.initWithTaskArray(tasks)
                    }
                }
                else {
                    Util.toast(this@MainActivity, parsingJsonObj.optString("msg", "unknown error"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                Util.toast(applicationContext, this@MainActivity.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    private val discoveryEventListener =
        object : DiscoveryService.DiscoveryEventListener {
            // Connects only to the device whose description URL matches the saved "url". SSDP
            // queries stop and autoConnect is cleared before the connect starts, so later
            // announcements of the same device cannot start a second connection.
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
            // Only the loss of the saved device matters. It broadcasts Global.NOTIEXITIN, clears
            // "urlcheck" and resets the UI the way onDisconnected does. It also removes all
            // fragments and reopens the device list with autoConnect on, so a device that appears
            // again can reconnect.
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
    /**
     * The same connection object is bound in startDiscoveryService and passed to DeviceListDialog.
     */
    private val discoveryServiceConn = DiscoveryServiceConnection()
    internal val playStateManager = PlayStateManager()

    fun getPlayStateManager(): PlayStateManager {
        return playStateManager
    }

    /**
     * Device name shown at the top of the main menu; a blank value falls back to the Connection
     * string.
     */
    private var menuConnectionTitle: String = ""
    fun setMenuConnectionTitle(title: String) {
        menuConnectionTitle = title
    }

    /**
     * Records the last kind that showMenu put into the left drawer.
     */
    private var navigationMenuLoaded: NavigationMenuKind = NavigationMenuKind.none

    // [Fill button click]
    private val btnClick = View.OnClickListener { view ->
        if (view == findViewById<LinearLayout>(R.id.drawerBtn)) {
            toggleMenu(NavigationMenuKind.main)

        } else if (view == findViewById<ImageButton>(R.id.drawerBtnNowPlay)) {
               findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState= SlidingUpPanelLayout.PanelState.COLLAPSED
               toggleMenu(NavigationMenuKind.main)

        } else if (view == findViewById<ImageButton>(R.id.slidingPlaylistBtn)) {
            findViewById<PlayQueueView>(R.id.includePlayList).setBackTo(PlayQueueView.BackTo.NowPlay)
            toggleSlidingPlaylist()

        } else if (view == findViewById<ImageButton>(R.id.slidingBottomPlayBtn) || view == findViewById<ImageButton>(R.id.bottomPlayBtn)) {
            // Play and pause share one button. Its selected state follows the last event, so a
            // selected button sends Pause and an unselected one sends Play. The device's next
            // NowPlaying event then updates the selection.
            val isPlaying = findViewById<ImageButton>(R.id.slidingBottomPlayBtn).isSelected
            val btnState = if (isPlaying) "Pause" else "Play"
            setHttpRequestPlayState(btnState)


        } else if (view == findViewById<ImageButton>(R.id.slidingBottomStopBtn)) {
            setHttpRequestPlayState("Stop")

        } else if (view == findViewById<ImageButton>(R.id.slidingBottomNextBtn) || view == findViewById<ImageButton>(R.id.bottomMusicBarNext)) {
            setHttpRequestPlayState("Next")

        } else if (view == findViewById<ImageButton>(R.id.slidingBottomPreviousBtn) || view == findViewById<ImageButton>(R.id.bottomMusicBarPrev)) {
            setHttpRequestPlayState("Prev")

        } else if (view == findViewById<ImageButton>(R.id.slidingBottomRecBtn)) {
            setHttpRequestRecord()

        }
    }


    /**
     * Acts only when the panel is collapsed. It marks the queue to return to the listing, expands
     * the panel and fades the queue in.
     */
    fun showPlayQueue(){
        if (findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState== SlidingUpPanelLayout.PanelState.COLLAPSED) {
            findViewById<PlayQueueView>(R.id.includePlayList).setBackTo(PlayQueueView.BackTo.Listing)
            findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState= SlidingUpPanelLayout.PanelState.EXPANDED
            toggleSlidingPlaylist()

        }
    }

    /**
     * Opens at most one device list at a time; a call while one is showing does nothing.
     */
    private fun openDeviceListDialog() {
        if (deviceListDialog != null) {
            if (deviceListDialog!!.isShowing) {
                return
            }
        }
        val callback: DeviceListDialog.Callback = object : DeviceListDialog.Callback {
            override fun OnDeviceSelected(device: Device) {
                val list: List<String> = device.descriptionUrl.split(":")
                setMenuConnectionTitle(device.caName)

                Util.saveSharedPreferences_string(applicationContext,"url", device.descriptionUrl)
                Util.saveSharedPreferences_string(applicationContext,"dev_macaddr", device.macAddr)
                Util.saveSharedPreferences_string(applicationContext,"dev_caname", device.caName)
                Util.saveSharedPreferences_string(applicationContext,"urlcheck", "true") // 프로그램 실행을 하였지만 url을 동기함 상태
                Util.saveSharedPreferences_string(applicationContext,"ip", list[1].replace("//", ""))
                Util.saveSharedPreferences_string(applicationContext,"port", list[2].substringBefore("/"))
                Util.saveSharedPreferences_string(applicationContext, "urlimg", list[0] + ":" + list[1] + ":50006")
                setHttpRequestMain()
            }
        }
        deviceListDialog = DeviceListDialog(this, discoveryServiceConn, callback)
        deviceListDialog?.setOnDismissListener { deviceListDialog = null }
        deviceListDialog?.show()
    }

    /**
     * Rebuilds the left drawer's menu from scratch for the requested kind and attaches the
     * matching item listener. It then records the kind, closes the right drawer and opens the left
     * one; for none it returns before any of that.
     */
    private fun showMenu(menu: NavigationMenuKind) {
        when (menu) {
            NavigationMenuKind.main -> {
                findViewById<NavigationView>(R.id.navigationView).menu.clear()
                findViewById<NavigationView>(R.id.navigationView).inflateMenu(R.menu.menu)

                findViewById<NavigationView>(R.id.navigationView)
                    .setNavigationItemSelectedListener(navigationViewSelected)

                // Without a confirmed connection, every item that needs the device is hidden.
                // SelectDevice, AboutMusicXNeo and WolPowerOn are not touched in this branch.
                if (Util.loadSharedPreferences(applicationContext, "urlcheck") != "true") {
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.MusicDB).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.AudioCD).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.PlayList).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.Browser).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.iService).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.Input).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.FmRadio).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.DAB).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.backgroundTasks).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.setup).isVisible =
                        false
                    //must be off unless url ok
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.PlayQueue).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.PowerOff).isVisible =
                        false
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.GroupPlay).isVisible =
                        false
                } else {
                    // A null devAudioCd means the device never reported the AudioCd field, so the
                    // item is hidden. True or false changes only its title.
                    if (Global.devAudioCd != null) {
                        if (Global.devAudioCd == true) {
                            findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.AudioCD)
                                .setTitle(getString(R.string.Audio_Cd_Available))
                        } else {
                            findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.AudioCD)
                                .setTitle(getString(R.string.Audio_Cd_Empty))
                        }
                    } else {
                        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.AudioCD)
                            .isVisible = false
                    }

                    // The feature flags come from the AppInfo reply in setHttpRequestMain; a Sigma
                    // device keeps FM but loses DAB.
                    if (!Global.isFeatureEnabled("FmRadio")) {
                        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.FmRadio)
                            .isVisible = false
                        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.DAB)
                            .isVisible = false
                    } else {
                        if (Global.devSigma == true) {
                            findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.DAB)
                                .isVisible = false
                        }
                    }
                    if (!Global.isFeatureEnabled("Input")) {
                        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.Input)
                            .isVisible = false
                    }
                    if (!Global.isFeatureEnabled("GroupPlay")) {
                        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.GroupPlay)
                            .isVisible = false
                    }
                    // The background tasks item shows only while TaskManager holds at least one
                    // task.
                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.backgroundTasks).isVisible =
                        TaskManager.getTaskCount() > 0

                    val connectionTitleView = findViewById<NavigationView>(R.id.navigationView)
                        .findViewById<TextView?>(R.id.connectionTitle)
                    connectionTitleView?.let {
                        if (menuConnectionTitle.isNotBlank()) {
                            it.text = menuConnectionTitle
                        } else {
                            it.text = getString(R.string.Connection)
                        }
                    }

                    findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.PlayQueue)
                        .isVisible = isPlayingOrPaused && Global.playQueueEnabled
                }

                // Wake-on-LAN is offered when another stored device exists or no device is connected
                val wolDevices = loadWolDevices()
                findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.WolPowerOn).isVisible =
                    if (wolDevices.isNotEmpty()) {
                        // Example: if the list holds only the connected device's MAC, the item is
                        // hidden while connected and shows once "urlcheck" is false. Any second
                        // stored MAC shows it either way.
                        val devMacAddr = Util.loadSharedPreferences(this, "dev_macaddr")
                        wolDevices.any { item ->
                            item.first != devMacAddr
                        }
                            .or(Util.loadSharedPreferences(this, "urlcheck") != "true")
                    } else {
                        false
                    }

                val navigationMenuAccentIDs: IntArray =
                    intArrayOf(R.id.backgroundTasks)

                val getNavigationViewMenu: Menu =
                    findViewById<NavigationView>(R.id.navigationView).menu

                // Marks the background tasks item as accented; the setup and iService menus clear
                // the accents again.
                navigationViewItemDecoration.setAccentAtMenuId(
                    navigationMenuAccentIDs,
                    getNavigationViewMenu
                )

            }

            NavigationMenuKind.setup -> {
                // Maps each setup item to the ID string the device lists in Global.devSetup.
                // Because of withDefault, getValue returns "none" for an unmapped item, which is
                // then hidden unless devSetup happens to list that ID.
                val menuToIDMap = hashMapOf(
                    R.id.setup_musicdb to "MUSICDB",
                    R.id.setup_cdripping to "CDRIPPING",
                    R.id.setup_audio to "AUDIO",
                    R.id.setup_network to "NETWORK",
                    R.id.setup_networkservice to "SERVICE",
                    R.id.setup_internetservice to "INTERNET",
                    R.id.setup_system to "SYSTEM",
                    R.id.setup_time to "TIME",
                    R.id.setup_firmware to "FIRMWARE",
                    R.id.setup_bluetooth to "BLUETOOTH",
                    R.id.setup_license to "LICENCE"
                ).withDefault { return@withDefault "none" }

                findViewById<NavigationView>(R.id.navigationView).menu.clear()
                findViewById<NavigationView>(R.id.navigationView).inflateMenu(R.menu.menu_setup)

                val getNavigationViewMenuSize =
                    findViewById<NavigationView>(R.id.navigationView).menu.size()
                if (getNavigationViewMenuSize > 0) {
                    for (i in 0 until getNavigationViewMenuSize) {
                        val items = findViewById<NavigationView>(R.id.navigationView).menu.getItem(i)
                        // An item stays visible only when devSetup has an entry with a matching
                        // ID, and a null devSetup hides every item.
                        items.isVisible = showMenuIsSetupHasID(menuToIDMap.getValue(items.itemId))
                    }
                }
                findViewById<NavigationView>(R.id.navigationView)
                    .setNavigationItemSelectedListener(navigationSetupViewSelected)

                val connectionTitleView = findViewById<NavigationView>(R.id.navigationView)
                    .findViewById<TextView?>(R.id.connectionTitle)
                connectionTitleView?.let {
                    it.text = getString(R.string.Setup)
                }

                navigationViewItemDecoration.setAccentItemIndices(arrayListOf())

            }

            NavigationMenuKind.iService -> {
                // Icons exist for service types 1 to 8. Any other type, including the default 0,
                // gets is_0 through getValue's default.
                val iServiceIconMap: MutableMap<Int, Int> = mutableMapOf(
                    1 to R.drawable.is_1,
                    2 to R.drawable.is_2,
                    3 to R.drawable.is_3,
                    4 to R.drawable.is_4,
                    5 to R.drawable.is_5,
                    6 to R.drawable.is_6,
                    7 to R.drawable.is_7,
                    8 to R.drawable.is_8,
                ).withDefault { return@withDefault R.drawable.is_0 }

                findViewById<NavigationView>(R.id.navigationView).menu.clear()

                Global.devIService?.let { jsonArray ->
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val type = jsonObject.optInt("Type", 0)
                        val name = jsonObject.optString("Name", "i-Service $i")
                        // The id is 1996488704, which is 0x77000000, plus the type, so
                        // navigationIServiceViewSelected can subtract the offset; the loop index
                        // sets the order. Type 2 is titled "Internet Radio" whatever name the
                        // device sends, and a missing name becomes "i-Service" plus the index.
                        val menuItem =
                            findViewById<NavigationView>(R.id.navigationView).menu.add(
                                Menu.NONE,
                                1996488704 + type,
                                i,
                                if (type == 2) "Internet Radio" else name
                            )
                        val icon = iServiceIconMap.getValue(type)
                        menuItem.icon = applicationContext.getDrawable(icon)
                        menuItem.isVisible = true
                    }
                }

                findViewById<NavigationView>(R.id.navigationView).inflateMenu(R.menu.empty_menu)
                findViewById<NavigationView>(R.id.navigationView)
                    .setNavigationItemSelectedListener(navigationIServiceViewSelected)
                val connectionTitleView = findViewById<NavigationView>(R.id.navigationView)
                    .findViewById<TextView?>(R.id.connectionTitle)
                connectionTitleView?.let {
                    it.text = getString(R.string.Internet_Service)
                }

                navigationViewItemDecoration.setAccentItemIndices(arrayListOf())
            }

            else -> return
        }

        navigationMenuLoaded = menu
        findViewById<DrawerLayout>(R.id.drawerLayout)
            .closeDrawer(findViewById<NavigationView>(R.id.navigationViewRight))
        findViewById<DrawerLayout>(R.id.drawerLayout)
            .openDrawer(findViewById<NavigationView>(R.id.navigationView))
    }

    private fun hideMenu() {
        findViewById<DrawerLayout>(R.id.drawerLayout)
            .closeDrawer(findViewById<NavigationView>(R.id.navigationView))
    }

    /**
     * 0번째를 제외한 나머지 fragment를 제거하는 것임
     */
    private fun cleanFragment() {
        // Removes every fragment above index 0 in one transaction and shows index 0, which
        // addAndShowFragment may have hidden. With one fragment or none, nothing is committed.
        val fragmentSize = getFragmentSize()
        val fragmentList = mNavHostFragment.childFragmentManager.fragments
        val ft = mNavHostFragment.childFragmentManager.beginTransaction()
        if (fragmentSize > 1) {
            for (i in 1 until fragmentSize) {
                val fragment = fragmentList[i] // 0번째 말고 나머지 fragment 제거함
                ft.remove(fragment)
            }
            ft.show(fragmentList[0]) // 0번째를 보여주도록 함
            ft.commitAllowingStateLoss()
        }
    }

    // 모든 fragment를 제거하는 것임
    private fun cleanAllFragments() {
        // Skipped when the host fragment is not attached. commitAllowingStateLoss lets this run
        // from onDestroy and from event callbacks after the state has been saved.
        if (mNavHostFragment.isAdded) {
            val fm = mNavHostFragment.childFragmentManager
            val transaction = fm.beginTransaction()
            val fs = fm.fragments
            for (f in fs) {
                if (f != null) {
                    transaction.remove(f)
                }
            }
            transaction.commitAllowingStateLoss()
        }
    }


    /**
     * Sigma devices get no Wake-on-LAN switch, and its initial value is "Off".
     * PoweroffDialogAction handles the form once the dialog is confirmed.
     */
    private fun openPoweroffDialog() {
        val dialog = FormDialog(this, getString(R.string.Power_Off), getString(R.string.Power_Off))
        val formView = dialog.getFormView()

        if (Global.devSigma != true) {
            formView.addSwitch(getString(R.string.Wake_On_Lan), "WakeOnLan", "Off")
            formView.alignLabels()
        }

        dialog.show(PoweroffDialogAction(dialog, this))
    }

    /**
     * When the WOL dialog calls back, auto-connect is switched on again and the device list opens,
     * so discovery can pick up the device that was woken.
     */
    private fun openWolDialog() {
        val dlg = WOLDialog(this) {
            autoConnect = true
            openDeviceListDialog()
        }

        dlg.show()
    }

    // Dispatch onResume() to fragments.  Note that for better inter-operation
    // with older versions of the platform, at the point of this call the
    // fragments attached to the activity are <em>not</em> resumed.
    override fun onPostResume() {
        super.onPostResume()
        WLog.e("onPostResume() ")
        // Lets the BaseFragment on top reload its right drawer items each time the activity
        // resumes.
        val fragment = getShowingFragment()
        fragment?.let {
            (fragment as? BaseFragment)?.loadTopContextMenu()
        }

    }

    /**
     * While the device updates firmware and the link is down, this shows progress for a task with
     * TaskID 100: every second it builds a Progress event and feeds it to processTaskEvent. Total
     * stays 180 until the count passes it, then follows the count. Example: tick 45 reports 45 of
     * 180, and tick 200 reports 200 of 200. Only stopUpdateFirmwareTimer stops it, from
     * onConnected or onDestroy.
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
                    // stopUpdateFirmwareTimer removes this task id from TaskManager when the timer
                    // stops.
                    myobj1.put("TaskID", 100)
                    myobj1.put("Back", false)
                    myobj1.put("Stop", false)
                    myobj1.put("Skip", false)
                    myobj1.put("success", true)
                    myobj1.put("Title", "Update firmware")
                    myobj1.put("Disp", "Please wait while we update the firmware.")
                    myobj1.put("Count", updateFirmwareCount)
                    myobj1.put("CurrSec", updateFirmwareCount)
                    val total = if(updateFirmwareCount > 180) updateFirmwareCount else 180
                    myobj1.put("Total", total)
                    myobj1.put("TotalSec", total)
                    processTaskEvent(myobj1)
                }
            }
        }, 0, 1000)
    }

    /**
     * Always closes the dialog. The task 100 entry is removed only when a timer was running, so an
     * onConnected after a normal connect leaves TaskManager alone.
     */
    fun stopUpdateFirmwareTimer() {
        closeUpdateFirmwaredialog()
        if (updateFirmwareTimer != null) {
            updateFirmwareTimer!!.cancel()
            updateFirmwareTimer!!.purge()
            updateFirmwareTimer = null
            TaskManager.removeTask(100)
        }
    }

    /**
     * Cover art URL of the current track; it is empty when the event has no art or playback has
     * stopped.
     */
    private var currentCoverArt = ""
    fun getCurrentCoverArt(): String {
        return currentCoverArt
    }

    fun setCurrentCoverArt(art: String) {
        currentCoverArt = art
    }

    /**
     * Sends Play/SetVol to the saved url, which must exist because of the !!. Only failure replies
     * and transport errors are shown to the user.
     */
    private fun setHttpRequestSetVolume(volume: Int) {
        val myobj1 = JSONObject()
        myobj1.put("Cmd0", "Play")
        myobj1.put("Cmd1", "SetVol")
        myobj1.put("Volume", volume)
        HttpRequestPostJson(Util.loadSharedPreferences(mContext!!, "url")!!, 0, myobj1,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    if (parsingJsonObj!!.optBoolean("success") == false) {
                        Util.toast(mContext!!, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
                    }
                }

                override fun httpRequestError() {
                    Util.toast(mContext!!, getResources().getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                }
            })
    }

    /**
     * Returns at once when a popup already exists, so repeated key events reuse it. The popup
     * covers the whole content view from 0,0. It is not focusable, so key events keep reaching
     * dispatchKeyEvent, and its background drawable lets outside touches close it.
     */
    fun OpenVolumePopup() {
        if (VolumePopup != null) return
        VolumePopup = PopupWindow(mContext)
        val contentView = LayoutInflater.from(mContext).inflate(R.layout.volume_popup, null)
        VolumePopup!!.contentView = contentView
        VolumepProgressBar = contentView.findViewById(R.id.VolumepProgressBar)
        VolumeTextLabel = contentView.findViewById(R.id.VolumeTextLabel)
        VolumePopup!!.isTouchable = true
        VolumePopup!!.setBackgroundDrawable(ColorDrawable(0))
        VolumePopup!!.isFocusable = false
        VolumePopup!!.isOutsideTouchable = true
        // width/height must be specified after setContentView

        val parentView = findViewById<View>(android.R.id.content)
        VolumePopup!!.width = parentView.width
        VolumePopup!!.height = parentView.height
        VolumePopup!!.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0)
    }

    /**
     * Moves m_iVolume by one and keeps it between 0 and the Global.getMaxVolume limit. Only the
     * popup changes here; the device gets the value when StartVolumeTimer fires. Example: with
     * limit 50, Up at 50 stays 50 and Down at 0 stays 0. The popup must already be open, which
     * dispatchKeyEvent ensures.
     */
    fun VolumeUpDown(blUp: Boolean) {
        if( m_iVolume < 0 ) m_iVolume = Global.iVolume
        if (blUp) ++m_iVolume
        else --m_iVolume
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
     * Fires 1500 ms after the last key release: it stops its own timer, dismisses the popup and
     * sends the edited volume, so the period takes effect at most once. dispatchKeyEvent stops the
     * timer on every volume key event, so another press puts the send off again.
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


    //consume volume up/down key presses and show the volume popup instead
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        //if volume keys are pressed then show visual reference
        if ((event!!.keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // Each volume key event opens the popup if needed and cancels any pending send. A key
            // down moves the volume one step; any other action restarts the delayed send.
            // Returning true stops the system from handling the key.
            OpenVolumePopup()
            StopVolumeTimer()
            if (event.action == KeyEvent.ACTION_DOWN) {
                VolumeUpDown(event.keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            }
            else //key released: send the volume after a delay
            {
                StartVolumeTimer()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Back closes the innermost layer first: the queue overlay, then the expanded panel, the right
     * drawer, the left drawer and finally the fragment stack. It is ignored entirely while any
     * HTTP request is running.
     */
    override fun onBackPressed() {
        WLog.e("onBackPressed()")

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
                // Leaving a setup page reopens the setup menu. This runs before the pop, and the
                // pop below still happens when more than one fragment is stacked.
                if (lastFragment is SetupFragment) {
                    showMenu(NavigationMenuKind.setup)
                }
                // A lone internet service fragment is not popped; the service menu opens instead.
                // At the root, the first press only shows a message and arms exitFlag for 3000 ms,
                // and a second press in that time finishes the activity.
                if ((size) > 1) removeLastFragment()
                else if (lastFragment is IServiceFragment
                    || lastFragment is IServiceQobuzFragment
                ) {
                    showMenu(NavigationMenuKind.iService)
                } else {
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
     * Pops the top of the stack this class manages and shows the fragment below, which
     * addAndShowFragment had hidden. With one fragment or none it does nothing.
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

    /**
     * Lets fragments fill the right drawer and set accents on its decoration.
     */
    fun getRightNavigationView(): Pair<NavigationView, NavigationViewItemDecoration> {
        return Pair(findViewById<NavigationView>(R.id.navigationViewRight), navigationViewRightItemDecoration)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        WLog.e("********** onPause()")
        super.onPause()
    }

    /**
     * Refreshes the display size in Global and the span counts of the top fragment and of the
     * queue when it is visible. It also runs setSlidingInit again, which resets the queue button
     * and binds the panel buttons.
     */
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
        if(fragments.lastOrNull() is BaseFragment) {
            (fragments.last() as BaseFragment).recalculateSpanCount()
        }
    }


    // screen diagonal in inches
    private fun getScreenSize(): Float {
        // Physical diagonal in inches from pixel counts and dpi on each axis. Example: 1080 x 1920
        // px at 440 dpi is about 2.45 x 4.36 in, a diagonal near 5.0, which is below
        // tabletMinSize.
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val x = dm.widthPixels / dm.xdpi
        val y = dm.heightPixels / dm.ydpi
        return Math.sqrt((x * x + y * y).toDouble()).toFloat()
    }

    /**
     * Short side over long side, so the result is the same in either orientation. Example: 1080 x
     * 1920 gives 0.5625, just under tabletMinAspectRatio, so with a 5.0 in diagonal that screen
     * counts as a phone.
     */
    private fun getScreenAspectRatio(): Float {
        val dm = DisplayMetrics()
        val wm = applicationContext.getSystemService(WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(dm)

        val x = dm.widthPixels / dm.xdpi
        val y = dm.heightPixels / dm.ydpi
        return minOf(x,y) / maxOf(x,y)
    }

    /**
     * A device counts as a tablet if its diagonal reaches tabletMinSize or its ratio is squarer
     * than tabletMinAspectRatio; every other device is locked to portrait. The result goes to
     * Global.isTablet and to the "istablet" preference.
     */
    private fun initializeDevOrientation() {
       val size = getScreenSize()
       val sizeIsTablet =  if(size >= tabletMinSize) true else false
       val aspectRatio = getScreenAspectRatio()
       val isTablet =  if(aspectRatio > tabletMinAspectRatio || sizeIsTablet) true else false

        Util.saveSharedPreferences_boolean(this@MainActivity, "istablet", isTablet)
        Global.isTablet = isTablet

        if( !isTablet )
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Stores the display size in Global by orientation: width is the shorter side in portrait and
     * the longer side in landscape, whatever the order Util reports.
     */
    private fun updateDevOrientation(config: Configuration) {
        val displayHeight = Util.getDisplayHeight(this)
        val displayWidth = Util.getDisplayWidth(this)
        val width = min(displayHeight, displayWidth)
        val height = max(displayHeight, displayWidth)

        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Global.orientation = Configuration.ORIENTATION_LANDSCAPE
            Global.displayWidth = height
            Global.displayHeight = width
        } else {
            Global.orientation = Configuration.ORIENTATION_PORTRAIT
            Global.displayWidth = width
            Global.displayHeight = height
        }
    }

    /**
     * main 설정 초기화
     */
    private fun init() {
        WLog.SetPriority(7)

        initializeDevOrientation()
        updateDevOrientation(resources.configuration)
        mNavHostFragment = getNavHostFragment()
        findViewById<NavigationView>(R.id.navigationView).itemIconTintList = null
        findViewById<NavigationView>(R.id.navigationViewRight).itemIconTintList = null
        navigationViewItemDecoration = NavigationViewItemDecoration(this
            , LinearLayoutManager(this).orientation
            , this.getColor(R.color.bgcolor_gray)
            , true
            , this.getColor(R.color.more_red)
            ,  arrayListOf()
            , true)
        navigationViewRightItemDecoration = NavigationViewItemDecoration(this
            , LinearLayoutManager(this).orientation
            , this.getColor(R.color.bgcolor_gray)
            , false
            , this.getColor(R.color.more_red))
        // 리스트 항목들 사이 간격 등 설정
        (findViewById<NavigationView>(R.id.navigationView).getChildAt(0) as androidx.recyclerview.widget.RecyclerView).addItemDecoration(navigationViewItemDecoration)
        (findViewById<NavigationView>(R.id.navigationViewRight).getChildAt(0) as androidx.recyclerview.widget.RecyclerView).addItemDecoration(navigationViewRightItemDecoration)

        findViewById<NavigationView>(R.id.navigationViewRight).setNavigationItemSelectedListener(navigationViewSelectedRight)

        /*드로어 열림/닫힘에 따라 왼쪽 상단 버튼 선택 상태 변경*/
        findViewById<DrawerLayout>(R.id.drawerLayout)
            .addDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                }

                // One listener serves both drawers, so the left button's selected state follows
                // the left drawer's visibility, not whichever drawer fired the callback.
                override fun onDrawerOpened(drawerView: View) {
                    // 드로어 오픈
                    if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(findViewById<NavigationView>(R.id.navigationView))) {
                        findViewById<LinearLayout>(R.id.drawerBtn).isSelected = true
                    }
                }

                override fun onDrawerClosed(drawerView: View) {
                    // 드로어 닫힘
                    if (!findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(findViewById<NavigationView>(R.id.navigationView))) {
                        findViewById<LinearLayout>(R.id.drawerBtn).isSelected = false
                    }
                }

                override fun onDrawerStateChanged(newState: Int) {
                }
            })
        setSlidingInit()
        // 왼쪽 상단 버튼 클릭 리스너
        findViewById<LinearLayout>(R.id.drawerBtn).setOnClickListener(btnClick)
        // 슬라이드 패널 오른쪽 하단 오픈 버튼
        findViewById<ImageButton>(R.id.drawerBtnNowPlay).setOnClickListener(btnClick)
    }

    /**
     * toplist 에서 왼쪽 맨 첫번째 버튼을 누르면 SubFragment 제거해버린다 그것을 제어
     */
    fun onTopListingMenuClicked(itemId: Int) {
        // Valid only when a SubFragment is on top. It pops every SubFragment down to the fragment
        // beneath, which must be a MusicDBFragment, and forwards the item id there. Any other
        // arrangement throws NotImplementedError, while an empty stack returns quietly.
        if (HttpRequestPostJson.isAnyInProgress()) return
        val currentFragment: Fragment? = getShowingFragment()
        if (currentFragment == null) {
            //fragment가 없는 경우
            return
        } else {
            if (currentFragment!!.javaClass.name != SubFragment::class.java.name) {
                throw NotImplementedError("An operation is not implemented: " + "from Unknown fragment ${currentFragment!!.javaClass.name} !!")
            }
            removeFragmentStackByClassName(SubFragment::class.java.name) // MusicDBFragment 를 제외하고 나머지(SubFragment)는 다 삭제해버림
            var currentFragment: Fragment? = getShowingFragment()
            if (currentFragment == null) {
                //fragment가 없는 경우
                return
            } else {
                if (currentFragment!!.javaClass.name != MusicDBFragment::class.java.name) {
                    throw NotImplementedError("An operation is not implemented: " + "this case should not happen")
                }
                (currentFragment as MusicDBFragment).onTopListingMenuClicked(
                    itemId
                )
            }
        }
    }

    /**
     * subfragment & musicdb fragment 만 제거된다.
     *
     */
    fun removeSubMusicDBFragment() {
        // Walks the stack from the top, removing SubFragment and MusicDBFragment entries until it
        // finds a fragment of another class, which it shows. If every entry matches, all of them
        // are removed.
        val fm = mNavHostFragment.childFragmentManager
        val fs = fm.fragments
        val transaction = fm.beginTransaction()
        for (i in fs.size - 1 downTo 0) {
            val f = fs[i]
            val name = f.javaClass.name
            if (name == SubFragment::class.java.name || name == MusicDBFragment::class.java.name) {
                transaction.remove(f)
            } else {
                transaction.show(f)
                break
            }
        }
        transaction.commitAllowingStateLoss()
    }

    /**
     * selector 모드인 fragment를 제거함
     *
     */
    fun removeSelector() {
        // Removes BaseFragments in selector mode from the top down and shows the first fragment
        // that is not one; an empty stack commits an empty transaction.
        val fm = mNavHostFragment.childFragmentManager
        val fs = fm.fragments
        val transaction = fm.beginTransaction()
        var i = fs.size - 1
        while (i >= 0) {
            val f = fs[i]
            if (f is BaseFragment && f.isSelectorMode()) {
                transaction.remove(f)
            } else {
                transaction.show(f)
                break
            }
            i--
        }
        transaction.commitAllowingStateLoss()
    }

    /**
     * Compares exact class names, so subclasses do not match. executePendingTransactions applies
     * the removal at once, which onTopListingMenuClicked relies on when it reads the new top right
     * after this call.
     */
    private fun removeFragmentStackByClassName(targetFragmentName: String) {
        val fragmentList = mNavHostFragment.childFragmentManager.fragments
        val ft = mNavHostFragment.childFragmentManager.beginTransaction()
        for (i in fragmentList.size - 1 downTo 0) {
            if (fragmentList[i].javaClass.name == targetFragmentName) {
                ft.remove(fragmentList[i])
            } else {
                ft.show(fragmentList[i])
                break
            }
        }
        ft.commitAllowingStateLoss()
        mNavHostFragment.childFragmentManager.executePendingTransactions()
    }

    private fun getFirstFragment(): Fragment? {
        var fragment: Fragment? = null
        if (mNavHostFragment.isAdded) {
            val fragmentList = mNavHostFragment.childFragmentManager.fragments
            fragment = if (fragmentList.size > 0) {
                fragmentList[0]
            } else {
                null
            }
        }
        return fragment
    }

    /**
     * FragmentStack Size 반환(순서)
     */
    fun getFragmentSize(): Int {
        return mNavHostFragment.childFragmentManager.fragments.size
    }

    /**
     * replace removes every fragment in the navHost container before adding this one, so the stack
     * this class manages ends up with a single entry.
     */
    fun replaceFragment(fragment: Fragment) {
        mNavHostFragment.childFragmentManager.beginTransaction().replace(R.id.navHost, fragment).commitAllowingStateLoss()
    }

    fun resetToMusicDBFragment() {
        val newFragment = MusicDBFragment.newInstance(this, Bundle())
        replaceFragment(newFragment)
    }

    /**
     * Keeps only the top fragment. The stack must not be empty, because the last element is
     * indexed directly.
     */
    fun removeAllExceptLastFragment() {
        val fragmentsList = mNavHostFragment.childFragmentManager.fragments
        val trans = mNavHostFragment.childFragmentManager.beginTransaction()
        for (i in 0 until fragmentsList.size - 1) {
            trans.remove(fragmentsList[i])
        }
        trans.show(fragmentsList[fragmentsList.size - 1])
        trans.commitAllowingStateLoss()
    }

    /**
     * Pushes a fragment onto the stack. Every current fragment is hidden rather than removed, so
     * the removal helpers can show it again, and the new one slides in from the right.
     */
    fun addAndShowFragment(fragment: Fragment) {
        WLog.e("fragment.javaClass.name : ${fragment.javaClass.name}")
        val trans = mNavHostFragment.childFragmentManager.beginTransaction()
        val fragmentsList = mNavHostFragment.childFragmentManager.fragments
        for (i in 0..fragmentsList.size - 1) {
            trans.hide(fragmentsList[i])
        }
        trans.setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left, R.anim.anim_slide_in_left, R.anim.anim_slide_out_right)
        trans.add(R.id.navHost, fragment).commitAllowingStateLoss()
    }

    /**
     * Closes the right drawer when it is visible; otherwise a BaseFragment fills it before it
     * opens. The overload below does the same with a fill function the caller supplies.
     */
    fun toggleTopContextMenu(fragment: Fragment) {
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(findViewById<NavigationView>(R.id.navigationViewRight))) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<NavigationView>(R.id.navigationViewRight))
        } else {
            if (fragment is BaseFragment)
                fragment.prepareTopContextMenuForShowing()
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(findViewById<NavigationView>(R.id.navigationViewRight))
        }
    }

    fun toggleTopContextMenu(prepareMenuFn: () -> Unit) {
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(findViewById<NavigationView>(R.id.navigationViewRight))) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<NavigationView>(R.id.navigationViewRight))
        } else {
            prepareMenuFn()
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(findViewById<NavigationView>(R.id.navigationViewRight))
        }
    }

    /**
     * Creates the list the first time a name is used; a lambda already present for that name is
     * not added again.
     */
    fun registerBgEventListener(eventName: String, listener: (JSONObject) -> Unit) {
        if (bgEventListenerMap.containsKey(eventName)) {
            bgEventListenerMap[eventName]!!.let {
                if (!it.contains(listener))
                    it.add(listener)
            }
        } else
            bgEventListenerMap[eventName] = arrayListOf(listener)
    }

    /**
     * Unknown names are ignored, and a list that becomes empty stays in the map.
     */
    fun unregisterBgEventListener(eventName: String, listener: (JSONObject) -> Unit) {
        if (bgEventListenerMap.containsKey(eventName)) {
            bgEventListenerMap[eventName]!!.remove(listener)
        }
    }

    /**
     * Opens the long-lived event connection on a new thread, sending an Observe command to the
     * saved ip and port. The port preference must parse as an integer. Events then arrive at
     * bgEventHandler.
     */
    private fun startCocktailService() {
        val cmdObj = JSONObject()
        cmdObj.put("Cmd0", "Observe")

        Thread {
            BgEventReceiver.connect(
                ipAddr = Util.loadSharedPreferences(applicationContext, "ip")!!,
                port = Util.loadSharedPreferences(applicationContext, "port")!!.toInt(),
                jsonCmd = cmdObj,
                eventHandler = bgEventHandler
            )
        }.start()
    }

    private fun startDiscoveryService() {
        // BIND_AUTO_CREATE creates the service if it is not running, and BIND_ADJUST_WITH_ACTIVITY
        // ties its importance to this activity. onServiceConnected then starts SSDP listening.
        bindService(Intent(applicationContext, DiscoveryService::class.java), discoveryServiceConn, Context.BIND_AUTO_CREATE or Context.BIND_ADJUST_WITH_ACTIVITY)
    }

    private fun stopDiscoveryService() {
        unbindService(discoveryServiceConn)
    }

    /**
     * Confirms the connection with Etc/AppInfo. On success it dismisses the device list, records
     * the FmRadio, Input and GroupPlay features and resets the playback UI until the next event.
     * It then refreshes the bottom fragment or, if the stack is empty, rebuilds the screen saved
     * under "controlview". Any reply, success or not, starts the event connection; a transport
     * error instead clears "urlcheck" and reopens the device list.
     */
    private fun setHttpRequestMain() {
        val httpRequestMain = JSONObject()
        httpRequestMain.put("Cmd0", "Etc")
        httpRequestMain.put("Cmd1", "AppInfo")

        val url = Util.loadSharedPreferences(applicationContext, "url")!!
        WLog.e("setHttpRequestMain url : $url")
        WLog.e("setHttpRequestMain : $httpRequestMain")

        HttpRequestPostJson(Util.loadSharedPreferences(applicationContext, "url")!!, 0, httpRequestMain, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optString("success") == "true") {
                    deviceListDialog?.let {
                        if (it.isShowing) it.dismiss()
                    }

                    Global.setFeatureEnabled("FmRadio", parsingJsonObj.optBoolean("FmRadio", false))
                    Global.setFeatureEnabled("Input", parsingJsonObj.optBoolean("Input", false))
                    Global.setFeatureEnabled("GroupPlay", parsingJsonObj.optBoolean("GroupPlay", false))

                    isPlayingOrPaused = false
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).isEnabled = false
                    findViewById<TextView>(R.id.bottomMusicBarTitle).text = ""
                    findViewById<TextView>(R.id.bottomMusicBarSubTitle).text = ""
                    (getFirstFragment())?.let {
                        // An FM/DAB or Input fragment stays as it is, without a reload, while its
                        // feature is enabled. Other BaseFragments reload, and anything else is
                        // replaced by the music database view.
                        when (it) {
                            is FmDabRadioFragment -> if (!Global.isFeatureEnabled("FmRadio")) resetToMusicDBFragment()
                            is InputFragment -> if (!Global.isFeatureEnabled("Input")) resetToMusicDBFragment()
                            is BaseFragment -> it.reload()
                            else -> resetToMusicDBFragment()
                        }
                    } ?: run {
                        // A missing, unknown or unreadable saved name falls back to MusicDB.
                        val controlview: MainMenuListing = try {
                            Util.loadSharedPreferences(applicationContext, "controlview")?.let {
                                try {
                                    MainMenuListing.valueOf(it)
                                } catch (e: Exception) {
                                    MainMenuListing.MusicDB
                                }
                            } ?: MainMenuListing.MusicDB
                        } catch (e: Exception) {
                            MainMenuListing.MusicDB
                        }
                        when (controlview) {
                            MainMenuListing.MusicDB -> resetToMusicDBFragment()
                            MainMenuListing.Playlist -> replaceFragment(PlayListFragment.newInstance(this@MainActivity, Bundle()))
                            // AudioCd is restored only if the device has reported the field at
                            // all, and DAB depends on the FmRadio feature flag.
                            MainMenuListing.AudioCd -> if (Global.devAudioCd != null) replaceFragment(
                                AudioCdFragment.newInstance(
                                    this@MainActivity, Bundle()
                                )
                            ) else resetToMusicDBFragment()
                            MainMenuListing.Browser -> replaceFragment(BrowserFragment.newInstance(this@MainActivity, Bundle()))
                            MainMenuListing.Input -> replaceFragment(InputFragment.newInstance(this@MainActivity))
                            MainMenuListing.FmRadio -> if (Global.isFeatureEnabled("FmRadio")) replaceFragment(FmDabRadioFragment.newInstance(this@MainActivity, false)) else resetToMusicDBFragment()
                            MainMenuListing.DAB -> if (Global.isFeatureEnabled("FmRadio")) replaceFragment(FmDabRadioFragment.newInstance(this@MainActivity, true)) else resetToMusicDBFragment()
                            MainMenuListing.InternetService -> {
                                var preferType = -1
                                var preferName: String? = "unknown"
                                // stays true unless a valid last internet service was stored
                                var isWrongPrefer = true
                                try {
                                    preferType = Util.loadSharedPreferencesInt(applicationContext, "last_iservice_type")
                                    preferName = Util.loadSharedPreferences(applicationContext, "last_iservice_name")
                                    // A stored service is accepted only with a type from 1 to 8
                                    // and a non-blank name. Type 1 pushes its own fragment, and
                                    // other types authenticate through IServiceFragment.doAuth.
                                    // Example: type 9 or a blank name falls back to MusicDB.
                                    isWrongPrefer = !(1 <= preferType && preferType <= 8 && !preferName.isNullOrBlank())

                                    if (!isWrongPrefer) {
                                        if (preferType == 1)
                                            addAndShowFragment(IServiceQobuzFragment.newInstance(this@MainActivity))
                                        else
                                            IServiceFragment.doAuth(this@MainActivity, preferType, preferName!!)
                                    }
                                } catch (e: Exception) {
                                    WLog.e("wrong iservice type $preferType, name $preferName")
                                }
                                if (isWrongPrefer)
                                    resetToMusicDBFragment()
                            }
                            else -> resetToMusicDBFragment()
                        }
                    }
                } else
                    Util.toast(applicationContext, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)

                startCocktailService()
            }

            override fun httpRequestError() {
                Thread {
                    BgEventReceiver.disconnect()
                }.start()
                Util.saveSharedPreferences_string(applicationContext, "urlcheck", "false")
                autoConnect = true
                openDeviceListDialog()
            }
        })
    }

    private var fullScreenCoverArt: Boolean = false // 하단에 커버아트 전체 화면으로 보여주기. 켜져 있으면 하단 버튼들이 보이지 않음.

    /**
     * Sends Play/Play with the given action: Play, Pause, Stop, Next or Prev. The UI waits for the
     * device's NowPlaying event rather than changing itself, and only failures are shown.
     */
    private fun setHttpRequestPlayState(state: String){

        val obj = JSONObject()
        obj.put("Cmd0", "Play")
        obj.put("Cmd1", "Play")
        obj.put("Play", state)

        HttpRequestPostJson(
            Util.loadSharedPreferences(applicationContext, "url")!!,
            0,
            obj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {

                override fun httpRequestComplete(parsingJsonObj: JSONObject) {

                    if (parsingJsonObj.optString("success") == "true"){

                    } else { // 서버 응답 메시지를 그대로 표시한다.
                        Util.toast(applicationContext, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
                    }
                }

                override fun httpRequestError() {

                    Util.toast(applicationContext, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                }
            }
        )
    }

    /**
     * Same request shape, with Cmd1 set to Record and no action field; a success reply changes
     * nothing here.
     */
    private fun setHttpRequestRecord(){

        val obj = JSONObject()
        obj.put("Cmd0", "Play")
        obj.put("Cmd1", "Record")

        HttpRequestPostJson(
            Util.loadSharedPreferences(applicationContext, "url")!!,
            0,
            obj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {

                override fun httpRequestComplete(parsingJsonObj: JSONObject) {

                    if (parsingJsonObj.optBoolean("success")){

                    } else { // 서버 응답 메시지를 그대로 표시한다.
                        Util.toast(applicationContext, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
                    }
                }

                override fun httpRequestError() {

                    Util.toast(applicationContext, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                }
            }
        )
    }

    /**
     * On every call it clears the queue button's selection, sets whether the panel is enabled from
     * isPlayingOrPaused and rebinds the buttons. The panel and layout listeners are added only on
     * the first call.
     */
    private fun setSlidingInit(){
        findViewById<ImageButton>(R.id.slidingPlaylistBtn).isSelected = false
        if (!slidingListenersAdded) {
        slidingListenersAdded = true
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).addPanelSlideListener(object: SlidingUpPanelLayout.PanelSlideListener{
            override fun onPanelSlide(panel: View, slideOffset: Float){

                // Fades the mini bar out as the panel opens. Example: an offset of 0.25 gives
                // alpha 0.75, and an offset at or beyond plus or minus 1 gives 0.
                if (slideOffset <= -1.0f || slideOffset >= 1.0f) {
                    findViewById<LinearLayout>(R.id.bottomMusicBarContainer).alpha = 0.0f
                } else if (slideOffset == 0.0f) {
                    findViewById<LinearLayout>(R.id.bottomMusicBarContainer).alpha = 1.0f
                } else //slideOffset은 -0.001 같은게 뜨는 경우가 있고, -0이 전달될때도 있기에 Math.abs로 처리 하지 않으면 뷰가 안보이는 경우가 있음
                    findViewById<LinearLayout>(R.id.bottomMusicBarContainer).alpha = 1.0f - Math.abs(slideOffset)
            }

            // Expanded hides the mini bar, refreshes the cover art mode and turns off touch
            // dragging of the panel. Collapsed brings back the now playing view, hides the queue,
            // turns touch back on and keeps the panel enabled only while playing or paused.
            override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState, newState: SlidingUpPanelLayout.PanelState){

                WLog.e("onPanelStateChanged newState : $newState")
                if (newState === SlidingUpPanelLayout.PanelState.DRAGGING) {
                    findViewById<LinearLayout>(R.id.bottomMusicBarContainer).visibility = View.VISIBLE
                } else if (newState === SlidingUpPanelLayout.PanelState.EXPANDED) {
                    findViewById<LinearLayout>(R.id.bottomMusicBarContainer).visibility = View.GONE
                    findViewById<NowPlayView>(R.id.includeNowplay).updateCoverArtMode()
                    slidingLayoutIsTouchEnabled(false)

                } else if (newState === SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    findViewById<NowPlayView>(R.id.includeNowplay).alpha = 1.0f
                    findViewById<NowPlayView>(R.id.includeNowplay).visibility = View.VISIBLE
                    findViewById<PlayQueueView>(R.id.includePlayList).visibility = View.GONE
                    findViewById<ImageButton>(R.id.slidingPlaylistBtn).isSelected = false
                    slidingLayoutIsTouchEnabled(true)
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).isEnabled = isPlayingOrPaused

                    findViewById<LinearLayout>(R.id.bottomMusicBarContainer).visibility = View.VISIBLE
                }
            }
        })

        // Calls NowPlayView.handleGlobalLayout after every layout pass of the panel; this listener
        // is never removed.
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                findViewById<NowPlayView>(R.id.includeNowplay).handleGlobalLayout()
            }
        })
        }

        //슬라이딩패널 초기에는 disable 상태로 두기
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).isEnabled = isPlayingOrPaused

        findViewById<ImageButton>(R.id.bottomPlayBtn).setOnClickListener(btnClick)
        findViewById<ImageButton>(R.id.slidingBottomPlayBtn).setOnClickListener(btnClick)
        findViewById<ImageButton>(R.id.slidingPlaylistBtn).setOnClickListener(btnClick)

        findViewById<NowPlayView>(R.id.includeNowplay).setSlidingInit()
    }

    // slidingLayout 터치 이벤트 on/off
    fun slidingLayoutIsTouchEnabled(bool: Boolean){
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).setTouchEnabled(bool)
    }

    // 서브뷰(MusicPlayView) 하단 리스트 버튼 눌러서 showSlidingPlaylist가 transparent => actual 전환애니메이션
    // 서브뷰(MusicPlayView) 하단 리스트 버튼 눌러서 !showSlidingPlaylist가 actual => transparent 전환애니메이션
    private fun slidingPlaylistAnimator(showSlidingPlaylist: Boolean){
        // Cross-fades the queue and the now playing view over 200 ms. The incoming view is made
        // visible at alpha 0 before the start. The outgoing one is hidden and set back to alpha 1
        // when the animation ends, so its next fade starts from a known state.
        // SlidingPlaylistAnimatorListener also listens to the same animation.
        val playListAlpha = if(showSlidingPlaylist) ObjectAnimator.ofFloat(findViewById<PlayQueueView>(R.id.includePlayList), "alpha", 0f, 1f)
        else ObjectAnimator.ofFloat(findViewById<PlayQueueView>(R.id.includePlayList), "alpha", 1f, 0f)
        val nowPlayAlpha = if(showSlidingPlaylist) ObjectAnimator.ofFloat(findViewById<NowPlayView>(R.id.includeNowplay), "alpha", 1f, 0f)
        else ObjectAnimator.ofFloat(findViewById<NowPlayView>(R.id.includeNowplay), "alpha", 0f, 1f)
        val currDuration: Long = 200
        nowPlayAlpha.duration = (currDuration)
        WLog.e("slidingPlaylistAnimator showSlidingPlaylist=$showSlidingPlaylist")
        if(showSlidingPlaylist){
            findViewById<PlayQueueView>(R.id.includePlayList).alpha = 0f
            findViewById<PlayQueueView>(R.id.includePlayList).visibility = View.VISIBLE
        }
        else {
            findViewById<NowPlayView>(R.id.includeNowplay).alpha = 0f
            findViewById<NowPlayView>(R.id.includeNowplay).visibility = View.VISIBLE
            findViewById<NowPlayView>(R.id.includeNowplay).updateCoverArtMode()
        }
        playListAlpha.duration = (currDuration)
        playListAlpha.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator){
            }
            override fun onAnimationEnd(animation: Animator){
                //on animation이 먼저 실행되어야 display visibility 가 제대로 적용됨.
                if(showSlidingPlaylist){
                    findViewById<NowPlayView>(R.id.includeNowplay).alpha = 1f
                    findViewById<NowPlayView>(R.id.includeNowplay).visibility = View.GONE
                }
                else {
                    findViewById<PlayQueueView>(R.id.includePlayList).alpha = 1f
                    findViewById<PlayQueueView>(R.id.includePlayList).visibility = View.GONE
                }
            }
            override fun onAnimationCancel(animation: Animator){
            }
            override fun onAnimationRepeat(animation: Animator){
            }
        })
        playListAlpha.addListener(SlidingPlaylistAnimatorListener(showSlidingPlaylist, this))
        playListAlpha.start()
        nowPlayAlpha.start()
    }

    private fun getNavHostFragment(): NavHostFragment{
        // The layout must contain a NavHostFragment with id navHost, or the !! throws.
        return (supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment?)!!
    }

    /**
     * Searches Global.devSetup in order for an entry whose ID equals menuID; a null devSetup
     * returns false.
     */
    private fun showMenuIsSetupHasID(menuID: String): Boolean {
        Global.devSetup?.let { jsonArray ->
            for (i in 0 until jsonArray.length()) {
                val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                if (jsonObject.optString("ID") == menuID) {
                    return true
                }
            }
        }
        return false
    }

    private fun toggleMenu(menu: NavigationMenuKind) {
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(findViewById<NavigationView>(R.id.navigationView))) {
            hideMenu()
        } else {
            showMenu(menu)
        }
    }

    @ExperimentalUnsignedTypes
    fun toggleSlidingPlaylist(forceClose: Boolean = false) {
        findViewById<ImageButton>(R.id.slidingPlaylistBtn).isEnabled = false
        if (findViewById<ImageButton>(R.id.slidingPlaylistBtn).isSelected || forceClose) {
            slidingPlaylistAnimator(false)
            slidingLayoutIsTouchEnabled(true)
        } else {
            slidingPlaylistAnimator(true)
            slidingLayoutIsTouchEnabled(false)
        }
        Handler().postDelayed({
            // timer used to prevent double click issues
            findViewById<ImageButton>(R.id.slidingPlaylistBtn).isEnabled = true
        }, 200)
    }

    fun closeNowPlay() {
        findViewById<LinearLayout>(R.id.bottomMusicBarContainer).visibility = View.VISIBLE
        findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
            .panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
    }

    // [Service connection]
    inner class DiscoveryServiceConnection : ServiceConnection {
        /**
         * Extra ServiceConnections that receive every connect and disconnect, so other holders of
         * this binding learn when the service is available.
         */
        private val nestedCallback = ArrayList<ServiceConnection>()
        var discoveryService: DiscoveryService? = null
            private set

        fun addCallback(callback: ServiceConnection) {
            nestedCallback.add(callback)
        }

        fun removeCallback(callback: ServiceConnection) {
            nestedCallback.remove(callback)
        }

        /**
         * Stores the service, tells the nested callbacks, subscribes this activity's listener and
         * starts the SSDP listener. It sends queries only when auto-connect is on. A null binder
         * is ignored.
         */
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            if (service != null) {
                val binder = service as DiscoveryService.MyBinder
                discoveryService = binder.getService()

                nestedCallback.forEach {
                    it.onServiceConnected(name, service)
                }

                discoveryService?.addEventListener(discoveryEventListener)

                discoveryService?.startSsdpListener()
                //try to connect
                if (autoConnect) {
                    discoveryService?.sendSsdpQueries()
                }
            }
        }

        /**
         * Clears the reference, so getDiscoveryService returns null until the next connect.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            discoveryService?.removeEventListener(discoveryEventListener)
            discoveryService = null

            nestedCallback.forEach {
                it.onServiceDisconnected(name)
            }
        }
    }

    /**
     * Runs when the disc state flips. With a disc and the CD view on top, it closes the menu and
     * reloads the view in place. Without a disc, it empties the view. In every case except that
     * reload, the main menu is reopened so the CD item shows the new title.
     */
    private fun setupAudioCd() {
        val fragment = getShowingFragment() ?: return
        if (fragment is AudioCdFragment) {
            if (Global.devAudioCd == true) {
                hideMenu()
                fragment.reload()
                return
            }
            else {
                fragment.clearContent()
            }
        }

        showMenu(NavigationMenuKind.main)
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)

        // The override applies only to this activity's resources, and copying the base
        // configuration keeps its other fields. Example: a system scale of 1.3 becomes 1.1, while
        // 0.85 stays 0.85. An orientation of 0 is Configuration.ORIENTATION_UNDEFINED.
        val configuration = Configuration(newBase?.resources?.configuration)

        // Get original font scale
        val originalFontScale = configuration.fontScale

        // Calculate new font scale (capped at 1.1)
        val maxFontScale = 1.1f
        val newFontScale = minOf(maxFontScale, originalFontScale)

        // Set new font scale
        configuration.fontScale = newFontScale
        configuration.orientation = 0

        // Apply updated configuration
        applyOverrideConfiguration(configuration)
    }

    // Shows "Desc" if present, otherwise "msg" unless it is just "OK"
    fun toastMsgDesc(parsingJsonObj: JSONObject) {
        val desc = parsingJsonObj.optString("Desc")
        val msg = parsingJsonObj.optString("msg")
        // The "OK" check ignores case, so "ok" is not shown either.
        if (!desc.isNullOrBlank()) {
            Util.toast(this, desc, Toast.LENGTH_LONG)
        } else if (!msg.isNullOrBlank()) {
            if (msg.uppercase() != "OK") {
                Util.toast(this, msg, Toast.LENGTH_LONG)
            }
        }
    }

    // [WOL]
    fun loadWolDevices(): ArrayList<Triple<String, String, Boolean>> {
        // Reads the "wol" preference, a JSON object whose "Devices" array holds MacAddr, CaName
        // and App for each entry, into (mac, name, app) triples. Any parse error returns an empty
        // list rather than a partial one.
        val list = ArrayList<Triple<String, String, Boolean>>()
        try {
            val jsonStr = Util.loadSharedPreferences(this, "wol")
            if (jsonStr != null) {
                val devices = JSONObject(jsonStr).optJSONArray("Devices")
                if (devices != null) {
                    for (i in 0 until devices.length()) {
                        val device = devices.optJSONObject(i)
                        val macAddr = device.optString("MacAddr")
                        val caName = device.optString("CaName")
                        val app = device.optBoolean("App", false)
                        // Skip entries that have neither a full MAC address nor a name
                        if (macAddr.length == 17 || !caName.isBlank()) {
                            list.add(Triple(macAddr, caName, app))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            list.clear()
        }
        return list
    }

    /**
     * Writes the same shape that loadWolDevices reads and replaces the whole stored list.
     */
    fun saveWolDevices(wolDeviceList: ArrayList<Triple<String, String, Boolean>>) {
        val jsonObj = JSONObject()
        val devices = JSONArray()
        for (i in 0 until wolDeviceList.size) {
            val device = wolDeviceList[i]
            val deviceObj = JSONObject()
            deviceObj.put("MacAddr", device.first)
            deviceObj.put("CaName", device.second)
            deviceObj.put("App", device.third)
            devices.put(deviceObj)
        }
        jsonObj.put("Devices", devices)
        Util.saveSharedPreferences_string(this, "wol", jsonObj.toString())
    }

    /**
     * MACs are matched without regard to case. A match keeps the stored MAC spelling and replaces
     * the name and app flag; otherwise the entry is appended. It changes the given list only, so
     * callers save it afterwards.
     */
    fun wolDevicesAdd(wolDeviceList: ArrayList<Triple<String, String, Boolean>>, macAddr: String, caName: String, app: Boolean) {
        for (i in 0 until wolDeviceList.size) {
            val device = wolDeviceList[i]
            if (device.first.uppercase() == macAddr.uppercase()) {
                wolDeviceList[i] = Triple(device.first, caName, app)
                return
            }
        }
        wolDeviceList.add(Triple(macAddr, caName, app))
    }

    /**
     * Removes only the first MAC match, ignoring case; with no match the list is unchanged.
     */
    fun wolDevicesRemove(wolDeviceList: ArrayList<Triple<String, String, Boolean>>, macAddr: String) {
        for (i in 0 until wolDeviceList.size) {
            val device = wolDeviceList[i]
            if (device.first.uppercase() == macAddr.uppercase()) {
                wolDeviceList.removeAt(i)
                return
            }
        }
    }

    /**
     * Receives each new play state on the UI thread.
     */
    interface PlayStateObserver {
        fun onStateChange(newState: String)
    }

    /**
     * Holds the last play state, starting at "Stop", and notifies observers when it changes.
     */
    inner class PlayStateManager {
        private var currentState = "Stop"
        private val observers = ArrayList<PlayStateObserver>()

        fun getPlayState(): String {
            return currentState
        }

        /**
         * A repeated value is ignored. Observers are copied under the lock and called later on the
         * UI thread, so adding or removing an observer during a round neither throws nor changes
         * that round. Each observer receives currentState as it stands when the posted block runs.
         */
        fun setPlayState(newState: String) {
            if (currentState == newState) {
                return
            }

            currentState = newState

            val listenersCopy: List<PlayStateObserver>
            synchronized(observers) {
                listenersCopy = ArrayList(observers)
            }

            runOnUiThread {
                for (observer in listenersCopy) {
                    observer.onStateChange(currentState)
                }
            }
        }

        fun addObserver(observer: PlayStateObserver) {
            synchronized(observers) {
                observers.add(observer)
            }
        }

        fun removeObserver(observer: PlayStateObserver) {
            synchronized(observers) {
                observers.remove(observer)
            }
        }
    }

}
