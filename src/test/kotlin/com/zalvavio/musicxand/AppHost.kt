package com.zalvavio.musicxand

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.DeviceListDialog
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import stubs.MusicServerStub
import java.time.Duration

/** The host's part: DiscoveryService bound as the system binds it, Wi-Fi on, MainActivity launched. */
class AppHost {
    val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(DiscoveryService::class.java)
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    fun launch(): AppHost {
        // the phone has been up for a while: SSDP's query timers count from boot
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        service.create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, DiscoveryService::class.java), service.get().onBind(Intent()))
        (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setWifiEnabled(true)
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return this
    }

    fun idle() = AppHost.idle()

    fun waitFor(what: () -> Boolean) = waitFor(10000, what)

    fun deviceList(): DeviceListDialog? = (ShadowDialog.getLatestDialog() as? DeviceListDialog)?.takeIf { it.isShowing }

    fun deviceNames(): List<String> = deviceList()?.findViewById<RecyclerView>(R.id.avail_device_list)?.let { texts(it) } ?: emptyList()

    fun pref(key: String) = Util.loadSharedPreferences(app, key)

    fun commands(device: MusicServerStub) = device.requests.map { listOf(it.optString("Cmd0"), it.optString("Cmd1")).filter { c -> c.isNotEmpty() }.joinToString("/") }

    /** The user's tap on the view showing this text: in the device list while it shows, else in the activity. */
    fun tap(text: String) {
        val root = deviceList()?.window?.decorView ?: activity.window.decorView
        val view = find(root) { it is TextView && it.text.toString() == text && it.isShown }
        assertTrue("no \"$text\" on the screen", view != null)
        var v: View? = view
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        (v ?: view)!!.performClick()
        idle()
    }

    private var closed = false

    fun close() {
        if (closed) return
        closed = true
        controller.pause().stop().destroy()
        BgEventReceiver.disconnect()
        service.destroy()
        idle()
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Runs the main looper until what() holds, as the app's threads post to it; fails after millis. */
        fun waitFor(millis: Long, what: () -> Boolean) {
            val end = System.currentTimeMillis() + millis
            while (!what() && System.currentTimeMillis() < end) {
                idle()
                Thread.sleep(20)
            }
            idle()
            assertTrue(what())
        }

        fun find(root: View, test: (View) -> Boolean): View? {
            if (test(root)) return root
            if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), test)?.let { return it }
            return null
        }

        fun texts(root: View): List<String> {
            val out = ArrayList<String>()
            fun walk(v: View) {
                if (v is TextView && v.isShown && v.text.isNotEmpty()) out.add(v.text.toString())
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(root)
            return out
        }
    }
}
