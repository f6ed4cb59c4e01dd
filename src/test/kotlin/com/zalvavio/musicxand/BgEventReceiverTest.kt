/*
 * Checks BgEventReceiver against a plain ServerSocket on loopback. The receiver opens with an HTTP
 * POST, splits two content-length framed JSON events that arrive in one write, reports
 * onConnected, and calls onDisconnected once the peer closes the socket.
 */
package com.zalvavio.musicxand

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class BgEventReceiverTest {
    @Test
    fun readsFramedEventsAndReportsClosedStreamAsDisconnect() {
        val events = ArrayList<JSONObject>()
        var connected = false
        var disconnected = false
        val handler = object : BgEventReceiver.EventHandler {
            override fun onEventReceived(jsonEvent: JSONObject) { events.add(jsonEvent) }
            override fun onConnected() { connected = true }
            override fun onDisconnected() { disconnected = true }
            override fun onError(msg: String) {}
        }
        // Port 0 lets the system pick a free port, and the backlog of 1 is enough for the one
        // connection.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            BgEventReceiver.connect("127.0.0.1", server.localPort, JSONObject().put("Cmd0", "Observe"), handler)
            server.accept().use { peer ->
                val request = ByteArray(256)
                // A single read of up to 256 bytes; only the request line is checked.
                val n = peer.getInputStream().read(request)
                assertTrue(String(request, 0, n).startsWith("POST / HTTP/1.1\r\n"))
                // two events in one write: the second arrives with the first one's body
                val dev = """{"Cmd0":"Dev","EventID":7}"""
                val play = """{"Cmd0":"NowPlaying","Title":"Song"}"""
                // Each frame is a lower-case content-length header, a blank line and the body.
                // String.length equals the byte count here because the bodies are ASCII.
                peer.getOutputStream().write(("content-length: ${dev.length}\r\n\r\n$dev" +
                        "content-length: ${play.length}\r\n\r\n$play").toByteArray())
                peer.getOutputStream().flush()
                // The wait runs while the peer is still open. Leaving use closes it, and that
                // close is the disconnect waited for below.
                AppHost.waitFor(5000) { events.size == 2 }
            }
            AppHost.waitFor(5000) { disconnected }
        }
        assertTrue(connected)
        assertEquals(7, events[0].getInt("EventID"))
        assertEquals("Song", events[1].getString("Title"))
    }
}
