/*
 * Runs a background SSDP discovery loop that keeps discoveryService.deviceMap, keyed by MAC
 * address, in step with the devices that answer on the network, and tells every listener in
 * discoveryService.eventListeners about devices that appear, change IP address or disappear.
 * Subclasses supply the socket through createSocket, the outgoing traffic through sendQuery and
 * the cleanup through closeSocket. run retries createSocket until it succeeds, calls sendQuery
 * before every receive, and calls closeSocket once after the loop ends. Each received datagram is
 * parsed into a Device and merged into the map under the map's lock, and a periodic sweep drops
 * entries that have not been refreshed for five minutes.
 */
package com.zalvavio.musicxand

import android.net.wifi.WifiManager
import android.os.SystemClock
import com.zalvavio.musicxand.common.Device
import java.io.IOException
import java.io.InterruptedIOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

private const val DEBUG = false

abstract class SsdpListenerThread(
    val wifiManager: WifiManager, val discoveryService: DiscoveryService
) : Thread() {
    companion object {
        val multicastGroup: InetAddress = InetAddress.getByName(System.getProperty("musicxand.ssdp.address", "239.255.255.250"))
        val port: Int = Integer.getInteger("musicxand.ssdp.port", 1900)
        val notifyPort: Int = Integer.getInteger("musicxand.ssdp.notifyport", port)
        /**
         * Receive timeout in milliseconds that subclasses apply to their socket, so a quiet
         * network still wakes the loop about once a second to query, purge and check the duration
         * limit.
         */
        const val timeout: Int = 1000
        const val caudioServiceType: String = "urn:schemas-cocktailaudio-com:device:CaWebServer:1"

        private fun logDevDiff(oldDev: Device, dev: Device) {
        }
    }

    /**
     * Run limit in seconds, where zero or less means no limit; for example 60 ends the loop at the
     * first check at least 60000 ms after run started.
     */
    var receiveThreadDuration: Int = -1


    /**
     * checks every second if there are new packets available
     */
    override fun run() {
        val buf = ByteArray(1024)
        var timeMarkPurge = SystemClock.elapsedRealtime()
        val timeMarkReceiveThread = SystemClock.elapsedRealtime()

        var socket: DatagramSocket? = null
        loop@ while (!isInterrupted()) {
            if (socket == null) {
                try {
                    // A failed socket creation is retried every second instead of ending the
                    // thread.
                    socket = createSocket()
                } catch (t: Throwable) {
                    WLog.i("socket is not available.. waiting..")
                    sleep(1000)
                    continue
                }
            }

            sendQuery(socket)

            try {
                val packet = DatagramPacket(buf, buf.size)
                socket.receive(packet)
                val dev = Device.parse(packet)

                if (dev != null) {
                    // Map reads and writes here and in the purge below hold the map's monitor, so
                    // other code locking the same map never sees a half-applied change.
                    synchronized(discoveryService.deviceMap) {
                        if (dev.isByeBye) {
                            if (discoveryService.deviceMap.containsKey(dev.macAddr)) {
                                WLog.v("-- device ${dev.caName} disappeared")

                                discoveryService.deviceMap.remove(dev.macAddr)

                                for (l in discoveryService.eventListeners)
                                    l.OnDeviceDisappeared(dev)
                            }
                        } else {
                            if (discoveryService.deviceMap.containsKey(dev.macAddr)) {
                                val oldDev = discoveryService.deviceMap[dev.macAddr]!!
                                // The stored entry is refreshed even when nothing differs; it is
                                // only replaced by the new object when the two differ, and
                                // listeners hear of it only when the IP address moved.
                                val updated = oldDev != dev
                                oldDev.markUpdate()

                                if (updated) {
                                    if (oldDev.ipAddress != dev.ipAddress) {
                                        for (l in discoveryService.eventListeners)
                                            l.OnDeviceIpAddrChanged(dev)
                                    }
                                    logDevDiff(oldDev, dev)
                                    discoveryService.deviceMap.put(dev.macAddr, dev)
                                }
                            } else {
                                WLog.v("++ new device ${dev.caName} found")
                                discoveryService.deviceMap.put(dev.macAddr, dev)

                                for (l in discoveryService.eventListeners)
                                    l.OnDeviceAppeared(dev)
                            }
                        }
                    }
                }

            } catch (e: SocketTimeoutException) {
            } catch (e: InterruptedException) {
                WLog.a(e, "ssdpListenerThread interrupted.")
                break@loop
            } catch (e: InterruptedIOException) {
                WLog.a(e, "ssdpListenerThread interrupted.")
                break@loop
            } catch (e: IOException) {
                WLog.a(e, "IO exception")
            }

            // Every 30 s, entries whose lastUpdated is 5 minutes or more old are removed through
            // the iterator; for example an entry updated at 10000 ms goes on the first sweep at or
            // after 310000 ms.
            if (timeMarkPurge + 30 * 1000 <= SystemClock.elapsedRealtime()) {
                timeMarkPurge = SystemClock.elapsedRealtime()
                synchronized(discoveryService.deviceMap) {
                    val it = discoveryService.deviceMap.iterator()
                    while (it.hasNext()) {
                        val entry = it.next()
                        if (entry.value.lastUpdated + 5 * 60 * 1000 <= SystemClock.elapsedRealtime() ) {
                            it.remove()

                            for (l in discoveryService.eventListeners)
                                l.OnDeviceDisappeared(entry.value)
                        }
                    }
                }
            }

            if (receiveThreadDuration > 0 && timeMarkReceiveThread + receiveThreadDuration*1000 <= SystemClock.elapsedRealtime()) {
                WLog.i("receiveThreadDuration($receiveThreadDuration) expired.")
                break@loop
            }
        }

        // The socket stays null when the loop ended before any creation succeeded, so there is
        // nothing to close.
        if (socket != null)
            closeSocket(socket)

        WLog.i("${this.javaClass.getSimpleName()} stopping..")
    }

    abstract fun createSocket() : DatagramSocket

    abstract fun closeSocket(socket: DatagramSocket)

    abstract fun sendQuery(socket: DatagramSocket)
}
