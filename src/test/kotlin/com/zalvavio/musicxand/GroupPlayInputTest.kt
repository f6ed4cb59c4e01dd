/*
 * Drives the group play and input screens of the launched app against a MusicServerStub that
 * reports a network of peer devices. Helpers find a form control by the label beside it, then
 * click, touch or pick from it, idling the host after each action. Assertions compare the visible
 * list rows with the stub's own state, which some tests change directly before opening a screen.
 * setUp starts the stub before the host launches and connects, and tearDown closes the host and
 * then stops the stub.
 */
package com.zalvavio.musicxand

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.MusicServerStub

@RunWith(RobolectricTestRunner::class)
class GroupPlayInputTest {
    private lateinit var d: MusicServerStub
    private val h = AppHost()

    @Before
    fun setUp() {
        // Uses the port the app's SSDP listener reads, so discovery finds the stub. Each input
        // pair shows as two texts, e.g. "Optical", "Digital".
        d = MusicServerStub(name = "Living Room", ssdpPort = SsdpListenerThread.port, groupPlay = true, inputEnabled = true,
            inputs = listOf("Optical" to "Digital", "Aux" to "Analog")).start()
        h.launch()
        h.connect(d)
    }

    @After
    fun tearDown() {
        // finally stops the stub even when closing the host throws.
        try { h.close() } finally { d.stop() }
    }

    /**
     * Reads the stub's peer directly; first throws NoSuchElementException if no peer has this
     * name.
     */
    private fun peer(name: String) = d.group.network.first { it.name == name }

    private fun openGroupPlay() {
        h.drawerTap("Group play")
        // The list loads asynchronously, so opening waits until a peer's row has appeared.
        h.waitFor { "Study" in rows() }
    }

    /**
     * Flattens every text in the list; gives an empty list while the list view is absent, so
     * waitFor conditions can poll before the screen shows.
     */
    private fun rows(): List<String> = h.activity.findViewById<RecyclerView?>(R.id.mRecyclerView)?.let { AppHost.texts(it) } ?: emptyList()

    /** The row of the device's status line: its name, then "status / channel / volume". */
    private fun status(name: String) = rows().let { it[it.indexOf(name) + 1] }

    /** The control beside this label in the open form. */
    private fun <T : View> control(label: String, id: Int): T = (h.view(label)!!.parent as ViewGroup).findViewById<T>(id)!!

    private fun flip(label: String) {
        control<Switch>(label, R.id.switch_view).performClick()
        h.idle()
    }

    /** The user's tap on the slider at this value. */
    private fun slide(label: String, value: Int) {
        // x is the point at value percent along the track between the paddings. With width 200, 10
        // px padding on each side and value 50, x = 10 + 180 * 50 / 100 = 100.
        val bar = control<SeekBar>(label, R.id.slider_view)
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * value / 100f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down and an up at the same point, at half height, act as a tap that jumps the
            // thumb there.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
        h.idle()
    }

    private fun choose(label: String, item: String) {
        // Clicking the spinner opens its popup; the item's row is then found by its text and
        // clicked through its ListView at its own position.
        control<Spinner>(label, R.id.spinner_view).performClick()
        h.idle()
        val row = h.view(item)!!
        (row.parent as ListView).let { it.performItemClick(row, it.getPositionForView(row), 0) }
        h.idle()
    }

    /** The device's row in the list. */
    private fun row(name: String): View = h.view(name)!!.parent.parent as View

    @Test
    fun theListShowsThisDeviceWithItsClientsThenEachServerWithItsClientsThenTheOthers() {
        // Status 2 shows as "Server", 1 as "Client" and 0 as "Idle". Study is made a client of
        // this device, so it is listed directly under Living Room, before Kitchen's group.
        d.group.status = 2
        peer("Study").group.apply { status = 1; server = d.macAddr; muted = true }
        openGroupPlay()
        assertEquals(listOf("Living Room", "Server / Stereo / Vol 20", "Study", "Client / Stereo / Vol 20", "Kitchen",
            "Server / Stereo / Vol 40", "Bedroom", "Client / Left / Vol 30"), rows())
        // A muted row shows only its mute image, while an unmuted row shows the unmute image.
        assertTrue(row("Study").findViewById<View>(R.id.imageMute)!!.isShown && !row("Study").findViewById<View>(R.id.imageUnmute)!!.isShown)
        assertTrue(row("Bedroom").findViewById<View>(R.id.imageUnmute)!!.isShown)
    }

