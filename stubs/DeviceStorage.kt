// Stand-in's storage, for tests and the start example: a temporary folder tree whose top folders are
// the device's drives (the browser's roots). It holds the library's song files at their paths
// ("/Music/<album>/<track> <title>.flac" is Music/... here) and an empty Music/Exports folder, and
// answers the browser's listing of it (Browser/Root, Browser/Folder with DirOnly) from the files.
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files

class DeviceStorage(library: MusicLibrary) {
    val root: File = Files.createTempDirectory("stub-storage").toFile()

    init {
        val songs = library.query("select rowid as ID, Path from Song")
        for (i in 0 until songs.length()) songs.getJSONObject(i).let { s ->
            file(s.getString("Path")).apply { parentFile.mkdirs(); writeText("song ${s.getInt("ID")}\n") }
        }
        file("Music/Exports").mkdirs()
    }

    /** The file at a device path: "/Music/x" and "Music/x" name the same file. */
    fun file(path: String) = File(root, path.trimStart('/'))

    fun close() = root.deleteRecursively()

    /** The reply to a browser listing, or null when cmd is not one. */
    fun answer(cmd: String, req: JSONObject): JSONObject? {
        val dir = when (cmd) {
            "Browser/Root" -> root
            "Browser/Folder" -> file(req.optString("Path")).takeIf { req.optString("Path").isNotBlank() && it.isDirectory }
                ?: return JSONObject().put("success", false).put("msg", "no folder ${req.optString("Path")}")
            else -> return null
        }
        val result = JSONArray()
        for (f in dir.listFiles()!!.sortedBy { it.name }) {
            if (!f.isDirectory && req.optBoolean("DirOnly")) continue
            // type bits as the app reads them: a drive (Dev|Hdd|Root) or a folder (Dir), both opened (Sub);
            // a song file (Song|File) can be checked and played
            val type = when {
                dir == root -> 0x100 or 0x200 or 0x4000 or 0x8000 or 0x80
                f.isDirectory -> 0x8000 or 0x80 or 0x10
                else -> 0x10000 or 0x800000 or 0x10 or 0x8
            }
            result.put(JSONObject().put("Path", f.name).put("Type", type).apply { if (!f.isDirectory) put("Size", "${f.length()} B") })
        }
        return JSONObject().put("success", true).put("Result", result)
    }
}
