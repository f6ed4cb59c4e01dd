// The device stand-in's CD drive: a CD in the drive (its tracks' lengths, and its album and track
// data as each metadata source tells it), the source chosen and the rip format; what the drive answers of the AudioCd commands (list, play, info, eject, rip info,
// rip, which runs as a device task and adds the ripped songs to the library).
package stubs

import org.json.JSONArray
import org.json.JSONObject

class AudioCd(private val device: MusicServerStub, loaded: Boolean) {
    /** One track as a metadata source names it. */
    class CdTrack(val title: String, val artist: String, val genre: String = "", val composer: String = "",
                  val mood: String = "", val tempo: String = "")

    /** The album and its tracks as one metadata source tells them. */
    class Metadata(val source: String, val album: String, val albumArtist: String, val year: Int, val cdNumber: Int,
                   val cdTotal: Int, val cover: Boolean, val tracks: List<CdTrack>)

    /** The tracks' lengths in seconds: what the disc itself holds. */
    val times = listOf(221, 190, 256, 248, 305)
    val sources = listOf(
        Metadata("Gracenote", "Harbour Lights (Live)", "The Quiet Harbour", 2020, 1, 1, true, listOf(
            CdTrack("Harbour Lights", "The Quiet Harbour", "Folk", "J. Harbour", "Calm", "Slow"),
            CdTrack("Salt Wind", "The Quiet Harbour", "Folk", "J. Harbour", "Melancholy", "Medium"),
            CdTrack("Lantern Bay", "The Quiet Harbour", "Folk", "J. Harbour", "Bright", "Medium"),
            CdTrack("Grey Morning", "The Quiet Harbour", "Folk", "J. Harbour", "Melancholy", "Slow"),
            CdTrack("Last Ferry", "The Quiet Harbour feat. Mira Vale", "Folk", "M. Vale", "Calm", "Slow"))),
        Metadata("CD-Text", "HARBOUR LIGHTS LIVE", "QUIET HARBOUR", 0, 1, 1, false,
            listOf("HARBOUR LIGHTS", "SALT WIND", "LANTERN BAY", "GREY MORNING", "LAST FERRY").map { CdTrack(it, "QUIET HARBOUR") }))
    val formats = listOf("WAV", "FLAC", "MP3")

    @Volatile var loaded = loaded
        private set
    /** The metadata source chosen (AudioCd/List's and RipInfo's Source). */
    var srrIndex = 0
        private set
    /** The rip format, as the device keeps it: the one the last rip used. */
    var format = 1
        private set
    /** The task of the last rip; it runs while the device lists it. */
    private var ripTask = 0
    val ripping: Boolean get() = ripTask in device.taskIds

    private fun meta() = sources[srrIndex]
    private fun cover(m: Metadata) = if (m.cover) "http://127.0.0.1:${device.imagePort}/AudioCd/${m.source}/cover" else ""

    /** Chooses the source the request names (an index; none or -1 keeps the one chosen). */
    private fun choose(req: JSONObject): JSONObject? {
        val i = req.optInt("Source", -1)
        if (i >= sources.size) return fail("no metadata source $i")
        if (i >= 0) srrIndex = i
        return null
    }

    private fun track(req: JSONObject): Int? = req.optInt("Track", 0).takeIf { it in 1..times.size }

    /** Takes the CD out: the app hears it from a Dev event's AudioCd. */
    fun eject() {
        loaded = false
        device.sendEvent(JSONObject().put("Cmd0", "Dev").put("AudioCd", false))
    }

