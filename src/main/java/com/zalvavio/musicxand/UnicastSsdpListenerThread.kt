/*
 * Discovery loop variant that sends SSDP M-SEARCH requests for the device type in
 * caudioServiceType from an unbound datagram socket and receives the unicast replies on that same
 * socket. createSocket holds a reference-counted Wi-Fi multicast lock for as long as the socket is
 * open, and closeSocket releases it and clears discoveryService.queryThreadRunning.
 */
package com.zalvavio.musicxand

import android.net.wifi.WifiManager
import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket

private const val DEBUG = false

class UnicastSsdpListenerThread(
    wifiManager: WifiManager,
    discoveryService: DiscoveryService,
    private val queryInterval: Long = 2000
    ) : SsdpListenerThread(wifiManager, discoveryService) {
    companion object {

        private fun buildSearchQuery(): ByteArray {
            val sb = StringBuilder()
            sb.append("M-SEARCH * HTTP/1.1\n")
            sb.append("Host: ").append(multicastGroup.hostAddress).append(":").append(port).append("\n")
            sb.append("Man: \"ssdp:discover\"\n")
            sb.append("ST: ").append(caudioServiceType).append("\n")
            return sb.toString().toByteArray()
        }

        val queryPacket: ByteArray = buildSearchQuery()
    }

    private lateinit var multiCastLock : WifiManager.MulticastLock
    private var lastQuerySent: Long = 0

    override fun createSocket() : DatagramSocket {
        // No duration limit: this thread runs until it is interrupted.
        receiveThreadDuration = -1

        multiCastLock = wifiManager.createMulticastLock("musicxadroid")
        multiCastLock.setReferenceCounted(true)
        multiCastLock.acquire()
        val socket = DatagramSocket()
        socket.soTimeout = timeout
        return socket
    }

    override fun closeSocket(socket: DatagramSocket) {
        socket.close()
        multiCastLock.release()
        discoveryService.queryThreadRunning = false
    }

    override fun sendQuery(socket: DatagramSocket) {
        // lastQuerySent starts at 0, so the first call sends at once; after that, with the default
        // 2000 ms and the 1 s receive timeout, a query goes out about every second pass of the
        // loop.
        if (lastQuerySent + queryInterval <= SystemClock.elapsedRealtime()) {
            lastQuerySent = SystemClock.elapsedRealtime()

            try {
                val requestPacket = DatagramPacket(queryPacket, queryPacket.size, multicastGroup, port)
                socket.send(requestPacket)
            } catch (t: Throwable) {
                // A failed send is only logged, so the loop keeps listening and retries after the
                // next interval.
                WLog.a(t, "error while sending query")
            }
        }
    }
}
