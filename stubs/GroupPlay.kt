// Group play (multi-room) of the device stand-in: each device's own group-play state (enabled,
// auto-join, idle, client or server, its server, channel, mute), the devices that see each other on
// the network (the stand-in's peers: other stand-ins, each on its own loopback port), and what each
// device answers of the group-play commands the app posts to it.
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class GroupPlay(private val device: MusicServerStub) {
    /** The devices on the network, this one included; one list shared by all of them. */
    var network: MutableList<MusicServerStub> = CopyOnWriteArrayList(listOf(device))
        private set
    private val peers = ArrayList<MusicServerStub>()
    private var isPeer = false

    var enabled = true
    var autoJoin = false
    /** 0 idle, 1 client, 2 server. */
    var status = 0
    /** The server's MAC address, while a client. */
    var server = ""
    /** 0 stereo, 1 left, 2 right. */
    var channel = 0
    var muted = false

    /** The peers a device with group play keeps: a server playing with one client, and an idle device with group play off. */
    fun startPeers() {
        val kitchen = addPeer("Kitchen", "02:00:00:00:00:11", 40) { status = 2 }
        kitchen.play(listOf(1, 2))
        addPeer("Bedroom", "02:00:00:00:00:12", 30) { status = 1; server = kitchen.macAddr; channel = 1 }
        addPeer("Study", "02:00:00:00:00:13", 20) { enabled = false }
    }

    /** Starts a peer of this device's own on its own loopback port, out of discovery, sharing the image port. */
    private fun addPeer(name: String, mac: String, volume: Int, state: GroupPlay.() -> Unit = {}): MusicServerStub {
        val peer = MusicServerStub(name = name, macAddr = mac, model = device.model, ssdpPort = 0, imagePort = device.imagePort).start()
        peer.changeVolume(volume)
        peer.group.apply { network = this@GroupPlay.network; isPeer = true; state() }
        network.add(peer)
        peers.add(peer)
        return peer
    }

    fun stopPeers() {
        peers.forEach { it.stop() }
        peers.clear()
    }

    /** This device as GroupPlay/DevList lists it. */
    fun entry(): JSONObject = JSONObject().put("location", device.location.removePrefix("http://")).put("macAddr", device.macAddr)
        .put("caName", device.name).put("caDevice", device.model).put("Server", server)
        .put("ArtUrl", device.nowPlaying().optString("CoverArt")).put("groupPlayStatus", status).put("volume", device.volume)
        .put("activeChannel", channel).put("enabled", enabled).put("autoJoinEnabled", autoJoin).put("muted", muted)

    private fun clients() = network.filter { it.group.status == 1 && it.group.server == device.macAddr }

    /** The answer to a group-play command, or null when the device's other parts answer it. */
    fun answer(cmd: String, req: JSONObject): JSONObject? = synchronized(network) {
        val ok = JSONObject().put("success", true)
        when (cmd) {
            "GroupPlay/DevList" -> {
                val clients = clients()
                return ok.put("Self", entry()).put("ClientList", JSONArray(clients.map { it.group.entry() }))
                    .put("DevList", JSONArray(network.filter { it !== device && it !in clients }.map { it.group.entry() }))
            }
            "GroupPlay/Enable" -> {
                enabled = req.getBoolean("Enable")
                if (enabled) joinAuto() else leave()
            }
            "GroupPlay/Join" -> if (req.has("Autojoin")) {
                autoJoin = req.getBoolean("Autojoin")
                joinAuto()
            } else {
                val to = network.find { it.macAddr == req.optString("Join") }
                when {
                    !enabled -> return fail("group play is off on ${device.name}")
                    to == null || to.group.status != 2 -> return fail("${req.optString("Join")} is no group play server")
                    else -> { leave(); status = 1; server = to.macAddr }
                }
            }
            "GroupPlay/AllVolume" -> {
                if (status != 2) return fail("${device.name} is no group play server")
                for (d in clients() + device) d.changeVolume(d.volume + req.getInt("VolumeDelta"))
            }
            "GroupPlay/Channel" -> {
                if (!enabled) return fail("group play is off on ${device.name}")
                channel = req.getInt("Channels")
            }
            "Play/SetMute" -> muted = req.getBoolean("Mute")
            // a client that stops leaves its group; a server that stops ends it, and stops its own play
            "Play/Play" -> {
                if (req.optString("Play") != "Stop" || status == 0) return null
                leave()
                changed()
                return if (device.playQueue.isEmpty()) ok else null
            }
            // a peer powered off leaves the network and answers no more
            "Setup/PowerOff" -> {
                if (!isPeer) return null
                leave()
                network.remove(device)
                device.powerOff(req.optBoolean("WOL"))
            }
            else -> return null
        }
        changed()
        return ok
    }

    private fun joinAuto() {
        if (!enabled || !autoJoin || status != 0) return
        network.find { it.group.status == 2 }?.let { status = 1; server = it.macAddr }
    }

    private fun leave() {
        if (status == 2) for (c in clients()) c.group.apply { status = 0; server = "" }
        status = 0
        server = ""
    }

    /** Each device tells its app that the group changed. */
    fun changed() {
        for (d in network) d.sendEvent(JSONObject().put("Cmd0", "GroupPlay").put("DevListUpdated", true))
    }
}
