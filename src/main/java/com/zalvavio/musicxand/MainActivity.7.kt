package com.zalvavio.musicxand

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.IBinder
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.TaskManager
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.FormDialog
import com.zalvavio.musicxand.dialog.WOLDialog
import com.zalvavio.musicxand.fragment.AudioCdFragment
import com.zalvavio.musicxand.view.PlayQueueView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : FragmentActivity() {

    private var autoConnect = true

    // [Fill button click]
    private val btnClick = View.OnClickListener { view ->
        if (view == findViewById<LinearLayout>(R.id.drawerBtn)) {
            toggleMenu(NavigationMenuKind.main)

        } else if (view == findViewById<ImageButton>(R.id.drawerBtnNowPlay)) {
               findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState= SlidingUpPanelLayout.PanelState.COLLAPSED
               toggleMenu(NavigationMenuKind.main)

        } else if (view == findViewById<ImageButton>(R.id.slidingPlaylistBtn)) {
            // NowPlay tells the queue view where to return; showPlayQueue sets Listing instead.
            findViewById<PlayQueueView>(R.id.includePlayList).setBackTo(PlayQueueView.BackTo.NowPlay)
            toggleSlidingPlaylist()

        } else if (view == findViewById<ImageButton>(R.id.slidingBottomPlayBtn) || view == findViewById<ImageButton>(R.id.bottomPlayBtn)) {
            // Both play buttons read the sliding button's selected state, so it must mirror
            // playback. Selected means playing: Pause is sent, otherwise Play.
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

    // [Service connection]
    inner class DiscoveryServiceConnection : ServiceConnection {
        private val nestedCallback = ArrayList<ServiceConnection>()
        var discoveryService: DiscoveryService? = null
            private set

        fun addCallback(callback: ServiceConnection) {
            nestedCallback.add(callback)
        }

        fun removeCallback(callback: ServiceConnection) {
            nestedCallback.remove(callback)
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            if (service != null) {
                val binder = service as DiscoveryService.MyBinder
                discoveryService = binder.getService()

                // Nested callbacks are told before discoveryEventListener is registered, so events
                // can only arrive after they know the service.
                nestedCallback.forEach {
                    it.onServiceConnected(name, service)
                }

                discoveryService?.addEventListener(discoveryEventListener)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // The listener is removed before the reference is cleared; after nulling, the service
            // can no longer be reached to unregister it.
            discoveryService?.removeEventListener(discoveryEventListener)
            discoveryService = null

            nestedCallback.forEach {
                it.onServiceDisconnected(name)
            }
        }
    }

    private fun requestTaskList() {
        val jsonObjectCmd = HttpRequestPostJson.buildJsonObjectCmd1(this, "Task", "List")
        HttpRequestPostJson.buildDefault(this, jsonObjectCmd, object :
            HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                val isSuccess = parsingJsonObj.optBoolean("success")
                if (isSuccess) {
                    val tasksObj = parsingJsonObj.opt("Tasks")
                    // opt() checks the type first, so getJSONArray below cannot throw. A missing
                    // or non-array "Tasks" leaves TaskManager untouched.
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

    private fun setupAudioCd() {
        // With no fragment showing, the menu is left as it is.
        val fragment = getShowingFragment() ?: return
        if (fragment is AudioCdFragment) {
            // A null devAudioCd counts as false, and the fragment is cleared.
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

        val configuration = Configuration(newBase?.resources?.configuration)

        // Get original font scale
        val originalFontScale = configuration.fontScale

        // Calculate new font scale (capped at 1.1)
        val maxFontScale = 1.1f
        // Caps the system font scale but never enlarges it. For example, 1.3 becomes 1.1, while
        // 0.85 stays 0.85.
        val newFontScale = minOf(maxFontScale, originalFontScale)

        // Set new font scale
        configuration.fontScale = newFontScale
        // Zero is Configuration.ORIENTATION_UNDEFINED, so the override leaves orientation to the
        // system.
        configuration.orientation = 0

        // Apply updated configuration
        applyOverrideConfiguration(configuration)
    }

    // Shows "Desc" if present, otherwise "msg" unless it is just "OK"
    private fun toastMsgDesc(parsingJsonObj: JSONObject) {
        val desc = parsingJsonObj.optString("Desc")
        val msg = parsingJsonObj.optString("msg")
        if (!desc.isNullOrBlank()) {
            Util.toast(this, desc, Toast.LENGTH_LONG)
        } else if (!msg.isNullOrBlank()) {
            // Locale.ROOT keeps the comparison independent of device locale, so "ok" matches on
            // any locale. Matching is case-insensitive.
            if (msg.toUpperCase(Locale.ROOT) != "OK") {
                Util.toast(this, msg, Toast.LENGTH_LONG)
            }
        }
    }

    // [WOL]
    fun loadWolDevices(): ArrayList<Triple<String, String, Boolean>> {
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
            // Any parse failure discards every entry, so callers get an empty list rather than a
            // partial one.
            list.clear()
        }
        return list
    }

    fun saveWolDevices(wolDeviceList: ArrayList<Triple<String, String, Boolean>>) {
        val jsonObj = JSONObject()
        val devices = JSONArray()
        // The whole "wol" preference is overwritten with this list; entries absent here are lost.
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

    fun wolDevicesAdd(wolDeviceList: ArrayList<Triple<String, String, Boolean>>, macAddr: String, caName: String, app: Boolean) {
        for (i in 0 until wolDeviceList.size) {
            val device = wolDeviceList[i]
            // Duplicates are detected case-insensitively. The stored MAC spelling is kept, and
            // only the name and App flag are replaced.
            if (device.first.toUpperCase(Locale.ROOT) == macAddr.toUpperCase(Locale.ROOT)) {
                wolDeviceList[i] = Triple(device.first, caName, app)
                return
            }
        }
        wolDeviceList.add(Triple(macAddr, caName, app))
    }

    fun wolDevicesRemove(wolDeviceList: ArrayList<Triple<String, String, Boolean>>, macAddr: String) {
        for (i in 0 until wolDeviceList.size) {
            val device = wolDeviceList[i]
            if (device.first.toUpperCase(Locale.ROOT) == macAddr.toUpperCase(Locale.ROOT)) {
                // Returning right after removeAt keeps the loop off the shrunken list. Only the
                // first match is removed.
                wolDeviceList.removeAt(i)
                return
            }
        }
    }

    enum class NavigationMenuKind {
        none,
        main,
        iService,
        setup
    }

    interface PlayStateObserver {
        fun onStateChange(newState: String)
    }

    inner class PlayStateManager {
        private var currentState = "Stop"
        private val observers = ArrayList<PlayStateObserver>()

        fun getPlayState(): String {
            return currentState
        }

        fun setPlayState(newState: String) {
            // Setting the same state again notifies no one.
            if (currentState == newState) {
                return
            }

            currentState = newState

            val listenersCopy: List<PlayStateObserver>
            // Observers are copied under the lock, so add or remove calls during delivery cannot
            // disturb the iteration.
            synchronized(observers) {
                listenersCopy = ArrayList(observers)
            }

            runOnUiThread {
                for (observer in listenersCopy) {
                    // This reads currentState when the UI runnable runs. After a quick second
                    // change, observers may get the newer value twice.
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

    companion object {
    }

    private fun openPoweroffDialog() {
        val dialog = FormDialog(this, getString(R.string.Power_Off), getString(R.string.Power_Off))
        val formView = dialog.getFormView()

        // The Wake-on-LAN switch is added unless devSigma is exactly true; null also gets the
        // switch.
        if (Global.devSigma != true) {
            formView.addSwitch(getString(R.string.Wake_On_Lan), "WakeOnLan", "Off")
            formView.alignLabels()
        }

        dialog.show(PoweroffDialogCallback(dialog, this))
    }

    private fun openWolDialog() {
        val dlg = WOLDialog(this) {
            // autoConnect is re-armed before the device list reopens after the WOL dialog.
            autoConnect = true
            openDeviceListDialog()
        }

        dlg.show()
    }



    fun showPlayQueue(){
        // This acts only when the panel is collapsed. Otherwise the call does nothing.
        if (findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState== SlidingUpPanelLayout.PanelState.COLLAPSED) {
            findViewById<PlayQueueView>(R.id.includePlayList).setBackTo(PlayQueueView.BackTo.Listing)
            findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState= SlidingUpPanelLayout.PanelState.EXPANDED
            toggleSlidingPlaylist()

        }
    }

}
