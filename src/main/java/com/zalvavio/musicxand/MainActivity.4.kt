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
import com.zalvavio.musicxand.common.MusicXDefs.MainMenuListing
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
    val bgEventHandler: BgEventReceiver.EventHandler = object : BgEventReceiver.EventHandler {
        override fun onConnect() {
            WLog.e("bgEventReceiver onConnect ")
        }

        override fun onDisconnect() {
            WLog.e("bgEventReceiver onDisconnect ")
        }

        override fun onRead(msg: JSONObject) {
            val eventName = msg.optString("EventName")
            // optString returns "" for a missing key, so a message without "EventName" stops here
            // and reaches neither the listeners nor the dispatch below.
            if (eventName.isNullOrEmpty()) {
                WLog.e("bgEventReceiver unknown event name : %s", msg)
                return
            }
            if (bgEventListenerMap.containsKey(eventName)) {
                // Each listener is posted to the UI thread on its own, so this loop finishes
                // before any listener runs. A listener that unregisters itself therefore does not
                // change this list mid-iteration. Registered listeners receive the raw message and
                // run in addition to the built-in handling below.
                for (l in bgEventListenerMap[eventName]!!)
                    runOnUiThread {
                        l.invoke(msg)
                    }
            }

            when (eventName) {
                MusicXDefs.PlayStateEvent -> {
                    val playState = msg.optString("PlayState") ?: ""
                    val playSource = msg.optString("PlaySource") ?: ""
                    val ps = PlayState(playState, playSource)
                    runOnUiThread {
                        playStateManager.setPlayState(ps)
                    }
                }
                MusicXDefs.PlayInfoEvent -> {
                    try {
                        Util.savePlayInfo(applicationContext, msg)
                        runOnUiThread{
                            if (!msg.optString("Title").isNullOrBlank()) {
                                val text = msg.optString("Title") + " - " + msg.optString("Artist")
                                findViewById<TextView>(R.id.bottomMusicBarTitle).text = text
                                findViewById<TextView>(R.id.bottomMusicBarTitle).isSelected = true
                                try {
                                    // A missing "MetaData" makes `!!` throw, and the catch below
                                    // clears the cover art instead of keeping the previous image.
                                    val metaData = msg.optJSONObject("MetaData")!!
                                    val coverArt = metaData.optString("AlbumURI") ?: ""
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
                                makeSlidingUpPanelMiddleMenuDataAdapter()
                                // Only the first titled PlayInfoEvent enables and collapses the
                                // panel. setHttpRequestMain clears this flag on every successful
                                // reconnect, so the next title shows the panel again.
                                if (!isPlayingOrPaused) {
                                    isPlayingOrPaused = true
                                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).isEnabled = true
                                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                                }
                            }
                            else {
                                findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState = SlidingUpPanelLayout.PanelState.HIDDEN
                                findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).isEnabled = false
                                // With no title the bar is hidden and disabled, and both text
                                // lines and the cover art are cleared.
                                findViewById<TextView>(R.id.bottomMusicBarTitle).text = ""
                                findViewById<TextView>(R.id.bottomMusicBarSubTitle).text = ""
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
                    Util.doIntentSenderCmd("reloadFirstFragment", Bundle())
                }
                MusicXDefs.RefreshIServiceCommand -> {
                    val iserviceType = msg.optInt("IServiceType", -1)
                    val result = msg.optBoolean("Result", false)
                    WLog.e("refreshIServiceCommand")
                    // The main executor runs on the same thread as runOnUiThread. Both keep
                    // fragment access on the UI thread.
                    ContextCompat.getMainExecutor(this@MainActivity).execute {
                        if (result) {
                            getFirstFragment()?.let {
                                if (it is IServiceFragment) {
                                    // Re-authentication happens only when the result is true and
                                    // the visible service matches the reported IServiceType. Both
                                    // fragment kinds go through IServiceFragment.doAuth.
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
                    getFirstFragment()?.let {
                        if (it is BaseFragment) {
                            ContextCompat.getMainExecutor(this@MainActivity).execute {
                                // A missing "ResponsePath" is passed on as "".
                                INavigatePathTask(msg.optString("ResponsePath")).execute(
                                    "", msg
                                )
                            }
                        }
                    }
                }
                MusicXDefs.HttpRequestEvent -> {
                    getFirstFragment()?.let {
                        // The response is dropped unless MiniDlnaFragment is the first fragment.
                        if (it is MiniDlnaFragment) {
                            runOnUiThread {
                                it.successRequest(msg.toString())
                            }
                        }
                    }
                }
                MusicXDefs.UpdateFavoritesEvent -> {
                    if (msg.optBoolean("ListOnly", false)) {
                        val deviceIP = msg.optString("DeviceIP", "")
                        val isFavorite = msg.optBoolean("FavoriteOn", false)
                        val favoriteIndex: Int
                        val favoriteGroup: Int

                        try{
                            favoriteGroup = msg.optInt("FavoriteGroup", -1)
                            favoriteIndex = msg.optInt("FavoriteIndex", -1)
                        }
                        catch (e : Exception){
                            WLog.e("playlist favorite index trans error")
                            return
                        }
                            // The -1 default is passed on as the text "-1". For example,
                            // FavoriteIndex 3 becomes "3".
                            val index = Integer.toString(favoriteIndex)
                            val favoriteListName =
                                if (favoriteGroup.toInt() == 0) MusicXDefs.PlayListFavoriteGroups[0] else MusicXDefs.PlayListFavoriteGroups[1]

                            // "FavoriteOn" reports the current state, so true removes the entry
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
                        cmdInfo.put("Persist", "true")

                        // No listener is passed, so the outcome of the acknowledgement is ignored.
                        // "Persist" is sent as the string "true", not a boolean.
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

    var currentCoverArt: String = ""

    inner class PlayStateManager {
        @UiThread
        fun setPlayState(ps: PlayState) {
            DebugLog.e("setPlayState: %s", ps.toJsonString())
            // Both middle-menu adapters must receive the same state.
            midItems2Adapter.setPlayState(ps)
            midItems1Adapter.setPlayState(ps)
        }
    }

    val playStateManager = PlayStateManager()

    fun replaceFragment(fragment: Fragment) {
        // commitAllowingStateLoss does not throw after onSaveInstanceState. A replace made then
        // may be lost if the activity state is restored.
        mNavHostFragment.childFragmentManager.beginTransaction().replace(R.id.navHost, fragment).commitAllowingStateLoss()
    }

    fun resetToMusicDBFragment() {
        val newFragment = MusicDBFragment.newInstance(this, Bundle())
        replaceFragment(newFragment)
    }

    fun removeAllExceptLastFragment() {
        val fragmentsList = mNavHostFragment.childFragmentManager.fragments
        val trans = mNavHostFragment.childFragmentManager.beginTransaction()
        for (i in 0 until fragmentsList.size - 1) {
            trans.remove(fragmentsList[i])
        }
        // Requires at least one fragment, because an empty list makes the index -1 and throws.
        trans.show(fragmentsList[fragmentsList.size - 1])
        trans.commitAllowingStateLoss()
    }

    fun addAndShowFragment(fragment: Fragment) {
        WLog.e("fragment.javaClass.name : ${fragment.javaClass.name}")
        val trans = mNavHostFragment.childFragmentManager.beginTransaction()
        val fragmentsList = mNavHostFragment.childFragmentManager.fragments
        // Every existing fragment stays attached but hidden, so its state survives under the new
        // one.
        for (i in 0..fragmentsList.size - 1) {
            trans.hide(fragmentsList[i])
        }
        // Animations apply only to operations added after this call, so the hides above are not
        // animated and only the add slides in.
        trans.setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left, R.anim.anim_slide_in_left, R.anim.anim_slide_out_right)
        trans.add(R.id.navHost, fragment).commitAllowingStateLoss()
    }

    fun toggleTopContextMenu(fragment: Fragment) {
        // isDrawerVisible is also true while the drawer is sliding, so a toggle during the
        // animation closes it.
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(findViewById<NavigationView>(R.id.navigationViewRight))) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<NavigationView>(R.id.navigationViewRight))
        } else {
            // The menu is prepared only on the opening path, and only for BaseFragment.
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

    fun registerBgEventListener(eventName: String, listener: (JSONObject) -> Unit) {
        if (bgEventListenerMap.containsKey(eventName)) {
            bgEventListenerMap[eventName]!!.let {
                // Lambdas compare by identity, so unregistering needs the same instance that was
                // registered. The duplicate check relies on that same identity.
                if (!it.contains(listener))
                    it.add(listener)
            }
        } else
            bgEventListenerMap[eventName] = arrayListOf(listener)
    }

    fun unregisterBgEventListener(eventName: String, listener: (JSONObject) -> Unit) {
        if (bgEventListenerMap.containsKey(eventName)) {
            // An emptied list stays in the map, and later registrations reuse it.
            bgEventListenerMap[eventName]!!.remove(listener)
        }
    }

    private fun startCocktailService() {
        val cmdObj = JSONObject()
        cmdObj.put("Cmd0", "Observe")

        Thread {
            // A missing "ip" or "port" preference, or a non-numeric port, throws inside this
            // thread rather than in the caller.
            BgEventReceiver.connect(
                ip = Util.loadSharedPreferences(applicationContext, "ip")!!,
                port = Util.loadSharedPreferences(applicationContext, "port")!!.toInt(),
                observeSettings = cmdObj,
                handler = bgEventHandler
            )
        }.start()
    }

    private fun startDiscoveryService() {
        // BIND_AUTO_CREATE creates the service for as long as the binding exists.
        // BIND_ADJUST_WITH_ACTIVITY ties the service's process priority to this activity's
        // visibility.
        bindService(Intent(applicationContext, DiscoveryService::class.java), discoveryServiceConn, Context.BIND_AUTO_CREATE or Context.BIND_ADJUST_WITH_ACTIVITY)
    }

    private fun stopDiscoveryService() {
        // unbindService throws IllegalArgumentException if startDiscoveryService has not bound the
        // connection.
        unbindService(discoveryServiceConn)
    }

    private fun setHttpRequestMain() {
        val httpRequestMain = JSONObject()
        httpRequestMain.put("Cmd0", "Etc")
        httpRequestMain.put("Cmd1", "AppInfo")

        val url = Util.loadSharedPreferences(applicationContext, "url")!!
        WLog.e("setHttpRequestMain url : $url")
        WLog.e("setHttpRequestMain : $httpRequestMain")

        HttpRequestPostJson(Util.loadSharedPreferences(applicationContext, "url")!!, 0, httpRequestMain, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                // "success" is compared as a string, so a boolean true in the JSON still matches
                // after optString.
                if (parsingJsonObj.optString("success") == "true") {
                    deviceListDialog?.let {
                        if (it.isShowing) it.dismiss()
                    }

                    // Features missing from the AppInfo reply are stored as disabled.
                    Global.setFeatureEnabled("FmRadio", parsingJsonObj.optBoolean("FmRadio", false))
                    Global.setFeatureEnabled("Input", parsingJsonObj.optBoolean("Input", false))
                    Global.setFeatureEnabled("GroupPlay", parsingJsonObj.optBoolean("GroupPlay", false))

                    isPlayingOrPaused = false
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                    findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).isEnabled = false
                    findViewById<TextView>(R.id.bottomMusicBarTitle).text = ""
                    findViewById<TextView>(R.id.bottomMusicBarSubTitle).text = ""
                    (getFirstFragment())?.let {
                        // `when` takes the first matching branch, so the specific fragment types
                        // must stay above `is BaseFragment` for their feature checks to apply.
                        // FmDabRadioFragment or InputFragment is replaced only when its feature is
                        // now off, BaseFragment reloads in place, and anything else falls back to
                        // MusicDB.
                        when (it) {
                            is FmDabRadioFragment -> if (!Global.isFeatureEnabled("FmRadio")) resetToMusicDBFragment()
                            is InputFragment -> if (!Global.isFeatureEnabled("Input")) resetToMusicDBFragment()
                            is BaseFragment -> it.reload()
                            else -> resetToMusicDBFragment()
                        }
                    } ?: run {
                        val controlview: MainMenuListing = try {
                            // A missing "controlview" preference or an unknown enum name both fall
                            // back to MusicDB.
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
                            // Audio CD opens only when Global.devAudioCd is set, and MusicDB is
                            // shown otherwise.
                            MainMenuListing.AudioCd -> if (Global.devAudioCd != null) replaceFragment(
                                InputFragment.newInstance(
                                    this@MainActivity
                                )
                            ) else resetToMusicDBFragment()
                            MainMenuListing.Browser -> replaceFragment(BrowserFragment.newInstance(this@MainActivity, Bundle()))
                            MainMenuListing.Input -> replaceFragment(InputFragment.newInstance(this@MainActivity))
                            MainMenuListing.FmRadio -> if (Global.isFeatureEnabled("FmRadio")) replaceFragment(FmDabRadioFragment.newInstance(this@MainActivity, false)) else resetToMusicDBFragment()
                            // DAB shares the "FmRadio" feature flag with FM.
                            MainMenuListing.DAB -> if (Global.isFeatureEnabled("FmRadio")) replaceFragment(FmDabRadioFragment.newInstance(this@MainActivity, true)) else resetToMusicDBFragment()
                            MainMenuListing.InternetService -> {
                                var preferType = -1
                                var preferName: String? = "unknown"
                                // stays true unless a valid last internet service was stored
                                var isWrongPrefer = true
                                try {
                                    preferType = Util.loadSharedPreferencesInt(applicationContext, "last_iservice_type")
                                    preferName = Util.loadSharedPreferences(applicationContext, "last_iservice_name")
                                    // Only types 1 through 8 with a non-blank name are accepted.
                                    // For example, type 3 with name "" falls back to MusicDB.
                                    isWrongPrefer = !(1 <= preferType && preferType <= 8 && !preferName.isNullOrBlank())

                                    if (!isWrongPrefer) {
                                        // Type 1 adds its fragment on top of the current ones. All
                                        // other types go through doAuth.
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

                // Runs after any completed response, including one whose "success" is not "true".
                // Only httpRequestError skips starting the event receiver.
                startCocktailService()
            }

            override fun httpRequestError() {
                // Disconnecting runs off the calling thread. The device list is then reopened with
                // autoConnect set, so the user can pick a device again.
                Thread {
                    BgEventReceiver.disconnect()
                }.start()
                Util.saveSharedPreferences_string(applicationContext, "urlcheck", "false")
                autoConnect = true
                openDeviceListDialog()
            }
        })
    }

}
