// Stand-in of the networked music server ("the device") that the app remote-controls, for tests
// and the start example. It listens on 127.0.0.1 only: it answers SSDP M-SEARCH and sends NOTIFY,
// takes the app's JSON POSTs on its HTTP port and answers them from its own state (config, a small
// music library in SQLite, tasks, the play queue), keeps the app's Observe connection open and
// pushes events on it, and serves a one-colour PNG for any image path on the image port.
package stubs

import com.zalvavio.musicxand.common.Device
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class MusicServerStub(
    val name: String = "Music Server Stand-in",
    val macAddr: String = "02:00:00:00:00:01",
    val model: String = "Music Server Stand-in",
    ssdpPort: Int = 0,
    httpPort: Int = 0,
    val imagePort: Int = 50006,
    val fmRadio: Boolean = false,
    val inputEnabled: Boolean = false,
    val groupPlay: Boolean = false,
    val sigma: Boolean = false,
    val scanDB: Boolean = false,
    val isDelDB: Boolean = false,
    val audioCd: Boolean = false,
    val iServices: List<Pair<Int, String>> = listOf(2 to "Internet Radio"),
    val setup: List<String> = listOf("MUSICDB", "AUDIO", "NETWORK", "SYSTEM", "TIME"),
    val inputs: List<Pair<String, String>> = emptyList(),
    /** The time between two steps of a long job (one that runs on in the background): longer, a person can act on it. */
    val longJobStepMillis: Long = 100
) {
    companion object {
        const val serviceType = Device.caudioServiceType
        val loopback: InetAddress = InetAddress.getByName("127.0.0.1")

        // One SSDP socket and one image server per port, shared by the stand-ins using that port.
        private val ssdpSockets = HashMap<Int, SsdpSocket>()
        private val imageServers = HashMap<Int, ImageServer>()
    }

    var ssdpPort: Int = ssdpPort
        private set
    var httpPort: Int = httpPort
        private set
    val location: String get() = "http://127.0.0.1:$httpPort"

    val library = MusicLibrary()
    /** The FM and DAB tuner: its station lists, scans and recording schedules; a station it plays goes into the queue. */
    val radio = RadioTuner(::sendEvent, ::spawn) { band, s ->
        enqueue(listOf(if (band.src == "FM Radio") fmTrack(s.freq) else Track(s.name, band.left(s) + " MHz", band.src, 0, src = band.src)), 0)
    }
    val setupGroups = SetupGroups(this)
    /** The device's storage: its folder tree with its song files, and the network shares added. */
    val storage = DeviceStorage(this)
    val musicDb = MusicDbCommands(this)
    /** The playlists, kept in the library's Pls and PlsSong tables. */
    val playlists = Playlists(this)
    /** The running tasks, as Task/List lists them; each task's skip and stop requests beside. */
    private val tasks = LinkedHashMap<Int, JSONObject>()
    private val taskRequests = HashMap<Int, String>()
    /** Per running task, the EventIDs of the clients that follow its progress: all clients at its start, then as Task/Join and Quit ask. */
    private val followers = HashMap<Int, MutableSet<Int>>()
    private var nextTaskId = 1
    private val queue = ArrayList<Track>()
    val playQueue: List<Track> get() = synchronized(this) { ArrayList(queue) }
    /** The queue's stamp: it changes with each change of the queue, as Play/List's TS. */
    var ts = 1
        private set
    var currPlay = -1
        private set
    var playState = "Stop"
        private set
    var volume = 20
        private set
    var mute = false
        private set
    /** The repeat mode, as NowPlaying's Repeat names it; Remote SHUFFLE steps to the next one. */
    var repeat = "RM_NORMAL"
        private set
    private val repeatModes = listOf("RM_NORMAL", "RM_SHUFFLE", "RM_RANDOM", "RM_ONCE", "RM_R_ONE", "RM_R_ALL")
    /** Whether the device records what it plays; only the FM tuner can be recorded. */
    var recording = false
        private set
    /** The FM tuner's frequency in 10 kHz (8750 is 87.50 MHz); its band and the stations SeekUp stops at are radio.fm's. */
    var fmFreq = 8750
        private set
    /** Play time in milliseconds, as NowPlaying's PlayTime and Play/SetPos's Pos count it. */
    private var playTimeBase = 0L
    private var playStartedAt = 0L

    /** This device's group play and the peers it sees (GroupPlay.kt). */
    val group = GroupPlay(this)

    /** Its CD drive, with a CD in it when audioCd (AudioCd.kt). */
    val cd = AudioCd(this, audioCd)
    /** Its cover-art search (CoverArtSearch.kt). */
    val coverArt = CoverArtSearch(this)

    /** The internet services this device offers, their catalogues and accounts (InternetServices.kt). */
    val services = InternetServices(this)

    private val requestLog = CopyOnWriteArrayList<JSONObject>()
    val requests: List<JSONObject> get() = ArrayList(requestLog)

    private var eventId = 0
    private val observers = CopyOnWriteArrayList<Socket>()
    /** Each Observe connection's EventID, the one its Dev event gave the app. */
    private val clientIds = java.util.concurrent.ConcurrentHashMap<Socket, Int>()
    val observerCount: Int get() = observers.size

    private var server: ServerSocket? = null
    private var acceptThread: Thread? = null
    private var ssdp: SsdpSocket? = null
    private var images: ImageServer? = null
    private val threads = CopyOnWriteArrayList<Thread>()
    private val sockets = CopyOnWriteArrayList<Socket>()
    private var wol: WakeOnLan? = null

    /** Off after Setup/PowerOff: it answers neither HTTP nor SSDP until a magic packet wakes it (if it was turned off with WOL). */
    @Volatile var poweredOn = true
        private set
    /** Whether it was turned off with Wake-on-LAN on. */
    var wakeOnLan = false
        private set
    /** Where its NOTIFY goes when it turns off or wakes: the app's SSDP notify port; 0 sends none. */
    var notifyPort: Int = Integer.getInteger("musicxand.ssdp.notifyport", 0)

    fun start(): MusicServerStub {
        val s = ServerSocket()
        s.bind(InetSocketAddress(loopback, httpPort))
        server = s
        httpPort = s.localPort
        acceptThread = spawn("stub-http-$httpPort") {
            while (!s.isClosed) {
                val c = try { s.accept() } catch (e: Exception) { break }
                sockets.add(c)
                spawn("stub-conn-$httpPort") { serve(c) }
            }
        }
        synchronized(ssdpSockets) {
            val shared = ssdpSockets[ssdpPort] ?: SsdpSocket(ssdpPort).also { ssdpSockets[it.port] = it; it.start() }
            shared.devices.add(this)
            ssdp = shared
            ssdpPort = shared.port
        }
        if (imagePort > 0) synchronized(imageServers) {
            val shared = imageServers[imagePort] ?: ImageServer(imagePort).also { imageServers[imagePort] = it; it.start() }
            shared.users++
            images = shared
        }
        if (groupPlay) group.startPeers()
        Integer.getInteger("musicxand.wol.port", 0).let { if (it > 0) wol = WakeOnLan.add(it, this) }
        return this
    }

    /**
     * Restarts as the device does after a firmware update: a moment after the request it leaves (NOTIFY
     * ssdp:byebye, then it closes its event channel and answers nothing), runs whileDown, and after downMillis
     * is back (NOTIFY ssdp:alive). Returns at once; the restart runs on its own thread.
     */
    fun restart(downMillis: Long, whileDown: () -> Unit = {}) = spawn("stub-restart-$httpPort") {
        Thread.sleep(300)
        if (notifyPort > 0) sendByeBye(notifyPort)
        Thread.sleep(200)
        poweredOn = false
        closeEvents()
        whileDown()
        Thread.sleep(downMillis)
        poweredOn = true
        if (notifyPort > 0) sendAlive(notifyPort)
    }

    fun stop() {
        group.stopPeers()
        wol?.let { WakeOnLan.remove(it, this) }
        wol = null
        ssdp?.let { shared ->
            synchronized(ssdpSockets) {
                shared.devices.remove(this)
                if (shared.devices.isEmpty()) { ssdpSockets.remove(shared.port); shared.close() }
            }
        }
        ssdp = null
        images?.let { shared ->
            synchronized(imageServers) {
                if (--shared.users == 0) { imageServers.remove(imagePort); shared.close() }
            }
        }
        images = null
        server?.close()
        server = null
        acceptThread?.join()
        for (c in sockets) c.close()
        for (t in threads) t.join()
        storage.close()
        library.close()
    }

    /** Sends NOTIFY ssdp:alive to 127.0.0.1:port, as the device announces itself. */
    fun sendAlive(port: Int) {
        ssdp?.devices?.addIfAbsent(this)
        sendNotify(port, "ssdp:alive")
    }

    /** Sends NOTIFY ssdp:byebye to 127.0.0.1:port, as the device does when it leaves: it answers no search until sendAlive. */
    fun sendByeBye(port: Int) {
        ssdp?.devices?.remove(this)
        sendNotify(port, "ssdp:byebye")
    }

    private fun sendNotify(port: Int, nts: String) {
        val text = "NOTIFY * HTTP/1.1\r\nHOST: 127.0.0.1:$port\r\nNT: $serviceType\r\nNTS: $nts\r\n" + headers()
        val bytes = text.toByteArray()
        DatagramSocket(0, loopback).use { it.send(DatagramPacket(bytes, bytes.size, loopback, port)) }
    }

    private fun headers() =
        "LOCATION: $location\r\nMAC-ADDR: $macAddr\r\nCA-NAME: $name\r\nCA-DEVICE: $model\r\nCACHE-CONTROL: max-age=1800\r\n\r\n"

    internal fun answerSearch(socket: DatagramSocket, query: DatagramPacket) {
        val lines = String(query.data, query.offset, query.length).split("\n").map { it.trim() }
        val st = lines.firstOrNull { it.uppercase().startsWith("ST:") }?.substring(3)?.trim()
        if (!lines[0].startsWith("M-SEARCH") || (st != serviceType && st != "ssdp:all")) return
        val text = "HTTP/1.1 200 OK\r\nST: $serviceType\r\n" + headers()
        val bytes = text.toByteArray()
        socket.send(DatagramPacket(bytes, bytes.size, query.socketAddress))
    }

    /** Turns the device off: its event channel closes and it says ssdp:byebye; with wol, a magic packet wakes it. */
    fun powerOff(wol: Boolean) {
        wakeOnLan = wol
        poweredOn = false
        closeEvents()
        if (notifyPort > 0) sendByeBye(notifyPort) else ssdp?.devices?.remove(this)
    }

    /** A magic packet with its MAC address: a device turned off with Wake-on-LAN turns on and announces itself. */
    internal fun wake() {
        if (poweredOn || !wakeOnLan) return
        poweredOn = true
        if (notifyPort > 0) sendAlive(notifyPort) else ssdp?.devices?.addIfAbsent(this)
    }

    /** The IDs of the running tasks, as Task/List lists them. */
    val taskIds: List<Int> get() = synchronized(tasks) { tasks.keys.toList() }

    /** The EventIDs of the clients following this task's progress. */
    fun followers(taskId: Int): Set<Int> = synchronized(tasks) { followers[taskId]?.toSet() ?: emptySet() }

    /** Pushes one event to every open Observe connection (a task's progress: to the clients following it), framed as the app's BgEventReceiver reads it. */
    fun sendEvent(event: JSONObject, task: Int = 0) {
        val to = if (task > 0) followers(task) else null
        for (o in observers) {
            if (to != null && clientIds[o] !in to) continue
            try {
                push(o, event)
            } catch (e: Exception) {
                observers.remove(o)
            }
        }
    }

    private fun push(o: Socket, event: JSONObject) {
        val body = event.toString().toByteArray()
        synchronized(o) { o.getOutputStream().apply { write("content-length: ${body.size}\r\n\r\n".toByteArray() + body); flush() } }
    }

    /** Closes the event channel; the app then returns to the device list. */
    fun closeEvents() {
        for (o in observers) o.close()
        observers.clear()
    }

    private fun devEvent(): JSONObject = JSONObject()
        .put("Cmd0", "Dev").put("EventID", eventId).put("Sigma", sigma).put("ScanDB", scanDB).put("IsDelDB", isDelDB)
        .put("IService", JSONArray(iServices.map { JSONObject().put("Type", it.first).put("Name", it.second) }))
        .put("Setup", JSONArray(setup.map { JSONObject().put("ID", it) }))
        .put("Input", JSONArray(inputs.map { JSONObject().put("Left", it.first).put("Right", it.second) }))
        .put("AudioCd", cd.loaded)

    /** One entry of the play queue: what Play/List lists and NowPlaying shows. song is the library's rowid, or 0. */
    data class Track(val top: String, val bot: String, val album: String, val duration: Int, val song: Int = 0,
                     val file: String = "", val src: String = "Music DB", val art: String = "")

    /** The library's songs as queue entries, in the order given. */
    fun songTracks(songIds: List<Int>): List<Track> = songIds.mapNotNull { id ->
        library.song(id)?.let { Track(it.getString("Title"), it.getString("Artist"), it.getString("Album"), it.getInt("Time"), id,
            it.optString("Path"), art = "http://127.0.0.1:$imagePort/Song/$id") }
    }

    /** Puts these songs in the play queue and plays the first; the app hears it as a NowPlaying event. */
    fun play(songIds: List<Int>) = enqueue(songTracks(songIds), 3)

    /**
     * Adds tracks to the play queue as the app's Where asks: 0 play now (after the current one), 1 last,
     * 2 next, 3 clear the queue and play. 0 and 3 play the first added track; the app hears a NowPlaying event.
     */
    fun enqueue(tracks: List<Track>, where: Int) {
        synchronized(this) {
            if (where == 3) { queue.clear(); currPlay = -1 }
            val at = when (where) { 1 -> queue.size; 0, 2 -> currPlay + 1; else -> 0 }
            queue.addAll(at, tracks)
            ts++
            if (where == 0 || where == 3 || currPlay < 0) setCurrent(if (queue.isEmpty()) -1 else at.coerceAtMost(queue.size - 1),
                if (queue.isEmpty()) "Stop" else "Play")
        }
        sendEvent(nowPlaying())
    }

    /** Plays the song at this index of the play queue, as Play/Index asks; false when there is none. */
    fun playIndex(index: Int): Boolean {
        synchronized(this) {
            if (index !in queue.indices) return false
            setCurrent(index, "Play")
        }
        sendEvent(nowPlaying())
        return true
    }

    /**
     * Runs a device task as the device does: Task Start, one Progress Info a step (step returns the
     * title of the item it worked on), Progress End and Task End, each pushed as an event, steps 100 ms
     * (a long job's, longJobStepMillis) apart. Task/List lists it while it runs; Task/Skip skips a step, Task/Stop ends it early.
     * The progress events go to the clients following it (Task/Join, Task/Quit); at its start, every client.
     * end adds fields to the End events; back tells whether it runs on without the app (a long job: its
     * followers may Quit it), skip whether its steps can be skipped. Returns the task's ID.
     */
    fun runTask(name: String, desc: String, total: Int, back: Boolean = false, end: JSONObject = JSONObject(),
                skip: Boolean = true, step: (Int) -> String): Int {
        val info = JSONObject().put("Name", name).put("Desc", desc).put("Count", 0).put("Total", total)
        val id = synchronized(tasks) {
            nextTaskId++.also { tasks[it] = info.put("TaskID", it); followers[it] = observers.mapNotNull { o -> clientIds[o] }.toMutableSet() }
        }
        sendEvent(JSONObject().put("Cmd0", "Task").put("Cmd1", "Start").put("TaskID", id).put("Name", name).put("Desc", desc))
        spawn("stub-task-$id") {
            var i = 0
            while (i < total && synchronized(tasks) { taskRequests[id] } != "Stop") {
                Thread.sleep(if (back) longJobStepMillis else 100)
                val title = if (synchronized(tasks) { taskRequests.remove(id, "Skip") }) "" else step(i)
                synchronized(tasks) { info.put("Count", ++i) }
                sendEvent(JSONObject().put("Cmd0", "Progress").put("Cmd1", "Info").put("TaskID", id).put("Title", title)
                    .put("Count", i).put("Total", total).put("Back", back).put("Skip", skip).put("Stop", true).put("Disp", "$i/$total"), id)
            }
            synchronized(tasks) { tasks.remove(id); taskRequests.remove(id) }
            for (kind in listOf("Progress", "Task"))
                sendEvent(JSONObject(end.toString()).put("Cmd0", kind).put("Cmd1", "End").put("TaskID", id).put("Name", name),
                    if (kind == "Progress") id else 0)
            synchronized(tasks) { followers.remove(id) }
        }
        return id
    }


    private fun setCurrent(index: Int, state: String) {
        currPlay = index
        playState = state
        playTimeBase = 0
        playStartedAt = System.currentTimeMillis()
    }

    private fun setState(state: String) {
        playTimeBase = playTime()
        playStartedAt = System.currentTimeMillis()
        playState = state
    }

    private fun playTime(): Long =
        if (playState == "Play") playTimeBase + (System.currentTimeMillis() - playStartedAt) else playTimeBase

    /** The FM tuner at this frequency as a queue entry: the frequency above, the station's name (if one is there) below. */
    private fun fmTrack(freq: Int): Track {
        fmFreq = freq
        val name = synchronized(radio) { radio.fm.stations.firstOrNull { it.freq == freq }?.name }
        return Track(String.format(Locale.US, "%.2f MHz", freq / 100.0), name ?: "", "", 0, src = "FM Radio")
    }

    /** Plays the FM tuner at this frequency; the app hears it as a NowPlaying event. */
    fun playFm(freq: Int) = enqueue(listOf(fmTrack(freq)), 3)

    /** FmRadio/SeekUp moves to the next station of the list up or down the band, TuneUp one step of the band. */
    private fun tune(req: JSONObject): JSONObject {
        synchronized(this) {
            if (currPlay < 0 || queue[currPlay].src != "FM Radio") return fail("FM radio is not playing")
            val up = req.optBoolean("Up")
            val fm = radio.fm
            val stations = synchronized(radio) { fm.stations.map { it.freq }.sorted() }
            val freq = if (req.getString("Cmd1") == "SeekUp") (if (up) stations.firstOrNull { it > fmFreq } else stations.lastOrNull { it < fmFreq })
                else (fmFreq + if (up) fm.step else -fm.step).takeIf { it in fm.min..fm.max }
            if (freq == null) return fail("end of the FM band")
            queue[currPlay] = fmTrack(freq)
            ts++
        }
        sendEvent(nowPlaying())
        return JSONObject().put("success", true)
    }

    @Synchronized
    fun nowPlaying(): JSONObject {
        val ev = JSONObject().put("Cmd0", "NowPlaying").put("PlayState", playState).put("Volume", volume).put("Mute", mute)
        val t = if (playState == "Stop" || currPlay < 0) null else queue[currPlay]
        if (t == null) return ev
        return ev.put("Top", t.top).put("Bot", t.bot).put("Album", t.album)
            .put("Duration", t.duration * 1000L).put("PlayTime", playTime()).put("Seek", t.duration > 0)
            .put("Next", currPlay < queue.size - 1).put("Prev", currPlay > 0).put("List", true).put("PlayPause", true)
            .put("Recordable", t.src == "FM Radio").put("Record", recording).put("Src", t.src)
            .put("Format", t.file.substringAfterLast('.', "").uppercase()).put("Repeat", repeat)
            .put("CurrPlay", currPlay).put("Total", queue.size).put("TS", ts)
            .put("CoverArt", t.art)
            .apply { if (t.src == "Input") put("Input", "Input") }
    }

    /** Sets the volume (Play/SetVol); the app hears it as NowPlaying, and group play's list as changed. */
    fun changeVolume(v: Int) {
        synchronized(this) { volume = v.coerceIn(0, 100) }
        sendEvent(nowPlaying())
        group.changed()
    }

    private fun spawn(name: String, body: () -> Unit): Thread {
        val t = object : Thread(name) {
            override fun run() {
                try { body() } finally { threads.remove(this) }
            }
        }
        threads.add(t)
        t.start()
        return t
    }

    private fun serve(c: Socket) {
        try {
            if (!poweredOn) return
            val body = readRequest(c.getInputStream())?.second ?: return
            val req = try { JSONObject(String(body)) } catch (e: Exception) { JSONObject() }
            requestLog.add(req)
            if (req.optString("Cmd0") == "Observe") {
                push(c, synchronized(this) { eventId++; clientIds[c] = eventId; devEvent() })
                push(c, nowPlaying())
                observers.add(c)
                // The app keeps this connection open; reading until EOF tells when it goes.
                while (c.getInputStream().read() >= 0) { }
                observers.remove(c)
                clientIds.remove(c)
                return
            }
            val reply = answer(req).toString().toByteArray()
            c.getOutputStream().apply {
                write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${reply.size}\r\n" +
                    "Connection: close\r\n\r\n").toByteArray() + reply)
                flush()
            }
        } catch (e: Exception) {
        } finally {
            c.close()
            sockets.remove(c)
        }
    }

    private fun answer(req: JSONObject): JSONObject {
        val cmd = listOf("Cmd0", "Cmd1", "Cmd2").map { req.optString(it) }.filter { it.isNotEmpty() }.joinToString("/")
        val ok = JSONObject().put("success", true)
        group.answer(cmd, req)?.let { return it }
        musicDb.answer(cmd, req)?.let { return it }
        services.answer(cmd, req)?.let { return it }
        cd.answer(cmd, req)?.let { return it }
        playlists.answer(cmd, req)?.let { return it }
        when (cmd) {
            "Etc/AppInfo" -> return ok.put("FmRadio", fmRadio).put("Input", inputEnabled).put("GroupPlay", groupPlay)
            "Task/List" -> return ok.put("Tasks", synchronized(tasks) { JSONArray(tasks.values.map { JSONObject(it.toString()) }) })
            "Task/Skip", "Task/Stop" -> synchronized(tasks) {
                val id = req.optInt("TaskID")
                if (id !in tasks) return fail("no task $id")
                taskRequests[id] = req.getString("Cmd1")
                return ok
            }
            "Task/Join", "Task/Quit" -> synchronized(tasks) {
                val ids = if (req.optBoolean("All")) tasks.keys.toList() else listOf(req.optInt("TaskID"))
                if (ids.any { it !in tasks }) return fail("no task ${req.optInt("TaskID")}")
                val client = req.optInt("EventID")
                for (id in ids) followers.getOrPut(id) { HashSet() }.let { if (req.getString("Cmd1") == "Join") it.add(client) else it.remove(client) }
                return ok
            }
            "Etc/CoverArt/Search" -> return coverArt.answer(req)
            "Setup/PowerOff" -> {
                powerOff(req.optBoolean("WOL"))
                return ok
            }
            "Query/Song" -> return try {
                ok.put("Result", library.query(req.getString("Sql")))
            } catch (e: Exception) {
                fail(e.message ?: e.toString())
            }
            "Setup/Group", "Setup/Set" -> return setupGroups.answer(req)
            "Play/SetVol" -> {
                changeVolume(req.optInt("Volume", volume))
                return ok
            }
            "Play/Input" -> {
                val input = inputs.getOrNull(req.optInt("Index", -1)) ?: return fail("no input ${req.opt("Index")}")
                enqueue(listOf(Track(input.first, input.second, "", 0, src = "Input")), 0)
                return ok
            }
            "Play/List" -> synchronized(this) {
                // a page continues the list it was asked for: an older stamp makes the app start again
                val index = req.optInt("Index")
                if (index > 0 && req.optInt("TS") != ts) return fail("the play queue has changed").put("TS", ts)
                val end = if (req.optBoolean("LoadAll")) queue.size else minOf(queue.size, index + req.optInt("PageCnt", 25))
                val page = JSONArray(queue.subList(minOf(index, end), end).map {
                    JSONObject().put("Top", it.top).put("Bot", it.bot).put("Duration", it.duration).put("Song", it.song)
                        .put("File", it.file).put("CoverArt", it.art)
                })
                return ok.put("Result", page).put("Src", queue.getOrNull(maxOf(currPlay, 0))?.src ?: "").put("TS", ts)
                    .put("Total", queue.size).put("CurrPlay", currPlay)
            }
            "Play/Index" -> return if (playIndex(req.optInt("Index", -1))) ok else fail("no song ${req.optInt("Index")} in the play queue")
            "Play/Swap" -> {
                synchronized(this) {
                    val from = req.optInt("Src", -1)
                    val to = req.optInt("Dst", -1)
                    if (from !in queue.indices || to !in queue.indices) return fail("no song $from or $to in the play queue")
                    val playing = queue.getOrNull(currPlay)
                    queue.add(to, queue.removeAt(from))
                    if (playing != null) currPlay = queue.indexOf(playing)
                    ok.put("TS", ++ts)
                }
                sendEvent(nowPlaying())
                return ok
            }
            "Play/Del" -> {
                synchronized(this) {
                    val indexes = ints(req, "Indexes").toSortedSet()
                    if (indexes.isEmpty() || indexes.any { it !in queue.indices }) return fail("no such songs in the play queue")
                    if (currPlay in indexes && playState != "Stop") return fail("the song playing can't be removed")
                    val removedBefore = indexes.count { it < currPlay }
                    for (i in indexes.reversed()) queue.removeAt(i)
                    ts++
                    currPlay = if (currPlay in indexes) minOf(currPlay - removedBefore, queue.size - 1) else currPlay - removedBefore
                }
                sendEvent(nowPlaying())
                return ok
            }
            "Play/SongInfo" -> synchronized(this) {
                val t = queue.getOrNull(req.optInt("Index", -1)) ?: return fail("no song ${req.optInt("Index")} in the play queue")
                val info = library.songInfo(t.song) ?: JSONObject().put("Title", t.top).put("Artist", t.bot).put("Album", t.album)
                    .put("Duration", t.duration).put("Path", t.file)
                return ok.put("Art", t.art).also { r -> info.keys().forEach { r.put(it, info.get(it)) } }
            }
            "Play/SetTag" -> {
                synchronized(this) {
                    val index = req.optInt("Index", -1)
                    if (index !in queue.indices) return fail("no song $index in the play queue")
                    val song = queue[index].song
                    val art = req.optJSONObject("CoverArt")
                    // a library song takes the tags as MusicDB/Info/SetTag sets them, and each of its queue entries shows them
                    if (song > 0) musicDb.setTags(song, req) else if (art == null) return fail("no tag to set")
                    library.song(song)?.let { s -> for (i in queue.indices) if (queue[i].song == song)
                        queue[i] = queue[i].copy(top = s.getString("Title"), bot = s.getString("Artist"), album = s.getString("Album")) }
                    if (art != null) queue[index] = queue[index].copy(art = art.optString("ImageUrl").ifBlank { art.optString("ThumUrl") })
                    ts++
                }
                sendEvent(nowPlaying())
                return ok
            }
            "Play/Play" -> {
                synchronized(this) {
                    if (queue.isEmpty()) return fail("play queue is empty")
                    when (req.optString("Play")) {
                        "Play" -> if (playState == "Stop") setCurrent(maxOf(currPlay, 0), "Play") else setState("Play")
                        "Pause" -> if (playState == "Play") setState("Pause")
                        "Stop" -> { setCurrent(currPlay, "Stop"); recording = false }
                        "Next" -> if (currPlay < queue.size - 1) setCurrent(currPlay + 1, "Play") else return fail("no next song")
                        "Prev" -> if (currPlay > 0) setCurrent(currPlay - 1, "Play") else return fail("no previous song")
                        else -> return fail("unknown Play value")
                    }
                }
                sendEvent(nowPlaying())
                return ok
            }
            "Play/SetPos" -> {
                synchronized(this) {
                    val pos = req.optLong("Pos", -1)
                    if (playState == "Stop" || queue[currPlay].duration == 0) return fail("this source can't seek")
                    if (pos !in 0..queue[currPlay].duration * 1000L) return fail("no position $pos in this song")
                    playTimeBase = pos
                    playStartedAt = System.currentTimeMillis()
                }
                sendEvent(nowPlaying())
                return ok
            }
            "Play/Record" -> {
                synchronized(this) {
                    if (playState == "Stop" || queue[currPlay].src != "FM Radio") return fail("this source can't be recorded")
                    recording = true
                }
                sendEvent(nowPlaying())
                return ok
            }
            "Remote" -> {
                synchronized(this) {
                    when (req.optString("Key")) {
                        "MUTE" -> mute = !mute
                        "SHUFFLE" -> repeat = repeatModes[(repeatModes.indexOf(repeat) + 1) % repeatModes.size]
                        else -> return fail("unknown key ${req.optString("Key")}")
                    }
                }
                sendEvent(nowPlaying())
                return ok
            }
            "FmRadio/SeekUp", "FmRadio/TuneUp" -> return tune(req)
        }
        radio.answer(cmd, req)?.let { return it }
        storage.answer(cmd, req)?.let { return it }
        return fail("unknown command $cmd")
    }

    private class SsdpSocket(port: Int) : Thread("stub-ssdp-$port") {
        val socket = DatagramSocket(port, loopback)
        val port: Int = socket.localPort
        val devices = CopyOnWriteArrayList<MusicServerStub>()

        override fun run() {
            val buf = ByteArray(2048)
            while (!socket.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try { socket.receive(p) } catch (e: Exception) { break }
                for (d in devices) try { d.answerSearch(socket, p) } catch (e: Exception) { }
            }
        }

        fun close() { socket.close(); join() }
    }

    private class ImageServer(port: Int) : Thread("stub-images-$port") {
        val server = ServerSocket()
        var users = 0

        init { server.bind(InetSocketAddress(loopback, port)) }

        override fun run() {
            while (!server.isClosed) {
                val c = try { server.accept() } catch (e: Exception) { break }
                try {
                    c.soTimeout = 5000
                    val path = readRequest(c.getInputStream())?.first?.split(" ")?.getOrNull(1) ?: "/"
                    val png = png(path.hashCode())
                    c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: ${png.size}\r\n" +
                        "Connection: close\r\n\r\n").toByteArray() + png)
                } catch (e: Exception) {
                } finally {
                    c.close()
                }
            }
        }

        fun close() { server.close(); join() }

        /** A 64x64 PNG of one colour taken from the path, so each image differs. */
        private fun png(seed: Int): ByteArray {
            val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            val rgb = 0x404040 or (seed and 0xBFBFBF)
            for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, rgb)
            return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
    }
}

/** Reads one HTTP request: its request line and its body (Content-Length bytes); null at EOF. */
private fun readRequest(input: InputStream): Pair<String, ByteArray>? {
    val head = ByteArrayOutputStream()
    var last = 0
    while (last != 0x0D0A0D0A) {
        val b = input.read()
        if (b < 0) return null
        head.write(b)
        last = (last shl 8) or b
    }
    val lines = head.toString("ISO-8859-1").split("\r\n")
    val len = lines.firstOrNull { it.lowercase().startsWith("content-length:") }?.substringAfter(":")?.trim()?.toIntOrNull() ?: 0
    val body = ByteArray(len)
    var n = 0
    while (n < len) {
        val r = input.read(body, n, len - n)
        if (r < 0) break
        n += r
    }
    return lines[0] to body
}

/** The whole numbers a request holds under this key, none when it has none: for every part of the stand-in. */
fun ints(req: JSONObject, key: String): List<Int> = req.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: emptyList()

/** A reply that says the command was done: for every part of the stand-in. */
fun ok(): JSONObject = JSONObject().put("success", true)

/** A failed reply, with the message the app shows: for every part of the stand-in. */
fun fail(msg: String): JSONObject = JSONObject().put("success", false).put("msg", msg)
