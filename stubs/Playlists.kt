// Stand-in of the device's playlists, for tests and the start example: they live in the library's Pls
// and PlsSong tables (a song's place in its playlist is its Seq), which the app reads with Query/Song.
// It answers Playlist/Rename/Pls, Del/Pls, Del/Song, Play and Swap from those tables; playing puts
// the playlists' songs into the device's play queue. The auto-play playlist (ID 1) is kept. (Playlist/New,
// Playlist/Add and the playlists' export are MusicDbCommands'.)
package stubs

import org.json.JSONObject

class Playlists(private val device: MusicServerStub) {
    private val lib get() = device.library

    /** The songs of a playlist in its order (Seq). */
    fun songs(plsId: Int): List<Int> = lib.select("select SongID from PlsSong where PlsID=? order by Seq", plsId)
        .let { r -> (0 until r.length()).map { r.getJSONObject(it).getInt("SongID") } }

    /** A playlist's name. */
    fun name(plsId: Int): String = lib.select("select Name from Pls where rowid=?", plsId).getJSONObject(0).getString("Name")

    private fun exists(plsId: Int) = lib.select("select rowid from Pls where rowid=?", plsId).length() > 0

    /** The reply to a playlist command, or null when cmd is not one of them. */
    fun answer(cmd: String, req: JSONObject): JSONObject? {
        val ok = JSONObject().put("success", true)
        val ids = ints(req, "IDs")
        val plsId = req.optInt("PlsID", -1)
        synchronized(lib) {
            when (cmd) {
                "Playlist/Rename/Pls" -> {
                    val name = req.optString("Name").trim()
                    if (!exists(plsId) || plsId == 1) return fail("no playlist $plsId to rename")
                    if (name.isEmpty()) return fail("a playlist needs a name")
                    lib.update("update Pls set Name=? where rowid=?", name, plsId)
                    return ok
                }
                "Playlist/Del/Pls" -> {
                    if (ids.isEmpty() || 1 in ids || ids.any { !exists(it) }) return fail("no playlists $ids to delete")
                    for (id in ids) {
                        lib.update("delete from PlsSong where PlsID=?", id)
                        lib.update("delete from Pls where rowid=?", id)
                    }
                    return ok
                }
                "Playlist/Del/Song" -> {
                    if (!exists(plsId)) return fail("no playlist $plsId")
                    if (ids.isEmpty() || ids.any { it !in songs(plsId) }) return fail("no songs $ids in playlist $plsId")
                    for (id in ids) lib.update("delete from PlsSong where PlsID=? and SongID=?", plsId, id)
                    return ok
                }
                "Playlist/Swap" -> {
                    // the song at Seq Src moves to where the song at Seq Dst is; the songs between shift by one
                    val rows = lib.select("select rowid as Row, Seq from PlsSong where PlsID=? order by Seq", plsId)
                        .let { r -> (0 until r.length()).map { r.getJSONObject(it) } }.toMutableList()
                    val from = rows.indexOfFirst { it.getInt("Seq") == req.optInt("Src", -1) }
                    val to = rows.indexOfFirst { it.getInt("Seq") == req.optInt("Dst", -1) }
                    if (from < 0 || to < 0) return fail("no songs ${req.opt("Src")} or ${req.opt("Dst")} in playlist $plsId")
                    rows.add(to, rows.removeAt(from))
                    rows.forEachIndexed { i, row -> lib.update("update PlsSong set Seq=? where rowid=?", i + 1, row.getInt("Row")) }
                    return ok
                }
            }
        }
        return when (cmd) {
            "Playlist/Play" -> {
                if (ids.isEmpty() || ids.any { !exists(it) }) return fail("no playlists $ids")
                val songs = ids.flatMap { songs(it) }
                if (songs.isEmpty()) return fail("the playlist has no songs")
                device.enqueue(device.songTracks(songs), req.optInt("Where"))
                ok
            }
            else -> null
        }
    }
}
