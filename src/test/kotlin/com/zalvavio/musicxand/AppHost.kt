package com.zalvavio.musicxand

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.DeviceListDialog
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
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

    /** The view showing this text (or described by it), in the topmost window that shows one. */
    fun view(text: String): View? = windows().reversed().firstNotNullOfOrNull { root ->
        val shows = { v: View -> v.isShown && ((v is TextView && v.text.toString() == text) || v.contentDescription?.toString() == text) }
        // a button showing the text before a title that shows it too
        find(root) { shows(it) && it.hasOnClickListeners() } ?: find(root, shows)
    }

    /**
     * The user's tap on the view showing this text, in the topmost window that shows it: a dialog, a popup or the activity.
     * A spinner's shown choice opens its list; a row of a list (a spinner's or a popup menu's) picks that row.
     */
    fun tap(text: String) {
        val view = view(text)
        assertTrue("no \"$text\" on the screen", view != null)
        // a touch focuses a field that takes focus in touch mode
        if (view!!.isFocusableInTouchMode) view.requestFocus()
        var v: View? = view
        while (v != null && !v.hasOnClickListeners() && v.parent !is AdapterView<*>) v = v.parent as? View
        val list = v?.parent as? AdapterView<*>
        when {
            list is Spinner -> list.performClick()
            list != null -> list.getPositionForView(v).let { list.performItemClick(v, it, list.getItemIdAtPosition(it)) }
            else -> (v ?: view)!!.performClick()
        }
        idle()
    }

    /** The user's long press on the view showing this text. */
    fun longTap(text: String) {
        val view = view(text)
        assertTrue("no \"$text\" on the screen", view != null)
        var v: View? = view
        while (v != null && !v.isLongClickable) v = v.parent as? View
        (v ?: view)!!.performLongClick()
        idle()
    }

    /** The menu button (More) of the listing's row that shows this text. */
    fun moreOf(text: String): View {
        var row = view(text)!!
        while (row.findViewById<View>(R.id.more_o) == null) row = row.parent as View
        return row.findViewById(R.id.more_o)
    }

    /** The user's finger held on the list's row showing this text until the hold takes, moved onto the row showing [to] (if given), and lifted. */
    fun hold(text: String, to: String? = null) {
        var row = view(text)!!
        while (row.parent !is RecyclerView) row = row.parent as View
        val list = row.parent as RecyclerView
        val x = row.width / 2f
        val y = row.top + row.height / 2f
        val dy = to?.let { var r = view(it)!!; while (r.parent !== list) r = r.parent as View; (r.top - row.top) * 1.1f } ?: 0f
        val down = android.os.SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, y, 0).let {
            list.dispatchTouchEvent(it)
            it.recycle()
        }
        touch(MotionEvent.ACTION_DOWN, y)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        for (i in 1..10) {
            touch(MotionEvent.ACTION_MOVE, y + dy * i / 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        touch(MotionEvent.ACTION_UP, y + dy)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Waits for the device list, picks the device in it, and waits until the main screen lists the device's albums. */
    fun connect(device: MusicServerStub, albums: List<String> = listOf("Glass Orchard", "Low Tide", "Sketches", "Winter Roads")) {
        waitFor { device.name in deviceNames() }
        tap(device.name)
        // the device's Dev event handled, its albums listed
        waitFor { device.observerCount == 1 && pref("eventid") != null && texts(activity.window.decorView).containsAll(albums) }
    }

    /** The drawer's items as the user sees them, after a tap on the drawer button. */
    fun drawer(): List<String> {
        val nav = activity.findViewById<NavigationView>(R.id.navigationView)
        val layout = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        if (!layout.isDrawerVisible(nav)) activity.findViewById<View>(R.id.drawerBtn).performClick()
        // nothing draws here, so the host ends the drawer's slide the app started
        layout.openDrawer(nav, false)
        idle()
        return (0 until nav.menu.size()).map { nav.menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
    }

    /** The user's tap on a drawer item, scrolled into view first, once the app has its answers (it ignores the drawer while it waits). */
    fun drawerTap(title: String) {
        waitFor { !HttpRequestPostJson.isAnyInProgress() }
        waitFor { title in drawer() }
        val index = drawer().indexOf(title)
        (activity.findViewById<NavigationView>(R.id.navigationView).getChildAt(0) as RecyclerView).scrollToPosition(index + 1)
        idle()
        waitFor { view(title) != null }
        tap(title)
    }

    /** The user's taps on each text in turn, once it shows: a path down the browser's folders. */
    fun tapInTurn(vararg texts: String) {
        for (text in texts) {
            waitFor { view(text) != null }
            tap(text)
        }
    }

    /** The user's tap on the screen's top menu, then on its item scrolled into view, once the app has its answers (it ignores taps till then). */
    fun topMenu(title: String) {
        waitFor { !HttpRequestPostJson.isAnyInProgress() }
        showing().requireView().findViewById<View>(R.id.topContextMenu).performClick()
        // nothing draws here, so the host ends the drawer's slides the app starts
        val layout = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        val nav = activity.findViewById<NavigationView>(R.id.navigationViewRight)
        layout.openDrawer(nav, false)
        idle()
        val items = (0 until nav.menu.size()).map { nav.menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
        (nav.getChildAt(0) as RecyclerView).scrollToPosition(items.indexOf(title) + 1)
        idle()
        tap(title)
        layout.closeDrawer(nav, false)
        idle()
    }

    /** The screen the main area shows. */
    fun showing(): Fragment = activity.supportFragmentManager.fragments.single().childFragmentManager.fragments.last()

    private var closed = false

    fun close() {
        if (closed) return
        closed = true
        // no device event reaches the app once it is destroyed: the channel closes first
        BgEventReceiver.disconnect()
        idle()
        controller.pause().stop().destroy()
        service.destroy()
        idle()
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Runs the main looper until what() holds, as the app's threads post to it; fails after millis. A what() that throws (a view not there yet) has not held. */
        fun waitFor(millis: Long, what: () -> Boolean) {
            val end = System.currentTimeMillis() + millis
            while (!(try { what() } catch (e: RuntimeException) { false }) && System.currentTimeMillis() < end) {
                idle()
                Thread.sleep(20)
            }
            idle()
            assertTrue(what())
        }

        /** The shown windows' root views, bottom first: the activity, then its dialogs and popups. */
        fun windows(): List<View> = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
            .filter { it.isShown }.sortedBy { (it.layoutParams as? WindowManager.LayoutParams)?.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION }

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