    /** The answer to an AudioCd command, or null when it is not one. */
    @Synchronized
    fun answer(cmd: String, req: JSONObject): JSONObject? {
        if (!cmd.startsWith("AudioCd/")) return null
        if (!loaded) return fail("There is no CD in the drive")
        val ok = JSONObject().put("success", true)
        val m = meta()
        when (cmd) {
            "AudioCd/List" -> {
                choose(req)?.let { return it }
                val mm = meta()
                return ok.put("Source", JSONArray(sources.map { it.source })).put("SrrIndex", srrIndex).put("Album", mm.album)
                    .put("Result", JSONArray(times.indices.map { i ->
                        JSONObject().put("Track", i + 1).put("Top", mm.tracks[i].title).put("Bot", mm.tracks[i].artist).put("Time", times[i])
                            .apply { if (mm.cover) put("Art", cover(mm)) }
                    }))
            }
            "AudioCd/Play" -> {
                val t = track(req) ?: return fail("no track ${req.opt("Track")}")
                device.enqueue(listOf(MusicServerStub.Track(m.tracks[t - 1].title, m.tracks[t - 1].artist, m.album, times[t - 1],
                    src = "Audio CD", art = cover(m))), 0)
                return ok
            }
            "AudioCd/Info" -> {
                val t = track(req) ?: return fail("no track ${req.opt("Track")}")
                val ct = m.tracks[t - 1]
                return ok.put("Title", ct.title).put("Album", m.album).put("AlbumArtist", m.albumArtist).put("Artist", ct.artist)
                    .put("Genre", ct.genre).put("Mood", ct.mood).put("Tempo", ct.tempo).put("CdYear", m.year).put("CdNumber", m.cdNumber)
                    .put("Duration", times[t - 1]).put("Track", t).put("Source", m.source)
                    .apply { if (m.cover) put("CoverArt", cover(m)) }
            }
            "AudioCd/Eject" -> {
                if (ripping) return fail("The CD is being ripped")
                eject()
                return ok
            }
            "AudioCd/RipInfo" -> {
                choose(req)?.let { return it }
                val mm = meta()
                val tracks = req.optJSONArray("Tracks")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: (1..times.size).toList()
                tracks.firstOrNull { it !in 1..times.size }?.let { return fail("no track $it") }
                return ok.put("Source", JSONArray(sources.map { it.source })).put("SrrIndex", srrIndex).put("Formats", JSONArray(formats)).put("Format", format)
                    .put("Album", mm.album).put("AlbumArtist", mm.albumArtist).put("CdYear", mm.year).put("CdNumber", mm.cdNumber)
                    .put("CdTotal", mm.cdTotal).put("CoverArt", cover(mm))
                    .put("Tracks", JSONArray(tracks.map { t ->
                        val ct = mm.tracks[t - 1]
                        JSONObject().put("Track", t).put("Title", ct.title).put("Artist", ct.artist).put("Genre", ct.genre)
                            .put("Composer", ct.composer).put("Mood", ct.mood).put("Tempo", ct.tempo).put("Year", mm.year)
                    }))
            }
            "AudioCd/Rip" -> return rip(req)
        }
        return fail("unknown command $cmd")
    }

    /** Rips the tracks the request lists, with its tags, as a device task: each step adds one song to the library. */
    private fun rip(req: JSONObject): JSONObject {
        if (ripping) return fail("The CD is being ripped")
        val album = req.optString("Album").trim()
        if (album.isEmpty()) return fail("Enter the album name")
        val fmt = req.optInt("Format", -1)
        if (fmt !in formats.indices) return fail("no format $fmt")
        val tracks = req.optJSONArray("Tracks") ?: JSONArray()
        if (tracks.length() == 0) return fail("No tracks to rip")
        for (i in 0 until tracks.length()) if (tracks.getJSONObject(i).optInt("Track") !in 1..times.size)
            return fail("no track ${tracks.getJSONObject(i).opt("Track")}")
        format = fmt
        val albumArtist = req.optString("AlbumArtist")
        val folder = "/Music/$album"
        val cover = req.optJSONObject("Coverart")?.takeIf { it.optString("ImageUrl").isNotBlank() || it.optString("ThumUrl").isNotBlank() }
        val end = JSONObject().put("msg", "${tracks.length()} tracks ripped to $folder")
        ripTask = device.runTask("Rip", "Rip the Audio CD", tracks.length(), back = true, end = end, skip = false) { i ->
            val t = tracks.getJSONObject(i)
            val n = t.getInt("Track")
            val title = t.optString("Title").ifBlank { "Track $n" }
            val path = "$folder/%02d %s.%s".format(n, title, formats[fmt].lowercase())
            val id = device.library.addSong(JSONObject().put("Title", title).put("Album", album).put("AlbumArtist", albumArtist)
                .put("Artist", t.optString("Artist")).put("Genre", t.optString("Genre")).put("Composer", t.optString("Composer"))
                .put("Mood", t.optString("Mood")).put("Year", t.optInt("Year", req.optString("CD Year").toIntOrNull() ?: 0))
                .put("CdNumber", req.optString("CD Number").toIntOrNull() ?: 1).put("Track", n).put("Duration", times[n - 1]),
                path)
            // the song's file in the device's storage (its tags in it), the tags the library keeps beside, and the form's cover for it and its album
            device.storage.writeSong(id)
            device.library.update("update Song set Tempo=?, CdYear=? where rowid=?", t.optString("Tempo"), req.optString("CD Year").toIntOrNull() ?: 0, id)
            cover?.let { c -> device.musicDb.art("Song", id, c); device.musicDb.art("Album", device.library.select("select AlbumID from Song where rowid=?", id).getJSONObject(0).getInt("AlbumID"), c) }
            title
        }
        return JSONObject().put("success", true)
    }
}
