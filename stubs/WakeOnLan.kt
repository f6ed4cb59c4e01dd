// Stand-in of the device's Wake-on-LAN receiver, for tests and the start example: one UDP socket on
// 127.0.0.1 per port (the musicxand.wol.port the app sends to), shared by the stand-ins using that
// port. It reads magic packets (six 0xFF bytes, then a MAC address sixteen times) and wakes the
// stand-in whose MAC address the packet carries.
package stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.util.concurrent.CopyOnWriteArrayList

internal class WakeOnLan private constructor(val port: Int) : Thread("stub-wol-$port") {
    private val socket = DatagramSocket(port, MusicServerStub.loopback)
    private val devices = CopyOnWriteArrayList<MusicServerStub>()

    override fun run() {
        val buf = ByteArray(1024)
        while (!socket.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            try { socket.receive(p) } catch (e: Exception) { break }
            val mac = magicMac(p.data.copyOf(p.length)) ?: continue
            for (d in devices) if (macBytes(d.macAddr).contentEquals(mac)) d.wake()
        }
    }

    companion object {
        private val sockets = HashMap<Int, WakeOnLan>()

        fun add(port: Int, device: MusicServerStub): WakeOnLan = synchronized(sockets) {
            (sockets[port] ?: WakeOnLan(port).also { sockets[port] = it; it.start() }).also { it.devices.add(device) }
        }

        fun remove(wol: WakeOnLan, device: MusicServerStub) = synchronized(sockets) {
            wol.devices.remove(device)
            if (wol.devices.isEmpty()) { sockets.remove(wol.port); wol.socket.close(); wol.join() }
        }

        /** The MAC address a magic packet carries, or null when the bytes are not one. */
        fun magicMac(data: ByteArray): ByteArray? {
            if (data.size < 102 || (0 until 6).any { data[it] != 0xFF.toByte() }) return null
            val mac = data.copyOfRange(6, 12)
            return mac.takeIf { (1 until 16).all { data.copyOfRange(6 + 6 * it, 12 + 6 * it).contentEquals(mac) } }
        }

        fun macBytes(mac: String) = mac.split(':', '-').map { it.toInt(16).toByte() }.toByteArray()
    }
}
