/*
 * Handles JSON events pushed by a background receiver and device-discovery callbacks, and keeps
 * the bottom music bar and play-state adapters in step with them. BgEventReceiver calls onRead,
 * which reads EventName, posts every listener registered for that name in bgEventListenerMap to
 * the UI thread, and then runs its own handling for the known event names. Work that touches views
 * or fragments is posted with runOnUiThread or the main executor, while some steps, such as saving
 * play info or updating favorites, run on the calling thread. isPlayingOrPaused and
 * currentCoverArt hold bar state between PlayInfoEvents, and PlayStateManager hands each new
 * PlayState to the two middle-menu adapters.
 */
package com.zalvavio.musicxand

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.UiThread
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.DeviceListDialog
import com.zalvavio.musicxand.fragment.BaseFragment
import com.zalvavio.musicxand.fragment.BrowserFragment
import com.zalvavio.musicxand.fragment.FmDabRadioFragment
import com.zalvavio.musicxand.fragment.IServiceFragment
import com.zalvavio.musicxand.fragment.IServiceQobuzFragment
import com.zalvavio.musicxand.fragment.InputFragment
import com.zalvavio.musicxand.fragment.MiniDlnaFragment
import com.zalvavio.musicxand.fragment.MusicDBFragment
import com.zalvavio.musicxand.fragment.PlayListFragment
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import org.json.JSONObject

class MainActivity : FragmentActivity() {
    companion object

    private var autoConnect = true
    private var isPlayingOrPaused = false
    private var deviceListDialog: DeviceListDialog? = null
    private lateinit var mNavHostFragment: NavHostFragment

