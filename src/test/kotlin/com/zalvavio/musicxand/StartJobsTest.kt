package com.zalvavio.musicxand

import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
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
    private val albums = listOf("Glass Orchard", "Low Tide", "Sketches", "Winter Roads")
    private val hosts = ArrayList<AppHost>()
    private val devices = ArrayList<MusicServerStub>()

    private fun device(name: String, mac: String) = add(MusicServerStub(name = name, macAddr = mac, ssdpPort = SsdpListenerThread.port))

    private fun add(device: MusicServerStub) = device.start().also { devices.add(it) }

    /** The drawer's items as the user sees them, after a tap on the drawer button. */
    private fun drawer(h: AppHost): List<String> {
        val nav = h.activity.findViewById<NavigationView>(R.id.navigationView)
        val layout = h.activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        if (!layout.isDrawerVisible(nav)) h.activity.findViewById<View>(R.id.drawerBtn).performClick()
        // nothing draws here, so the host ends the drawer's slide the app started
        layout.openDrawer(nav, false)
        h.idle()
        return (0 until nav.menu.size()).map { nav.menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
    }

    /** The user's tap on a drawer item, scrolled into view first. */
    private fun drawerTap(h: AppHost, title: String) {
        val index = drawer(h).indexOf(title)
        (h.activity.findViewById<NavigationView>(R.id.navigationView).getChildAt(0) as RecyclerView).scrollToPosition(index + 1)
        h.idle()
        h.tap(title)
    }

    private fun showing(h: AppHost) = h.activity.supportFragmentManager.fragments.single().childFragmentManager.fragments.last()

    private fun host() = AppHost().also { hosts.add(it) }

    @After
    fun tearDown() {
        try {
            hosts.forEach { it.close() }
        } finally {
            devices.forEach { it.stop() }
        }
    }

    private fun connect(host: AppHost, device: MusicServerStub) {
        host.waitFor { device.name in host.deviceNames() }
        host.tap(device.name)
        host.waitFor { device.observerCount == 1 && AppHost.texts(host.activity.window.decorView).containsAll(albums) }
    }

    @Test
    fun newUserSeesEveryDeviceInTheList() {
        device("Living Room", "02:00:00:00:00:01")
        device("Kitchen", "02:00:00:00:00:02")
        val h = host().launch()
        h.waitFor { h.deviceNames().size == 2 }
        assertEquals(listOf("Kitchen", "Living Room"), h.deviceNames())
    }

    @Test
    fun pickingTheDeviceConnectsAndOpensTheMusicDb() {
        val d = device("Living Room", "02:00:00:00:00:01")
        val h = host().launch()
        connect(h, d)
        assertEquals(d.location, h.pref("url"))
        assertEquals("127.0.0.1", h.pref("ip"))
        assertEquals(d.httpPort.toString(), h.pref("port"))
        assertEquals("http://127.0.0.1:50006", h.pref("urlimg"))
        assertEquals("Etc/AppInfo", h.commands(d).first())
        assertTrue("Observe" in h.commands(d))
        assertNull(h.deviceList())
        assertTrue(showing(h) is MusicDBFragment)
    }

    @Test
    fun nextLaunchReconnectsTheSavedDeviceWithoutTheList() {
        val d = device("Living Room", "02:00:00:00:00:01")
        val first = host().launch()
        connect(first, d)
        first.close()
        d.requests.size.let { before ->
            val next = host().launch()
            next.waitFor { d.observerCount == 1 && AppHost.texts(next.activity.window.decorView).containsAll(albums) }
            assertNull(next.deviceList())
            assertEquals("Etc/AppInfo", next.commands(d)[before])
        }
    }

    @Test
    fun theDeviceClosingItsEventChannelOrLeavingReopensTheList() {
        val d = device("Living Room", "02:00:00:00:00:01")
        val h = host().launch()
        connect(h, d)
        d.closeEvents()
        h.waitFor { h.deviceList() != null }
        connect(h, d)
        d.sendByeBye(SsdpListenerThread.notifyPort)
        h.waitFor { h.deviceList() != null }
        assertEquals(emptyList<String>(), h.deviceNames())
    }

    @Test
    fun theDrawerListsWhatTheDeviceOffersAndOpensEachScreen() {
        val d = add(MusicServerStub(name = "Living Room", ssdpPort = SsdpListenerThread.port, fmRadio = true, groupPlay = true,
            audioCd = true, iServices = listOf(3 to "Podcasts"), setup = listOf("AUDIO", "NETWORK")))
        val h = host().launch()
        connect(h, d)
        val main = drawer(h)
        assertTrue(main.containsAll(listOf("Music DB", "Audio CD", "FM radio", "DAB radio", "Group play", "Internet service", "Setup", "About")))
        assertFalse("Input" in main)
        drawerTap(h, "FM radio")
        h.waitFor { showing(h) is FmDabRadioFragment }
        drawerTap(h, "About")
        h.waitFor { showing(h) is AboutFragment }
        drawerTap(h, "Internet service")
        assertEquals("Podcasts", drawer(h).first())
        h.activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START, false)
        drawerTap(h, "Setup")
        assertEquals(listOf("Audio", "Network"), drawer(h))
    }

    @Test
    fun aLocationWithAPathGivesThePortAndTheImageBase() {
        val d = add(MusicServerStub(name = "Study", ssdpPort = 0))
        val h = host().launch()
        val notify = ("NOTIFY * HTTP/1.1\r\nNT: ${Device.caudioServiceType}\r\nNTS: ssdp:alive\r\nLOCATION: ${d.location}/desc.xml\r\n" +
            "MAC-ADDR: 02:00:00:00:00:09\r\nCA-NAME: Study\r\nCA-DEVICE: N25\r\n\r\n").toByteArray()
        DatagramSocket().use { it.send(DatagramPacket(notify, notify.size, InetSocketAddress("127.0.0.1", SsdpListenerThread.notifyPort))) }
        connect(h, d)
        assertEquals("${d.location}/desc.xml", h.pref("url"))
        assertEquals(d.httpPort.toString(), h.pref("port"))
        assertEquals("http://127.0.0.1:50006", h.pref("urlimg"))
    }

    @Test
    fun devFlagsHideDabOnSigmaAndNameAnEmptyCd() {
        val d = add(MusicServerStub(name = "Living Room", ssdpPort = SsdpListenerThread.port, fmRadio = true, sigma = true))
        val h = host().launch()
        connect(h, d)
        val main = drawer(h)
        assertTrue(main.containsAll(listOf("FM radio", "Audio CD (empty)")))
        assertFalse("DAB radio" in main || "Group play" in main)
    }

    @Test
    fun aSavedDeviceThatIsGoneAtLaunchReopensTheList() {
        val h = host()
        Util.saveSharedPreferences_string(h.app, "url", "http://127.0.0.1:1")
        Util.saveSharedPreferences_string(h.app, "urlcheck", "true")
        h.launch()
        h.waitFor { h.deviceList() != null }
        assertEquals("false", h.pref("urlcheck"))
    }
}
