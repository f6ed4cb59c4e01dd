// Stand-in of the device's radio tuner, for tests and the start example: the FM and DAB station lists
// (a name and a frequency each), the stations on air that a scan finds, the scan itself (pushing the
// Progress, Seek and SeekStop events the app reads), and the recording schedules of stations.
// MusicServerStub hands it the FmRadio/..., Dab/..., Play/FmRadio, Play/Dab and Etc/RecordDel commands.
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

class RadioTuner(
    private val sendEvent: (JSONObject) -> Unit,
    private val spawn: (String, () -> Unit) -> Thread,
    private val play: (Band, Station) -> Unit
) {
    /** One station. FM frequencies are in 1/100 MHz (as FreqMin/FreqMax/FreqStep and Freq), DAB ones in kHz. */
    class Station(var name: String, var freq: Int)

    /** One band: its stations in list order, what a scan finds on air, and the FM range the tuner takes. */
    class Band(val cmd0: String, val src: String, val onAir: List<Station>, val min: Int = 0, val max: Int = 0, val step: Int = 0) {
        val stations = ArrayList<Station>()

        /** The frequency as the list's Left shows it, in MHz. */
        fun left(s: Station): String = if (step == 0) String.format(Locale.ROOT, "%.3f", s.freq / 1000.0)
            else String.format(Locale.ROOT, "%.2f", s.freq / 100.0)
    }

    /** One recording schedule: the station (band, name, frequency), its start "yyyy-MM-dd HH:mm", minutes and switch. */
    class Schedule(val id: Int, val band: Band, val name: String, val freq: Int, var time: String, var duration: Int, var active: Boolean)

    val fm = Band("FmRadio", "FM Radio", listOf(Station("Harbour FM", 8910), Station("Classic Air", 9450),
        Station("City Jazz", 9850), Station("Night Talk", 10420)), 8750, 10800, 5)
    val dab = Band("Dab", "DAB Radio", listOf(Station("Ensemble One", 225648), Station("Folk Nation", 227360),
        Station("Sports Live", 229072)))
    val schedules = ArrayList<Schedule>()
    private var nextId = 1
    /** The running scan's band, and whether a stop was asked for. */
    var scanning: Band? = null
        private set
    private var stopAsked = false
    /** How long the scan takes to tune to a station, and again to find it. */
    var scanStepMillis = 150L

    init {
        fm.stations.addAll(fm.onAir.take(2).map { Station(it.name, it.freq) })
        dab.stations.addAll(dab.onAir.take(2).map { Station(it.name, it.freq) })
    }

    private fun band(cmd0: String) = if (cmd0 == "Dab") dab else fm

    /** The list as X/List answers it and the events carry it. */
    @Synchronized
    fun list(band: Band, into: JSONObject): JSONObject {
        if (band === fm) into.put("FreqMin", fm.min).put("FreqMax", fm.max).put("FreqStep", fm.step)
        return into.put("Result", JSONArray(band.stations.map { JSONObject().put("Left", band.left(it)).put("Right", it.name) }))
    }

    private fun event(band: Band, cmd1: String) = JSONObject().put("Cmd0", band.cmd0).put("Cmd1", cmd1)

    /** Tells the app the band's list has changed. */
    private fun changed(band: Band) = sendEvent(list(band, event(band, "List")))

    /** Answers a radio command, or null when the command is not the tuner's. */
    fun answer(cmd: String, req: JSONObject): JSONObject? {
        val parts = cmd.split("/")
        if (cmd == "Etc/RecordDel") return delSchedules(req)
        if (parts[0] == "Play" && parts.size == 2 && parts[1] in listOf("FmRadio", "Dab")) return playStation(band(parts[1]), req.optInt("Index", -1))
        if (parts.size != 2 || parts[0] !in listOf("FmRadio", "Dab")) return null
        val band = band(parts[0])
        val ok = JSONObject().put("success", true)
        synchronized(this) {
            when (parts[1]) {
                "List" -> return list(band, ok)
                "Seek" -> {
                    if (scanning != null) return fail("a scan is running")
                    if (req.optBoolean("Clear")) band.stations.clear()
                    scanning = band
                    stopAsked = false
                    spawn("stub-radio-scan") { scan(band) }
                    return ok
                }
                "SeekStop" -> {
                    if (scanning == null) return fail("no scan is running")
                    stopAsked = true
                    return ok
                }
                "Del" -> {
                    val indexes = req.optJSONArray("Indexes")?.let { a -> (0 until a.length()).map { a.getInt(it) } }
                        ?: listOf(req.optInt("Index", -1))
                    if (indexes.any { it !in band.stations.indices }) return fail("no such station")
                    for (i in indexes.sortedDescending()) band.stations.removeAt(i)
                }
                "Add", "Set" -> {
                    val name = req.optString("Name")
                    val index = req.optInt("Index", -1)
                    if (name.isBlank()) return fail("a station needs a name")
                    if ((parts[1] == "Set" || band === dab) && index !in band.stations.indices) return fail("no such station")
                    val freq = if (band === fm) req.optInt("Freq", -1) else band.stations[index].freq
                    if (band === fm && (freq !in fm.min..fm.max || (freq - fm.min) % fm.step != 0))
                        return fail("${freq / 100.0} MHz is not a frequency of the band")
                    if (parts[1] == "Add") band.stations.add(Station(name, freq))
                    else band.stations[index].let { it.name = name; it.freq = freq }
                }
                "RecordSet" -> return setSchedule(band, req)
                "RecordList" -> return ok.put("Result", JSONArray(schedules.filter { it.band === band }.map {
                    JSONObject().put("ID", it.id).put("Top", it.name).put("Date", it.time).put("Duration", it.duration).put("Active", it.active)
                }))
                else -> return null
            }
        }
        changed(band)
        return ok
    }

    /** Walks the band's stations on air, as a seek does, adding those not in the list. */
    private fun scan(band: Band) {
        for (s in band.onAir) {
            Thread.sleep(scanStepMillis)
            if (synchronized(this) { stopAsked }) break
            sendEvent(event(band, "Progress").put("Name", band.left(s)))
            Thread.sleep(scanStepMillis)
            val found = synchronized(this) {
                band.stations.none { it.freq == s.freq }.also { if (it) band.stations.add(Station(s.name, s.freq)) }
            }
            if (found) sendEvent(list(band, event(band, "Seek").put("Name", s.name).put("Freq", band.left(s))))
        }
        synchronized(this) { scanning = null }
        sendEvent(list(band, event(band, "SeekStop")))
    }

    private fun playStation(band: Band, index: Int): JSONObject {
        val s = synchronized(this) { band.stations.getOrNull(index)?.let { Station(it.name, it.freq) } } ?: return fail("no such station")
        play(band, s)
        return JSONObject().put("success", true)
    }

    @Synchronized
    private fun setSchedule(band: Band, req: JSONObject): JSONObject {
        val time = req.optString("Time")
        try {
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).apply { isLenient = false }.parse(time)
        } catch (e: Exception) {
            return fail("bad start time $time")
        }
        val duration = req.optInt("Duration")
        if (duration <= 0) return fail("a recording needs a length")
        val active = req.optBoolean("Active")
        if (req.has("ID")) {
            val s = schedules.firstOrNull { it.id == req.optInt("ID") } ?: return fail("no such schedule")
            s.time = time; s.duration = duration; s.active = active
        } else {
            val station = if (band === dab) band.stations.getOrNull(req.optInt("Index", -1))
                else band.stations.firstOrNull { it.freq == req.optInt("Freq") }
            if (station == null) return fail("no such station")
            addSchedule(band, station, time, duration, active)
        }
        return JSONObject().put("success", true)
    }

    /** Schedules a recording of the station; returns its ID. */
    @Synchronized
    fun addSchedule(band: Band, station: Station, time: String, duration: Int, active: Boolean): Int =
        nextId++.also { schedules.add(Schedule(it, band, station.name, station.freq, time, duration, active)) }

    @Synchronized
    private fun delSchedules(req: JSONObject): JSONObject {
        val ids = req.optJSONArray("IDs")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: listOf(req.optInt("ID"))
        if (ids.any { id -> schedules.none { it.id == id } }) return fail("no such schedule")
        schedules.removeAll { it.id in ids }
        return JSONObject().put("success", true)
    }
}
