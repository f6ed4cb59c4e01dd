/*
 * Specializes SsdpListenerThread into a receive-only listener: it opens a MulticastSocket on
 * notifyPort, joins multicastGroup when that address is multicast, and sends nothing. createSocket
 * acquires a Wi‑Fi multicast lock and closeSocket releases it, so the lock is held for exactly as
 * long as the socket is open.
 */
package com.zalvavio.musicxand

import android.net.wifi.WifiManager

import java.net.DatagramSocket
import java.net.MulticastSocket

class MulticastSsdpListenerThread( wifiManager: WifiManager, discoveryService: DiscoveryService) : SsdpListenerThread( wifiManager, discoveryService) {
    private lateinit var multiCastLock: WifiManager.MulticastLock

    companion object {
        private val DEBUG = false
    }

    override fun createSocket(): DatagramSocket {
        receiveThreadDuration = -1 // INFINITE
        multiCastLock = wifiManager.createMulticastLock("musicxadroid")
        multiCastLock.setReferenceCounted(true)
        multiCastLock.acquire()
        // Each failure path releases the lock, and closes the socket once it exists, before
        // rethrowing, so a failed setup holds nothing.
        var socket = try {
            MulticastSocket(notifyPort)
        } catch (e: Exception) {
            multiCastLock.release()
            throw e
        }
        try {
            if (multicastGroup.isMulticastAddress) socket.joinGroup(multicastGroup)
            socket.soTimeout = 1000 // wakeup every second
        } catch (e: Exception) {
            socket.close()
            multiCastLock.release()
            throw e
        }
        return socket
    }

    override fun closeSocket(socket: DatagramSocket) {
        socket.close()
        multiCastLock.release()
    }


    override fun sendQuery(socket: DatagramSocket) {
        // listen only
    }

}