    @Test
    fun enablingGroupPlayJoiningAutoJoiningAndLeaving() {
        openGroupPlay()
        h.tap("Study")
        // The join option stays hidden until group play is enabled on the device.
        assertTrue(h.view("Add to Kitchen") == null)
        flip("Group play enabled")
        h.waitFor { h.view("Add to Kitchen") != null }
        assertTrue(peer("Study").group.enabled)
        flip("Add to Kitchen")
        h.waitFor { status("Study") == "Client / Stereo / Vol 20" && h.view("Stop play on Study") != null }
        // Joining moves Study under its server: positions 2 to 4 are Kitchen, its status and
        // Study.
        assertEquals(listOf("Kitchen", "Server / Stereo / Vol 40", "Study"), rows().subList(2, 5))
        assertEquals(peer("Kitchen").macAddr, peer("Study").group.server)
        flip("Stop play on Study")
        h.waitFor { status("Study") == "Idle / Stereo / Vol 20" }
        assertEquals(0, peer("Study").group.status)
        h.tap("Close")
        h.tap("Living Room")
        // Autojoin makes this device a client of Kitchen, so it moves from the top to after
        // Kitchen's existing client Bedroom.
        flip("Autojoin enabled")
        // this device, a client now, goes under its server
        h.waitFor { rows().take(6) == listOf("Kitchen", "Server / Stereo / Vol 40", "Bedroom", "Client / Left / Vol 30", "Living Room", "Client / Stereo / Vol 20") }
        assertTrue(d.group.autoJoin)
        assertEquals(1, d.group.status)
    }

    @Test
    fun volumeMuteAndChannelOfOneDeviceAndTheVolumeOfAllTogether() {
        openGroupPlay()
        h.tap("Bedroom")
        slide("Volume", 50)
        choose("Channels", "Right channel")
        h.waitFor { status("Bedroom") == "Client / Right / Vol 50" }
        assertEquals(50, peer("Bedroom").volume)
        assertEquals(2, peer("Bedroom").group.channel)
        h.tap("Close")
        row("Bedroom").findViewById<View>(R.id.muteControl)!!.performClick()
        h.waitFor { peer("Bedroom").group.muted && row("Bedroom").findViewById<View>(R.id.imageMute)!!.isShown }
        h.tap("Kitchen")
        slide("All volume", 50)
        // Setting all volume to 50 from Kitchen's 40 moves Kitchen by +10 and Bedroom by the same
        // +10, from 50 to 60.
        h.waitFor { status("Kitchen") == "Server / Stereo / Vol 50" && status("Bedroom") == "Client / Right / Vol 60" }
        assertEquals(listOf(50, 60), listOf(peer("Kitchen").volume, peer("Bedroom").volume))
    }

    @Test
    fun stoppingTheServerEndsTheGroupAndPowerOffTurnsADeviceOff() {
        openGroupPlay()
        h.tap("Kitchen")
        flip("Stop play on Kitchen")
        // Stopping the server leaves every member idle, while Bedroom keeps its Left channel and
        // volume.
        h.waitFor { status("Kitchen") == "Idle / Stereo / Vol 40" && status("Bedroom") == "Idle / Left / Vol 30" }
        assertEquals("Stop", peer("Kitchen").playState)
        h.tap("Close")
        h.tap("Bedroom")
        flip("Power off")
        flip("Wake on LAN")
        // The apply button belongs to the confirmation dialog, the last window opened.
        AppHost.windows().last().findViewById<View>(R.id.dialog_apply_btn)!!.performClick()
        h.waitFor { "Bedroom" !in rows() }
        assertFalse(d.group.network.any { it.name == "Bedroom" })
        // The powered-off device is stored for Wake on LAN by MAC and name, with true since that
        // option was switched on.
        assertTrue(Triple("02:00:00:00:00:12", "Bedroom", true) in h.activity.loadWolDevices())
    }

    @Test
    fun aRefusedChannelChangeRollsBackWithTheAppsMessage() {
        openGroupPlay()
        h.tap("Study")
        // The test relies on the stub refusing Study's channel change; the app must then show its
        // own message and restore the spinner to Stereo at position 0.
        choose("Channels", "Left channel")
        h.waitFor { ShadowToast.getTextOfLatestToast() == "Request failed" }
        assertEquals(0, control<Spinner>("Channels", R.id.spinner_view).selectedItemPosition)
        assertEquals(0, peer("Study").group.channel)
        assertEquals("Idle / Stereo / Vol 20", status("Study"))
    }

    @Test
    fun theDevicesPushedListUpdateReloadsTheList() {
        openGroupPlay()
        peer("Bedroom").group.channel = 2
        // The peer is changed only on the stub; the list shows it only after this pushed event
        // makes the app reload.
        d.sendEvent(JSONObject().put("Cmd0", "GroupPlay").put("DevListUpdated", true))
        h.waitFor { status("Bedroom") == "Client / Right / Vol 30" }
    }

    @Test
    fun pickingAnInputPlaysIt() {
        h.drawerTap("Input")
        // Each input's two texts appear in order, pair after pair.
        h.waitFor { AppHost.texts(h.activity.findViewById(R.id.inputView)!!) == listOf("Optical", "Digital", "Aux", "Analog") }
        h.tap("Aux")
        h.waitFor { d.nowPlaying().optString("Top") == "Aux" }
        assertEquals("Input", d.nowPlaying().optString("Src"))
        h.waitFor { h.activity.findViewById<TextView>(R.id.bottomMusicBarTitle)!!.text == "Aux" }
    }
}
