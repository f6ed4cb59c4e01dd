// Stand-in's Music DB commands (MusicDB/..., Playlist/New, Playlist/Add), for tests and the start
// example. It turns the app's selection shapes (Song IDs, Cat with IDs, Years, Import time filters,
// All with filters and CD numbers) into the library's songs and plays them, adds them to a playlist,
// shows and sets their tags, renames, deletes (IsDel on an IsDelDB device), exports their files (a
// playlist also as an M3U list), sets or clears their replay gain and sets cover art, changing the
// library as each command asks.
// The long ones run as device tasks, as the device does; song files live in the device's storage.
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class MusicDbCommands(private val device: MusicServerStub) {
    private val lib get() = device.library
    private val cats = listOf("Album", "AlbumArtist", "Artist", "Genre", "Composer", "Mood", "Folder")

    init {
        for (c in listOf("Tempo text", "CdYear int", "Gain text")) lib.update("alter table Song add column $c")
        lib.update("create table Art (Cat text, ID int, ImageUrl text, ThumUrl text)")
        lib.update("update Song set CdYear=Year")
    }

    private fun file(path: String) = device.storage.file(path)

    /** The reply to a Music DB command, or null when cmd is not one of them. */
    fun answer(cmd: String, req: JSONObject): JSONObject? {
        val ok = JSONObject().put("success", true)
        val ids by lazy { songs(req) }
        when (cmd.substringBeforeLast('/')) {
            "Playlist/Add" -> return if (ids.isEmpty()) fail("no songs to add")
                else if (lib.addToPlaylist(req.optInt("PlsID", -1), ids)) ok else fail("no playlist ${req.optInt("PlsID", -1)}")
            "MusicDB/Play" -> return if (ids.isEmpty()) fail("no songs") else ok.also { device.enqueue(device.songTracks(ids), req.optInt("Where")) }
            "MusicDB/Del" -> return task("Delete", ids) { id ->
                if (device.isDelDB) lib.update("update Song set IsDel=1 where rowid=?", id) else lib.update("delete from Song where rowid=?", id)
            }
            "MusicDB/GainSet" -> return task("Replay gain", ids) { id ->
                lib.update("update Song set Gain=printf('%.2f dB', -3.0 - (nov_Time % 70) / 10.0) where rowid=?", id)
            }
            "MusicDB/GainClear" -> return task("Replay gain", ids) { id -> lib.update("update Song set Gain=null where rowid=?", id) }
            "MusicDB/Export" -> {
                val into = file(req.optString("Path"))
                if (req.optString("Path").isEmpty() || !into.isDirectory) return fail("no folder ${req.optString("Path")}")
                // playlists go as M3U lists beside their songs' files
                if (ids.isNotEmpty() && req.optString("Cmd2") == "Pls") for (pls in ints(req, "IDs")) device.playlists.let { p ->
                    File(into, p.name(pls) + ".m3u").writeText(p.songs(pls).joinToString("") { file(device.library.song(it)!!.getString("Path")).name + "\n" })
                }
                return task("Export", ids) { id ->
                    val from = file(lib.select("select Path from Song where rowid=?", id).getJSONObject(0).getString("Path"))
                    from.copyTo(File(into, from.name), true)
                }
            }
        }
        return when (cmd) {
            "Playlist/New" -> req.optString("Name").trim().let { name ->
                if (name.isEmpty()) fail("empty name")
                else ok.put("ID", synchronized(lib) { lib.update("insert into Pls (Name) values (?)", name); lib.select("select max(rowid) as ID from Pls").getJSONObject(0).getInt("ID") })
            }
            "MusicDB/Info/Song" -> info("Song.rowid=?", req.optInt("ID"))
            // an album's tags are its first song's, less the song's own
            "MusicDB/Info/Album" -> (if (req.has("CdNo")) info("Song.AlbumID=? and Song.CdNumber=?", req.optInt("ID"), req.getInt("CdNo"))
                else info("Song.AlbumID=?", req.optInt("ID"))).apply { for (k in listOf("Title", "Track", "Tempo", "Duration", "Replaygain", "Path")) remove(k) }
            "MusicDB/Info/SetTag" -> if (live("Song.rowid=?", req.optInt("ID")).isEmpty()) fail("no song ${req.optInt("ID")}")
                else ok.also { setTags(req.getInt("ID"), req) }
            "MusicDB/Info/SetAlbum" -> {
                val album = req.optInt("ID")
                val name = req.optString("Album").trim()
                // a new name for a whole album renames it; a CD, or a name another album has, moves the songs
                if (name.isNotEmpty() && !req.has("CdNo") && lib.select("select rowid from Album where Name=?", name).length() == 0) {
                    lib.update("update Album set Name=? where rowid=?", name, album)
                    req.remove("Album")
                }
                task("Set album", if (req.has("CdNo")) live("Song.AlbumID=? and Song.CdNumber=?", album, req.getInt("CdNo"))
                    else live("Song.AlbumID=?", album)) { setTags(it, req) }
            }
            "MusicDB/Rename/Song", "MusicDB/Rename/Album", "MusicDB/Rename/Cat" -> rename(req)
            "MusicDB/SetArt/Song" -> setArt(req, "Song", ints(req, "IDs"))
            "MusicDB/SetArt/Album" -> setArt(req, "Album", live("Song.AlbumID=?", req.optInt("ID")))
            "MusicDB/SetArt/Cat" -> req.optString("Cat").let { cat ->
                if (cat !in cats || lib.select("select rowid from $cat where rowid=?", req.optInt("ID")).length() == 0) fail("no $cat ${req.optInt("ID")}")
                else ok.also { art(cat, req.getInt("ID"), req.getJSONObject("CoverArt")) }
            }
            else -> null
        }
    }

    /** The live songs (not marked deleted) that match the condition, in this order (default: the library's). */
    private fun live(where: String, vararg args: Any, order: String = "Song.AlbumID, Song.CdNumber, Song.Track, Song.rowid"): List<Int> =
        lib.select("select rowid as ID from Song where ($where) and IsDel=0 order by $order", *args).let { r -> (0 until r.length()).map { r.getJSONObject(it).getInt("ID") } }

    /** The songs a selection names, in the order it asks (SongOrder, CatOrder, EtcOrder). */
    fun songs(req: JSONObject): List<Int> {
        val where = ArrayList<String>()
        val args = ArrayList<Any>()
        fun any(column: String, values: List<Int>) { where += "Song.$column in (${values.joinToString(",") { "?" }})"; args.addAll(values) }
        val filters = req.optJSONArray("Filters") ?: JSONArray()
        val times = ArrayList<String>()
        for (i in 0 until filters.length()) filters.getJSONObject(i).let { f ->
            when {
                f.has("Cat") -> if (f.getString("Cat") in cats) { where += "Song.${f.getString("Cat")}ID=?"; args += f.getInt("ID") } else return emptyList()
                f.has("Year") -> { where += "Song.Year=?"; args += f.getInt("Year") }
                f.has("SongID") -> { where += "Song.rowid=?"; args += f.getInt("SongID") }
                else -> times += listOfNotNull(
                    f.optLong("Start", -1).takeIf { it >= 0 }?.let { args += it; "Song.ImportTime>=?" },
                    f.optLong("End", -1).takeIf { it >= 0 }?.let { args += it; "Song.ImportTime<?" }
                ).joinToString(" and ", "(", ")")
            }
        }
        // time filters each name one bucket: a song in any of them is chosen
        if (times.isNotEmpty()) where += times.joinToString(" or ", "(", ")")
        when (req.optString("Cmd2")) {
            "Song" -> if (req.has("ID")) any("rowid", listOf(req.getInt("ID"))) else any("rowid", ints(req, "IDs"))
            "Pls" -> any("rowid", ints(req, "IDs").flatMap { device.playlists.songs(it) })
            "Cat" -> if (req.optString("Cat") in cats) any(req.getString("Cat") + "ID", ints(req, "IDs")) else return emptyList()
            "Year" -> any("Year", ints(req, "Years"))
            "Import" -> if (times.isEmpty()) return emptyList()
            "All" -> ints(req, "CdNumbers").takeIf { cds -> cds.isNotEmpty() && cds.all { it > 0 } }?.let { any("CdNumber", it) }
            else -> return emptyList()
        }
        val order = ArrayList<String>()
        req.optString("EtcOrder").takeIf { it == "Song.Year" }?.let { order += it }
        req.optJSONObject("CatOrder")?.takeIf { it.optString("Cat") in cats }?.let { c ->
            val cat = c.getString("Cat")
            order += when (c.optInt("Order")) {
                1 -> "(select Name from $cat where rowid=Song.${cat}ID) collate nocase asc"
                2 -> "(select Name from $cat where rowid=Song.${cat}ID) collate nocase desc"
                else -> "Song.${cat}ID"
            }
        }
        when (req.optInt("SongOrder")) {
            1 -> order += "Song.Name collate nocase asc"
            2 -> order += "Song.Name collate nocase desc"
        }
        val songs = live(where.joinToString(" and ").ifEmpty { "1" }, *args.toTypedArray(), order = (order + "Song.AlbumID, Song.CdNumber, Song.Track, Song.rowid").joinToString(","))
        // songs or items named by ID come in the order named, unless a song order is asked
        if (req.optInt("SongOrder") != 0) return songs
        return when (req.optString("Cmd2")) {
            "Song" -> ints(req, "IDs").filter { it in songs }.ifEmpty { songs }
            "Cat" -> lib.categorySongs(req.getString("Cat"), ints(req, "IDs")).filter { it in songs }
            else -> songs
        }
    }

    /** The tags of the first song that matches, as MusicDB/Info replies them: the song's, with its tempo, CD year and gain. */
    private fun info(where: String, vararg args: Any): JSONObject {
        val song = live(where, *args).firstOrNull()?.let { lib.songInfo(it)?.put("ID", it) } ?: return fail("no such item")
        val extra = lib.select("select Tempo, CdYear, Gain as Replaygain, AlbumID from Song where rowid=?", song.getInt("ID")).getJSONObject(0)
        val reply = JSONObject().put("success", true)
        for (k in song.keys().asSequence() + extra.keys().asSequence()) (if (song.has(k)) song else extra).let { if (!it.isNull(k) && k != "ID" && k != "AlbumID") reply.put(k, it.get(k)) }
        reply.put("BitRate", 900).put("SampleRate", 44100).put("Channel", 2).put("Format", song.getString("Path").substringAfterLast('.').uppercase())
        val art = if (where.startsWith("Song.rowid")) artOf("Song", song.getInt("ID")) else artOf("Album", extra.getInt("AlbumID"))
        return reply.put("Art", art?.optString("ImageUrl")?.ifEmpty { art.optString("ThumUrl") } ?: "")
    }

    /** The cover art set on one item (a song, an album or another category's item), or null. */
    fun artOf(cat: String, id: Int): JSONObject? = lib.select("select ImageUrl, ThumUrl from Art where Cat=? and ID=?", cat, id).optJSONObject(0)

    /** Sets one item's cover art (both URLs as the app sends them). */
    fun art(cat: String, id: Int, coverArt: JSONObject) = synchronized(lib) {
        lib.update("delete from Art where Cat=? and ID=?", cat, id)
        lib.update("insert into Art values (?,?,?,?)", cat, id, coverArt.optString("ImageUrl"), coverArt.optString("ThumUrl"))
    }

    /** The row of this category with this name, added when there is none. */
    private fun catId(cat: String, name: String): Int = synchronized(lib) {
        lib.select("select rowid as ID from $cat where Name=?", name).optJSONObject(0)?.getInt("ID")
            ?: lib.update("insert into $cat (Name) values (?)", name).let { lib.select("select max(rowid) as ID from $cat").getJSONObject(0).getInt("ID") }
    }

    /** Writes the tags a SetTag (also the play queue's Play/SetTag) or SetAlbum request carries on one song. */
    fun setTags(id: Int, tags: JSONObject) {
        for (key in tags.keys()) {
            val v = tags.get(key)
            when (key) {
                "Title" -> lib.update("update Song set Name=? where rowid=?", v.toString(), id)
                "AlbumID" -> lib.update("update Song set AlbumID=? where rowid=?", tags.getInt(key), id)
                "Album", "Artist", "Genre", "AlbumArtist", "Composer", "Mood" -> if (v.toString().isNotBlank())
                    lib.update("update Song set ${key}ID=? where rowid=?", catId(key, v.toString().trim()), id)
                "Tempo" -> lib.update("update Song set Tempo=? where rowid=?", v.toString(), id)
                "Track", "Year", "CdYear", "CdNumber" -> lib.update("update Song set $key=? where rowid=?", tags.getInt(key), id)
                "CoverArt" -> art("Song", id, tags.getJSONObject(key))
            }
        }
    }

    private fun rename(req: JSONObject): JSONObject {
        val name = req.optString("Name").trim()
        val id = req.optInt("ID", -1)
        val table = when (req.optString("Cmd2")) { "Song" -> "Song"; "Album" -> "Album"; else -> req.optString("Cat").takeIf { it in cats } ?: return fail("unknown category") }
        if (name.isEmpty()) return fail("empty name")
        if (lib.select("select rowid from $table where rowid=?", id).length() == 0) return fail("no $table $id")
        if (table == "Song") {
            lib.update("update Song set Name=? where rowid=?", name, id)
            return JSONObject().put("success", true)
        }
        // albums and categories are renamed as a device task (the device rewrites their songs' tags)
        return task("Rename", listOf(id), { name }) { lib.update("update $table set Name=? where rowid=?", name, it) }
    }

    private fun setArt(req: JSONObject, cat: String, songs: List<Int>): JSONObject {
        if (songs.isEmpty()) return fail("no songs")
        if (cat == "Album") art("Album", req.getInt("ID"), req.getJSONObject("CoverArt"))
        return task("Cover art", songs) { art("Song", it, req.getJSONObject("CoverArt")) }
    }

    /** Runs one step a song (or item) as a device task and answers that it started; no items is a failure. */
    private fun task(name: String, ids: List<Int>, title: (Int) -> String = { id -> lib.select("select Name from Song where rowid=?", id).optJSONObject(0)?.optString("Name") ?: "" },
                     step: (Int) -> Unit): JSONObject {
        if (ids.isEmpty()) return fail("no songs")
        device.runTask(name, "$name: ${ids.size}", ids.size) { i -> title(ids[i]).also { step(ids[i]) } }
        return JSONObject().put("success", true)
    }
}
