/*
 * Tests SSDP discovery on the loopback interface. The first test runs DiscoveryService against a
 * socket bound at SsdpListenerThread.port. That socket receives the service's M-SEARCH and answers
 * with a 200 OK, and NOTIFY messages sent to notifyPort then add and remove a second device. The
 * second test calls Device.parse directly on hand-built packets and expects null for each
 * incomplete or mismatched one.
 */
package com.zalvavio.musicxand

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import com.zalvavio.musicxand.common.Device
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val type = Device.caudioServiceType
    /**
     * JUnit makes a new instance for each test, so each test binds this port afresh, and tearDown
     * must close it before the next test can bind it again. The 5000 ms timeout makes receive
     * throw instead of blocking forever when no query arrives.
     */
    private val responder = DatagramSocket(InetSocketAddress(loopback, SsdpListenerThread.port)).apply { soTimeout = 5000 }

    @After
    fun tearDown() = responder.close()

    /**
     * Builds an SSDP message: the lines are joined by CRLF and ended by an empty line, so
     * reply("A", "B: c") gives "A\r\nB: c\r\n\r\n".
     */
    private fun reply(head: String, vararg headers: String) =
        (listOf(head) + headers).joinToString("\r\n", postfix = "\r\n\r\n").toByteArray()

    /**
     * Sends from an ephemeral port; use closes the socket even if send throws.
     */
    private fun send(bytes: ByteArray) = DatagramSocket().use {
        it.send(DatagramPacket(bytes, bytes.size, InetSocketAddress(loopback, SsdpListenerThread.notifyPort)))
    }

    /**
     * Wraps bytes as if received from loopback port 1900, so Device.parse can be tested without
     * any socket.
     */
    private fun packet(bytes: ByteArray) = DatagramPacket(bytes, bytes.size, loopback, 1900)


    @Test
    fun searchReplyAndNotifyAddAndRemoveDevices() {
        // a device has been up for a while: the background query thread sends once a minute
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        // The service is created, Wi-Fi is enabled and its state broadcast is queued; idling the
        // main looper delivers that broadcast before the test waits for a query.
        val controller = Robolectric.buildService(DiscoveryService::class.java).create()
        val service = controller.get()
        val context = RuntimeEnvironment.getApplication()
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.setWifiEnabled(true)
        context.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION))
        shadowOf(Looper.getMainLooper()).idle()

        // the background query thread's M-SEARCH reaches this machine's stand-in port
        val query = DatagramPacket(ByteArray(1024), 1024)
        // Blocks for at most the 5 s socket timeout.
        responder.receive(query)
        val text = String(query.data, 0, query.length)
        assertTrue(text.startsWith("M-SEARCH"))
        assertTrue(text.contains("ST: $type"))
        val found = reply("HTTP/1.1 200 OK", "ST: $type", "LOCATION: http://127.0.0.1:18080",
            "MAC-ADDR: 00:11:22:33:44:55", "CA-NAME: Living room", "CA-DEVICE: X40")
        // The answer goes to the query's source address, so it reaches the socket that sent the
        // M-SEARCH.
        responder.send(DatagramPacket(found, found.size, query.socketAddress))
        // Devices are keyed by their MAC-ADDR header, and lookup polls until the service has
        // parsed the reply.
        AppHost.waitFor(5000) { service.getDevice("00:11:22:33:44:55") != null }
        val dev = service.getDevice("00:11:22:33:44:55")!!
        assertEquals("http://127.0.0.1:18080", dev.descriptionUrl)
        assertEquals("Living room", dev.caName)

        // a NOTIFY alive on the notify port adds a second device, its bye-bye removes it
        val notify = { nts: String -> send(reply("NOTIFY * HTTP/1.1", "NT: $type", "NTS: $nts", "LOCATION: 127.0.0.1:18081",
            "MAC-ADDR: 66:77:88:99:aa:bb", "CA-NAME: Kitchen", "CA-DEVICE: N25")) }
        notify("ssdp:alive")
        AppHost.waitFor(5000) { service.getDeviceList().size == 2 }
        assertEquals("http://127.0.0.1:18081", service.getDevice("66:77:88:99:aa:bb")!!.descriptionUrl)
        notify("ssdp:byebye")
        AppHost.waitFor(5000) { service.getDevice("66:77:88:99:aa:bb") == null }
        assertEquals(1, service.getDeviceList().size)
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun wrongServiceTypeOrMissingHeadersAreIgnored() {
        // Null cases in order: wrong ST, missing MAC-ADDR, a NOTIFY without LOCATION, a non-200
        // status, and a packet holding only an empty line.
        assertNull(Device.parse(packet(reply("HTTP/1.1 200 OK", "ST: upnp:rootdevice", "LOCATION: http://127.0.0.1:1",
            "MAC-ADDR: 1", "CA-NAME: a", "CA-DEVICE: b"))))
        assertNull(Device.parse(packet(reply("HTTP/1.1 200 OK", "ST: $type", "LOCATION: http://127.0.0.1:1",
            "CA-NAME: a", "CA-DEVICE: b"))))
        assertNull(Device.parse(packet(reply("NOTIFY * HTTP/1.1", "NT: $type", "NTS: ssdp:alive", "MAC-ADDR: 1",
            "CA-NAME: a", "CA-DEVICE: b"))))
        assertNull(Device.parse(packet(reply("HTTP/1.1 404 Not Found", "ST: $type", "LOCATION: http://127.0.0.1:1",
            "MAC-ADDR: 1", "CA-NAME: a", "CA-DEVICE: b"))))
        assertNull(Device.parse(packet("\r\n".toByteArray())))
    }
}