    //BgEventReceiver
    private val bgEventListenerMap = HashMap<String, ArrayList<(JSONObject) -> Unit>>()
    private val discoveryServiceConn = DiscoveryServiceConnection()
    /**
     * onRead may be called off the main thread, so each branch below that touches views, adapters
     * or fragments posts its work to the UI thread.
     */
    val bgEventHandler: BgEventReceiver.EventHandler = object : BgEventReceiver.EventHandler {
        override fun onConnect() {
            WLog.e("bgEventReceiver onConnect ")
        }

        override fun onDisconnect() {
            WLog.e("bgEventReceiver onDisconnect ")
        }

        override fun onRead(msg: JSONObject) {
            val eventName = msg.optString("EventName")
            // optString returns "" for a missing key, so a message without EventName ends here and
            // reaches neither the listeners nor the switch.
            if (eventName.isNullOrEmpty()) {
                WLog.e("bgEventReceiver unknown event name : %s", msg)
                return
            }
            if (bgEventListenerMap.containsKey(eventName)) {
                // Each listener is posted as its own UI task. The built-in handling below starts
                // right away on the calling thread, so the listeners may run before or after it.
                for (l in bgEventListenerMap[eventName]!!)
                    runOnUiThread {
                        l.invoke(msg)
                    }
            }

            // Names not listed here reach the else branch and are logged as unknown, even when a
            // listener in bgEventListenerMap has already handled them.
            when (eventName) {
                MusicXDefs.PlayStateEvent -> {
                    val playState = msg.optString("PlayState") ?: ""
                    val playSource = msg.optString("PlaySource") ?: ""
                    // The PlayState is built on the calling thread and only the adapter update is
                    // posted to the UI thread.
                    val ps = PlayState(playState, playSource)
                    runOnUiThread {
                        playStateManager.setPlayState(ps)
                    }
                }
                MusicXDefs.PlayInfoEvent -> {
                    try {
                        // Play info is saved before any UI work is posted, so an exception from
                        // saving skips the bar update and is caught by the outer catch.
                        Util.savePlayInfo(applicationContext, msg)
                        runOnUiThread{
                            // A blank or missing Title means nothing is playing and takes the else
                            // branch, which hides the bar. For Title "Song" and Artist "Band" the
                            // bar shows "Song - Band". With no Artist it shows "Song - ".
                            if (!msg.optString("Title").isNullOrBlank()) {
                                val text = msg.optString("Title") + " - " + msg.optString("Artist")
                                findViewById<TextView>(R.id.bottomMusicBarTitle).text = text
                                // A TextView scrolls its marquee only while it is selected.
                                findViewById<TextView>(R.id.bottomMusicBarTitle).isSelected = true
                                try {
                                    // A missing MetaData object makes !! throw, and the catch
                                    // below then loads an empty URI into the cover view.
                                    val metaData = msg.optJSONObject("MetaData")!!
                                    val coverArt = metaData.optString("AlbumURI") ?: ""
                                    // The cover is reloaded only when the AlbumURI differs from
                                    // currentCoverArt.
                                    if (coverArt != currentCoverArt)
                                        Util.loadCoverArt(applicationContext, coverArt, findViewById(R.id.bottomMusicBarCoverArt), object : Util.BitmapSetter {
                                            override fun setBitmap() {
                                            }
                                        })
                                } catch (e: Exception) {
                                    Util.loadCoverArt(applicationContext, "", findViewById(R.id.bottomMusicBarCoverArt), object : Util.BitmapSetter {
                                        override fun setBitmap() {
                                        }
                                    })
                                }
                                // The middle menu adapter is rebuilt on every PlayInfoEvent that
                                // has a title, whether or not the panel is already showing.
                                makeSlidingUpPanelMiddleMenuDataAdapter()
                                // Only the first titled PlayInfoEvent since the bar was last hidden
                                // enables and collapses the panel. setHttpRequestMain also clears
                                // this flag on every successful reconnect, so the next title shows
                                // the panel again.
                                if (!isPlayingOrPaused) {
                                    isPlayingOrPaused = true
                                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).isEnabled = true
                                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                                }
                            }
                            else {
                                // The panel is hidden before it is disabled. Resetting the flag
                                // lets the next titled event show the panel again.
                                findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState = SlidingUpPanelLayout.PanelState.HIDDEN
                                findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).isEnabled = false
                                isPlayingOrPaused = false
                                findViewById<TextView>(R.id.bottomMusicBarTitle).text = ""
                                findViewById<TextView>(R.id.bottomMusicBarSubTitle).text = ""
                                // Loading an empty URI clears the cover art view.
                                Util.loadCoverArt(applicationContext, "", findViewById(R.id.bottomMusicBarCoverArt), object : Util.BitmapSetter {
                                    override fun setBitmap() {
                                    }
                                })
                            }
                        }
                    } catch (e: Exception) {
                        WLog.e("Error PlayInfoEvent %s", msg)
                    }
                }
                MusicXDefs.FavoritesChangedEvent -> {
                    Util.toast("Favorites Changed")
                    // The reload is requested as an intent command.
                    Util.doIntentSenderCmd("reloadFirstFragment", Bundle())
                }
                MusicXDefs.RefreshIServiceCommand -> {
                    // A missing IServiceType gives -1, which matches only a fragment whose
                    // iserviceType is also -1.
                    val iserviceType = msg.optInt("IServiceType", -1)
                    val result = msg.optBoolean("Result", false)
                    WLog.e("refreshIServiceCommand")
                    // Auth runs only when Result is true and the first fragment serves the same
                    // service type. Both fragment kinds go through IServiceFragment.doAuth.
                    ContextCompat.getMainExecutor(this@MainActivity).execute {
                        if (result) {
                            getFirstFragment()?.let {
                                if (it is IServiceFragment) {
                                    if (iserviceType == it.iserviceType)
                                        IServiceFragment.doAuth(
                                            this@MainActivity,
                                            it.iserviceType,
                                            it.iserviceName
                                        )
                                } else if (it is IServiceQobuzFragment) {
                                    if (iserviceType == it.iserviceType)
                                        IServiceFragment.doAuth(
                                            this@MainActivity,
                                            it.iserviceType,
                                            it.iserviceName
                                        )
                                }
                            }
                        }
                    }
                }
                MusicXDefs.IServiceResponseEvent -> {
                    // The fragment type is checked on the calling thread. Only the navigation task
                    // is started on the main executor, with ResponsePath as its path.
                    getFirstFragment()?.let {
                        if (it is BaseFragment) {
                            ContextCompat.getMainExecutor(this@MainActivity).execute {
                                INavigatePathTask(msg.optString("ResponsePath")).execute(
                                    "", msg
                                )
                            }
                        }
                    }
                }
                MusicXDefs.HttpRequestEvent -> {
                    getFirstFragment()?.let {
                        // The fragment receives the whole event message as its JSON string.
                        if (it is MiniDlnaFragment) {
                            runOnUiThread {
                                it.successRequest(msg.toString())
                            }
                        }
                    }
                }
                MusicXDefs.UpdateFavoritesEvent -> {
                    // ListOnly true toggles one favorite entry. Any other value refreshes all
                    // favorites.
                    if (msg.optBoolean("ListOnly", false)) {
                        val deviceIP = msg.optString("DeviceIP", "")
                        val isFavorite = msg.optBoolean("FavoriteOn", false)
                        val favoriteIndex: Int
                        val favoriteGroup: Int

                        try{
                            // optInt falls back to -1 for a missing or non-numeric value. For
                            // example, a missing FavoriteIndex gives the index string "-1".
                            favoriteGroup = msg.optInt("FavoriteGroup", -1)
                            favoriteIndex = msg.optInt("FavoriteIndex", -1)
                        }
                        catch (e : Exception){
                            WLog.e("playlist favorite index trans error")
                            return
                        }
                            val index = Integer.toString(favoriteIndex)
                            // Group 0 selects the first favorite list. Any other value, -1
                            // included, selects the second.
                            val favoriteListName =
                                if (favoriteGroup.toInt() == 0) MusicXDefs.PlayListFavoriteGroups[0] else MusicXDefs.PlayListFavoriteGroups[1]

                            // FavoriteOn reports the current state, so true removes the favorite
                            // and false adds it.
                            if (isFavorite)
                                Global.removeFavorite(this@MainActivity, index, deviceIP, favoriteListName)
                            else
                                Global.addFavorite(this@MainActivity, index, deviceIP, favoriteListName)
                    } else {
                        Global.updateFavorites(this@MainActivity)
                    }
                }
                MusicXDefs.AllHttpRequestDoneEvent -> {
                    if (Global.isDebugMode)
                        Util.toast(applicationContext, "AllHttpRequestDoneEvent")
                    try {
                        val ip = Util.loadSharedPreferences(applicationContext, "ip")
                        val port = Util.loadSharedPreferences(applicationContext, "port")
                        val cmdInfo = JSONObject()
                        cmdInfo.put("Cmd0", "DevCmd")
                        cmdInfo.put("Cmd1", "ObserveDoneOK")
                        // Persist is sent as the string "true", not as a JSON boolean.
                        cmdInfo.put("Persist", "true")

                        HttpRequestPostJson("http://$ip:$port/doDevCmd", 0, cmdInfo, null)
                    }
                    catch (e : Exception){
                        WLog.e("AllHttpRequestDoneEvent error")
                    }
                }
                else -> {
                    WLog.e("unknown eventName %s", eventName)
                }
            }
        }
    }
    /**
     * Handles discovery callbacks. onServerUp only logs, while down and changed events alert the
     * user only for a device that isServerAlive accepts.
     */
    val discoveryEventListener: DiscoveryService.DiscoveryEventListener = object : DiscoveryService.DiscoveryEventListener {
        override fun onServerUp(devAddrInfo: DevAddrInfo) {
            WLog.e("onServerUp: %s", devAddrInfo.toString())

        }

        override fun onServerDown(devAddrInfo: DevAddrInfo) {
            WLog.e("onServerDown: %s", devAddrInfo.toString())
            if (isServerAlive(devAddrInfo))
                Util.alert("Server Down : ${devAddrInfo.friendlyName}:${devAddrInfo.port}")
        }

        override fun onServerChanged(devAddrInfo: DevAddrInfo) {
            WLog.e("onServerChanged: %s", devAddrInfo.toString())
            if (isServerAlive(devAddrInfo))
                Util.alert("Server Changed : ${devAddrInfo.friendlyName}:${devAddrInfo.port}")
        }

        override fun onObserverStart() {
            Toast.makeText(this@MainActivity, "Observer Started", Toast.LENGTH_LONG).show()
        }

        override fun onObserverStop() {
            Util.alert("Observer Stopped")
        }
    }

    /**
     * Compared with each PlayInfoEvent's AlbumURI to decide whether the bottom bar cover is
     * reloaded.
     */
    var currentCoverArt: String = ""

    inner class PlayStateManager {
        @UiThread
        fun setPlayState(ps: PlayState) {
            DebugLog.e("setPlayState: %s", ps.toJsonString())
            midItems2Adapter.setPlayState(ps)
            midItems1Adapter.setPlayState(ps)
        }
    }

    /**
     * The single instance that PlayStateEvent handling calls.
     */
    val playStateManager = PlayStateManager()

}
