/*
 * Tests what the app does from launch to connection, each against MusicServerStub devices
 * announcing themselves over SSDP on the port SsdpListenerThread listens on. Each test makes its
 * devices and AppHost instances through the helpers, which record them in lists so tearDown can
 * release them afterwards. A test launches a host, polls with waitFor until the app has caught up,
 * then calls connect to pick a device. It then checks what the app saved in its preferences, the
 * commands the stub received in order, and which fragment or drawer entries are showing.
 */
package com.zalvavio.musicxand

import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.zalvavio.musicxand.common.Device
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.AboutFragment
import com.zalvavio.musicxand.fragment.FmDabRadioFragment
import com.zalvavio.musicxand.fragment.MusicDBFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.MusicServerStub
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    /**
     * The album titles that nextLaunchReconnectsTheSavedDeviceWithoutTheList waits to find among
     * the screen's texts, taken as the sign that the Music DB screen has filled in after
     * reconnecting.
     */
    private val albums = listOf("Glass Orchard", "Low Tide", "Sketches", "Winter Roads")
    /**
     * Every host and device a test creates is added here by host() and add(), so tearDown can
     * release them even when the test fails partway.
     */
    private val hosts = ArrayList<AppHost>()
    private val devices = ArrayList<MusicServerStub>()

    /**
     * Each device gets its own MAC address; it announces on the listener port and is started and
     * recorded before being returned.
     */
    private fun device(name: String, mac: String) = add(MusicServerStub(name = name, macAddr = mac, ssdpPort = SsdpListenerThread.port))

    private fun add(device: MusicServerStub) = device.start().also { devices.add(it) }

    private fun host() = AppHost().also { hosts.add(it) }

    @After
    fun tearDown() {
        // Hosts close before devices stop; the finally block still stops every device if closing a
        // host throws.
        try {
            hosts.forEach { it.close() }
        } finally {
            devices.forEach { it.stop() }
        }
    }

    @Test
    fun newUserSeesEveryDeviceInTheList() {
        device("Living Room", "02:00:00:00:00:01")
        device("Kitchen", "02:00:00:00:00:02")
        val h = host().launch()
        h.waitFor { h.deviceNames().size == 2 }
        // Kitchen is started second but is expected first.
        assertEquals(listOf("Kitchen", "Living Room"), h.deviceNames())
    }

    @Test
    fun pickingTheDeviceConnectsAndOpensTheMusicDb() {
        val d = device("Living Room", "02:00:00:00:00:01")
        val h = host().launch()
        h.connect(d)
        assertEquals(d.location, h.pref("url"))
        assertEquals("127.0.0.1", h.pref("ip"))
        assertEquals(d.httpPort.toString(), h.pref("port"))
        // The image base is expected at port 50006 on the device's address, not at the device's
        // httpPort checked on the line above.
        assertEquals("http://127.0.0.1:50006", h.pref("urlimg"))
        assertEquals("Etc/AppInfo", h.commands(d).first())
        // After Etc/AppInfo, the app must also have sent Observe, the command that opens the event
        // channel.
        assertTrue("Observe" in h.commands(d))
        // After connecting, the device list is expected to be gone.
        assertNull(h.deviceList())
        assertTrue(h.showing() is MusicDBFragment)
    }

    @Test
    fun nextLaunchReconnectsTheSavedDeviceWithoutTheList() {
        val d = device("Living Room", "02:00:00:00:00:01")
        val first = host().launch()
        first.connect(d)
        first.close()
        // The number of requests the device had seen before the second launch, so the later checks
        // look only at commands sent by the relaunched app.
        d.requests.size.let { before ->
            val next = host().launch()
            // An observer count of 1 means the closed first host no longer holds an event channel
            // and the new one has opened its own.
            next.waitFor { d.observerCount == 1 && AppHost.texts(next.activity.window.decorView).containsAll(albums) }
            assertNull(next.deviceList())
            // The relaunch's first command is Etc/AppInfo, and the next check allows it only once,
            // so the saved device is reconnected without a second handshake.
            assertEquals("Etc/AppInfo", next.commands(d)[before])
            assertEquals(1, next.commands(d).drop(before).count { it == "Etc/AppInfo" })
            // The drawer is opened so its connectionTitle view, which shows the connected device's
            // name, can be read.
            next.drawer()
            assertEquals("Living Room", next.activity.findViewById<TextView>(R.id.connectionTitle).text)
        }
    }

    @Test
    fun theDeviceClosingItsEventChannelOrLeavingReopensTheList() {
        val d = device("Living Room", "02:00:00:00:00:01")
        val h = host().launch()
        h.connect(d)
        // First case: the device closes the event channel. The app must fall back to the device
        // list, after which the test connects again for the second case.
        d.closeEvents()
        h.waitFor { h.deviceList() != null }
        h.connect(d)
        // Second case: the device sends ssdp:byebye. The app must show the list again, now empty,
        // because the device has left it.
        d.sendByeBye(SsdpListenerThread.notifyPort)
        h.waitFor { h.deviceList() != null }
        assertEquals(emptyList<String>(), h.deviceNames())
    }

    @Test
    fun theDrawerListsWhatTheDeviceOffersAndOpensEachScreen() {
        val d = add(MusicServerStub(name = "Living Room", ssdpPort = SsdpListenerThread.port, fmRadio = true, groupPlay = true,
            audioCd = true, iServices = listOf(3 to "Podcasts"), setup = listOf("AUDIO", "NETWORK")))
        val h = host().launch()
        h.connect(d)
        val main = h.drawer()
        // The device is made without inputEnabled, so Input must be missing while every other
        // feature it was given shows an entry.
        assertTrue(main.containsAll(listOf("Music DB", "Audio CD", "FM radio", "DAB radio", "Group play", "Internet service", "Setup", "About")))
        assertFalse("Input" in main)
        h.drawerTap("FM radio")
        h.waitFor { h.showing() is FmDabRadioFragment }
        h.drawerTap("About")
        h.waitFor { h.showing() is AboutFragment }
        h.drawerTap("Internet service")
        // Internet service opens a submenu; its first entry is the device's only service,
        // "Podcasts".
        assertEquals("Podcasts", h.drawer().first())
        // The drawer is closed at once, without animation, after the Internet service submenu and
        // before Setup is tapped.
        h.activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START, false)
        h.drawerTap("Setup")
        // The Setup submenu shows the device's setup keys, AUDIO and NETWORK, as "Audio" and
        // "Network".
        assertEquals(listOf("Audio", "Network"), h.drawer())
    }

    @Test
    fun aLocationWithAPathGivesThePortAndTheImageBase() {
        // This device is made with ssdpPort 0 rather than the listener's port; the test makes it
        // known to the app with its own NOTIFY below, whose LOCATION adds the path /desc.xml.
        val d = add(MusicServerStub(name = "Study", ssdpPort = 0))
        val h = host().launch()
        val notify = ("NOTIFY * HTTP/1.1\r\nNT: ${Device.caudioServiceType}\r\nNTS: ssdp:alive\r\nLOCATION: ${d.location}/desc.xml\r\n" +
            "MAC-ADDR: 02:00:00:00:00:09\r\nCA-NAME: Study\r\nCA-DEVICE: N25\r\n\r\n").toByteArray()
        // sent until the app's listener, which starts with Wi-Fi, has heard it
        h.waitFor {
            // The block sends the NOTIFY again on every poll and reports true only once "Study" is
            // in the list.
            DatagramSocket().use { it.send(DatagramPacket(notify, notify.size, InetSocketAddress("127.0.0.1", SsdpListenerThread.notifyPort))) }
            "Study" in h.deviceNames()
        }
        h.connect(d)
        // The saved url keeps the /desc.xml path, while the port is still taken from the LOCATION,
        // and the image base is the same as for a location with no path.
        assertEquals("${d.location}/desc.xml", h.pref("url"))
        assertEquals(d.httpPort.toString(), h.pref("port"))
        assertEquals("http://127.0.0.1:50006", h.pref("urlimg"))
    }

    @Test
    fun devFlagsHideDabOnSigmaAndNameAnEmptyCd() {
        // With sigma set, DAB radio and Group play must be missing even though fmRadio is on. With
        // audioCd left unset, the drawer entry reads "Audio CD (empty)".
        val d = add(MusicServerStub(name = "Living Room", ssdpPort = SsdpListenerThread.port, fmRadio = true, sigma = true))
        val h = host().launch()
        h.connect(d)
        val main = h.drawer()
        assertTrue(main.containsAll(listOf("FM radio", "Audio CD (empty)")))
        assertFalse("DAB radio" in main || "Group play" in main)
    }

    @Test
    fun aSavedDeviceThatIsGoneAtLaunchReopensTheList() {
        val h = host()
        // The saved url and urlcheck "true" are written before launch, so the app starts as if a
        // device were saved. Once that device cannot be reached, the app shows the list and stores
        // urlcheck as "false".
        Util.saveSharedPreferences_string(h.app, "url", "http://127.0.0.1:1")
        Util.saveSharedPreferences_string(h.app, "urlcheck", "true")
        h.launch()
        h.waitFor { h.deviceList() != null }
        assertEquals("false", h.pref("urlcheck"))
    }
}
