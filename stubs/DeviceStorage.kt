// Stand-in of the device's storage, for tests and the start example: a real folder tree in a
// temporary folder the stand-in creates and fills: an HDD root (the library's songs under Music,
// a playlist file, a picture, the Exports folder the Music DB exports into), a USB root (songs
// not in the library, an ISO file) and the Network root, where each SMB share added gets a folder.
// A song file holds its tags as JSON (no audio); an .iso file is a zip of song files, mounted by
// unpacking it. It answers the Browser commands, MusicDB ScanDB/RemoveDB and (through
// NetworkShares) Smb from this tree; long jobs run as tasks. file() serves the Music DB's
// commands both the device's paths and the library's ("/Music/...").
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class DeviceStorage(private val device: MusicServerStub) {
    companion object {
        // the type bits the device gives each entry
        const val PLAY_TOP = 0x1; const val PLAY_OPTION = 0x2; const val PLAY_CHECK = 0x4; const val PLAY_SELECT = 0x8
        const val CHECK = 0x10; const val FILEMGR = 0x20; const val READONLY = 0x40; const val SUB = 0x80
        const val DEV = 0x100; const val HDD = 0x200; const val USB = 0x400; const val NET = 0x1000; const val ROOT = 0x4000
        const val DIR = 0x8000; const val SONG = 0x10000; const val PLS = 0x20000; const val ISOFILE = 0x100000
        const val ISOROOT = 0x200000; const val IMAGE = 0x400000; const val FILE = 0x800000; const val SCAN = 0x1000000
        const val FOLDER = DIR or SUB or CHECK or PLAY_OPTION or PLAY_CHECK or PLAY_TOP
        const val SONGFILE = SONG or CHECK or PLAY_OPTION or PLAY_CHECK or PLAY_SELECT
        val audio = listOf("flac", "mp3", "wav", "aiff", "caf", "m4a", "ogg", "wma")
        /** The root the library's paths ("/Music/...") are relative to. */
        const val home = "HDD1"
    }

    val base: File = Files.createTempDirectory("musicxand-storage").toFile()
    /** Each root: its type and its capacity in bytes (0: no capacity shown). */
    private val roots = linkedMapOf("HDD1" to Pair(DEV or HDD or ROOT or DIR or SUB or PLAY_TOP, 64L shl 10),
        "USB1" to Pair(DEV or USB or ROOT or DIR or SUB or PLAY_TOP, 16L shl 10), "Network" to Pair(DEV or NET or SUB, 0L))
    private val mounts = HashMap<File, File>()
    /** The folders the device scans into its library (ScanDB devices). */
    val scanned = HashSet<String>()
    val shares = NetworkShares(File(base, "Network"))

    init {
        for (r in roots.keys) File(base, r).mkdirs()
        val ids = device.library.query("select rowid as ID from Song")
        for (i in 0 until ids.length()) writeSong(ids.getJSONObject(i).getInt("ID"))
        scanned.add("$home/Music")
        File(base, "$home/Music/Exports").mkdirs()
        File(base, "HDD1/Music/Evening.m3u").writeText("Low Tide/02 Salt Wind.flac\nGlass Orchard/01 Glass Orchard.flac\n" +
            "Winter Roads/02 Northern Line.flac\n")
        File(base, "HDD1/Pictures").mkdirs()
        File(base, "HDD1/Pictures/harbour.jpg").writeBytes(ByteArray(600) { it.toByte() })
        for ((i, n) in listOf("Morning Call", "Rain on Tin").withIndex())
            writeTags(File(base, "USB1/Ada Brook/0${i + 1} $n.flac"), tags(n, "", "Field Notes", 201 - i * 25, i + 1))
        ZipOutputStream(File(base, "USB1/Live at the Pier.iso").outputStream()).use { zip ->
            for ((i, n) in listOf("Opening", "Tide Song").withIndex()) {
                zip.putNextEntry(ZipEntry("0${i + 1} $n.flac"))
                zip.write(tags(n, "The Quiet Harbour", "Live at the Pier", 240 + i * 30, i + 1).toString().toByteArray())
            }
        }
    }

    private fun tags(title: String, artist: String, album: String, seconds: Int, track: Int) = JSONObject().put("Title", title)
        .put("Artist", artist).put("Album", album).put("Genre", "Folk").put("Year", 2024).put("Track", track).put("Duration", seconds)

    private fun writeTags(f: File, tags: JSONObject) {
        f.parentFile.mkdirs()
        tags.put("Format", f.extension.uppercase()).put("SampleRate", 44100).put("Channel", 2)
        f.writeText(tags.toString())
    }

    /** Writes a song of the library as its file, at its path, holding its tags. */
    fun writeSong(id: Int) = synchronized(this) { device.library.songInfo(id)!!.let { writeTags(file(it.remove("Path") as String), it) } }

    fun tagsOf(f: File): JSONObject = JSONObject(f.readText())

    fun close() { base.deleteRecursively() }

    /** The file or folder of a device path ("HDD1/Music/..."), through mounted ISOs; null for no root or "..". */
    fun resolve(path: String): File? {
        val parts = path.split('/').filter { it.isNotEmpty() }
        if (parts.isEmpty() || parts[0] !in roots || ".." in parts) return null
        var f = File(base, parts[0])
        for (p in parts.drop(1)) f = File(mounts[f] ?: f, p)
        return f
    }

    /** The file at a device path, or at a library path ("/Music/...", under the home root). */
    fun file(path: String): File = resolve(path) ?: File(base, home + "/" + path.trimStart('/'))

    /** The library's path of a device path: relative to the home root, e.g. "/Music/Low Tide/01 Harbour Lights.flac". */
    fun libraryPath(path: String) = "/" + path.removePrefix("$home/")

    private fun sizeText(n: Long) = when {
        n < 1024 -> "$n B"
        n < 1 shl 20 -> String.format(Locale.US, "%.1f KB", n / 1024.0)
        else -> String.format(Locale.US, "%.1f MB", n / 1048576.0)
    }

    private fun type(f: File, path: String): Int {
        if (path.startsWith("Network/") && path.count { it == '/' } == 1) return NET or DIR or SUB or PLAY_TOP or PLAY_OPTION
        val access = if (generateSequence(f) { it.parentFile }.any { it in mounts.values }) READONLY else FILEMGR
        val ext = f.extension.lowercase()
        return access or when {
            f.isDirectory -> FOLDER or (if (path in scanned) SCAN else 0)
            ext in audio -> SONGFILE
            ext == "m3u" -> PLS or SUB or CHECK or PLAY_OPTION or PLAY_TOP
            ext == "iso" -> CHECK or if (f in mounts) ISOROOT or SUB else ISOFILE
            ext == "jpg" || ext == "png" -> IMAGE or CHECK
            else -> FILE or CHECK
        }
    }

    private fun listing(dir: File, path: String, req: JSONObject): JSONArray {
        if (dir.isFile && dir.extension == "m3u")
            return JSONArray(playlist(dir).map { JSONObject().put("Path", it.name).put("Type", SONGFILE or PLS or READONLY) })
        val ext = req.optString("Ext").removePrefix(".").lowercase()
        val out = JSONArray()
        for (f in (mounts[dir] ?: dir).listFiles()!!.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))) {
            var type = type(f, "$path/${f.name}")
            if (req.optBoolean("DirOnly") && type and DIR == 0) continue
            if (req.optBoolean("Image") && type and (DIR or SONG or IMAGE) == 0) continue
            if (ext.isNotEmpty() && type and DIR == 0) if (f.extension.lowercase() == ext) type = type or FILE else continue
            val e = JSONObject().put("Path", f.name).put("Type", type)
            if (f.isFile) e.put("Size", sizeText(f.length()))
            if (type and SONG != 0) tagsOf(f).optString("Art").takeIf { it.isNotEmpty() }?.let { e.put("Art", it) }
            out.put(e)
        }
        return out
    }

    private fun playlist(f: File) = f.readLines().filter { it.isNotBlank() }.map { File(f.parentFile, it) }

    /** The song files at these names in root: each file, and a folder's songs (its sub-folders' too if deep). */
    private fun songs(root: String, names: List<String>, deep: Boolean = true): List<Pair<String, File>> = names.flatMap { n ->
        val at = listOf(root, n).filter { it.isNotEmpty() }.joinToString("/")
        val f = resolve(at) ?: return@flatMap emptyList()
        val top = mounts[f] ?: f
        val all = if (!top.isDirectory) sequenceOf(f) else if (deep) top.walkTopDown() else top.listFiles()!!.asSequence()
        all.filter { it.isFile && it.extension.lowercase() in audio }.sortedBy { it.path }
            .map { at + it.path.removePrefix(top.path) to it }.toList()
    }

    private fun track(path: String, f: File): MusicServerStub.Track = tagsOf(f).let {
        MusicServerStub.Track(it.optString("Title", f.nameWithoutExtension), it.optString("Artist"), it.optString("Album"),
            it.optInt("Duration"), device.library.songId(libraryPath(path)) ?: 0, "/$path", "Browser", it.optString("Art"))
    }

    private fun names(req: JSONObject, key: String): List<String> =
        req.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()

    /** Answers one command from the tree, or null when it is not a storage command. */
    fun answer(cmd: String, req: JSONObject): JSONObject? = synchronized(this) {
        val path = req.optString("Path").trim('/')
        val file = resolve(path)
        val root = req.optString("Root").trim('/')
        when (cmd) {
            "Browser/Root" -> ok().put("Result", JSONArray(roots.map { (name, v) ->
                val used = File(base, name).walkTopDown().filter { it.isFile }.sumOf { it.length() }
                JSONObject().put("Path", name).put("Type", v.first).apply {
                    if (v.second > 0) put("Size", sizeText(v.second)).put("Free", sizeText(v.second - used))
                }
            }))
            "Browser/Folder" -> if (file == null || !((mounts[file] ?: file).isDirectory || file.extension == "m3u")) fail("No such folder: $path")
                else ok().put("Result", listing(file, path, req))
            "Browser/Info/Bot" -> if (file?.isFile != true) fail("No such file: $path") else
                tagsOf(file).let { ok().put("Bot", it.optString("Artist")).put("Duration", it.optInt("Duration")) }
            "Browser/Info/Song" -> if (file?.isFile != true) fail("No such file: $path") else {
                tagsOf(file).put("success", true).put("Path", path)
            }
            "Browser/Info/SetTag", "Browser/SetAlbum" -> {
                val files = if (cmd == "Browser/SetAlbum") names(req, "Files").ifEmpty { null }?.map { resolve("$path/$it") }
                    ?: songs(path, listOf("")).map { it.second } else listOf(file)
                if (files.any { it?.isFile != true }) return fail("No such file")
                for (f in files) {
                    val t = tagsOf(f!!)
                    for (k in req.keys()) when (k) {
                        "Cmd0", "Cmd1", "Cmd2", "EventID", "Path", "Files" -> {}
                        "CoverArt" -> req.getJSONObject(k).let { t.put("Art", it.optString("ImageUrl").ifEmpty { it.optString("ThumUrl") }) }
                        "AlbumID" -> t.put("Album", device.library.select("select Name from Album where rowid=?", req.getInt(k))
                            .optJSONObject(0)?.getString("Name"))
                        else -> t.put(k, req.get(k))
                    }
                    f.writeText(t.toString())
                }
                ok()
            }
            "Browser/Info/Folder" -> {
                if (file?.isDirectory != true) return fail("No such folder: $path")
                val all = file.walkTopDown().filter { it.isFile }.toList()
                val (songs, others) = all.partition { it.extension.lowercase() in audio }
                val end = JSONObject().put("SongCnt", songs.size).put("SongSize", sizeText(songs.sumOf { it.length() }))
                    .put("FileCnt", others.size).put("FileSize", sizeText(others.sumOf { it.length() }))
                device.runTask("Folder info", path, all.size.coerceAtLeast(1), end = end) { all.getOrNull(it)?.name ?: "" }
                ok()
            }
            "Browser/Play" -> {
                val tracks = (songs(root, names(req, "Files")) + songs(root, names(req, "Dirs"), req.optBoolean("SubDir")))
                    .map { track(it.first, it.second) }
                if (tracks.isEmpty()) return fail("No songs to play")
                device.enqueue(tracks, req.optInt("Where"))
                ok()
            }
            "Browser/Pls/Play" -> {
                if (file?.isFile != true) return fail("No such playlist: $path")
                val entries = playlist(file)
                val picked = names(req, "Indexes").ifEmpty { null }?.map { entries[it.toInt()] } ?: entries
                device.enqueue(picked.filter { it.isFile }.map { track(path.substringBeforeLast('/') + "/" + it.relativeTo(file.parentFile).path, it) },
                    req.optInt("Where"))
                ok()
            }
            "Browser/Copy" -> {
                val src = resolve(req.optString("SrcPath"))
                val dst = if (req.optBoolean("Delete")) null else resolve(req.optString("DstPath"))
                if (src?.isDirectory != true || (dst?.isDirectory != true && !req.optBoolean("Delete")))
                    return fail("No such folder: " + if (src?.isDirectory != true) req.optString("SrcPath") else req.optString("DstPath"))
                val list = names(req, "SrcPaths")
                val move = req.optBoolean("Move")
                val name = if (dst == null) "Delete" else if (move) "Move" else "Copy"
                device.runTask(name, req.optString("SrcPath"), list.size) { i ->
                    val f = File(src, list[i])
                    synchronized(this) {
                        if (dst == null) f.deleteRecursively()
                        else if (!File(dst, f.name).exists() || req.optBoolean("Overwrite")) {
                            File(dst, f.name).deleteRecursively()
                            if (move) f.renameTo(File(dst, f.name)) else f.copyRecursively(File(dst, f.name))
                        }
                    }
                    f.name
                }
                ok()
            }
            "Browser/Rename" -> {
                val src = resolve(req.optString("Src"))
                val dst = File(src?.parentFile, req.optString("Dst"))
                when {
                    src?.exists() != true -> fail("No such file: " + req.optString("Src"))
                    dst.exists() -> fail("${dst.name} already exists")
                    else -> { src.renameTo(dst); ok() }
                }
            }
            "Browser/CreateFolder" -> when {
                file == null || file.parentFile?.isDirectory != true -> fail("No such folder: " + path.substringBeforeLast('/'))
                file.exists() -> fail("${file.name} already exists")
                else -> { file.mkdir(); ok() }
            }
            "Browser/IsoMount", "Browser/IsoUnMount" -> {
                if (file?.isFile != true || file.extension != "iso") return fail("No such ISO file: $path")
                if (cmd == "Browser/IsoUnMount") mounts.remove(file)?.deleteRecursively()
                else if (file !in mounts) {
                    val dir = Files.createTempDirectory(base.toPath(), ".iso").toFile()
                    ZipFile(file).use { zip -> for (e in zip.entries()) File(dir, e.name).writeBytes(zip.getInputStream(e).readBytes()) }
                    mounts[file] = dir
                }
                ok()
            }
            "Browser/Import" -> {
                val list = songs(root, names(req, "Paths"))
                device.runTask("Import", root, list.size, back = true, skip = false) { i ->
                    val (p, f) = list[i]
                    val t = tagsOf(f)
                    if (req.optBoolean("Folder")) t.put("Artist", f.parentFile.name)
                    var at = p
                    if (req.optBoolean("Copy")) {
                        at = "$home/Music/${t.optString("Album").ifEmpty { f.parentFile.name }}/${f.name}"
                        synchronized(this) { f.copyTo(resolve(at)!!, true) }
                    }
                    if (device.library.songId(libraryPath(at)) == null) device.library.addSong(t, libraryPath(at))
                    t.optString("Title")
                }
                ok()
            }
            "MusicDB/ScanDB" -> {
                if (file?.isDirectory != true) return fail("No such folder: $path")
                for ((p, f) in songs(path, listOf(""))) if (device.library.songId(libraryPath(p)) == null) device.library.addSong(tagsOf(f), libraryPath(p))
                scanned.add(path)
                ok()
            }
            "MusicDB/RemoveDB" -> {
                if (!scanned.remove(path)) return fail("$path is not in the DB")
                device.library.removeSongs(libraryPath(path))
                ok()
            }
            "Browser/Convert", "Browser/ReplayGain/Set", "Browser/ReplayGain/Clear", "Browser/SetArt" -> {
                val list = songs(root, names(req, if (cmd == "Browser/SetArt") "SongFiles" else "Paths"))
                val format = req.optString("Format").lowercase()
                if (cmd == "Browser/Convert" && format !in audio) return fail("Unknown format: $format")
                val art = req.optJSONObject("CoverArt")?.let { it.optString("ImageUrl").ifEmpty { it.optString("ThumUrl") } }
                device.runTask(cmd.substringAfter('/'), root, list.size) { i ->
                    val f = list[i].second
                    val t = tagsOf(f)
                    synchronized(this) {
                        // ReplayGain/Set gives each song a gain worked out from its Duration tag
                        // rather than from measuring the audio's loudness, as the ReplayGain
                        // standard does. For example, a 221-second song gets -3 - (221 % 60) /
                        // 10.0 = -3 - 4.1 = -7.1 dB.
                        when (cmd) {
                            "Browser/Convert" -> writeTags(File(f.parentFile, f.nameWithoutExtension + "." + format), t)
                            "Browser/ReplayGain/Set" -> f.writeText(t.put("Replaygain", String.format(Locale.US, "%.1f dB",
                                -3 - t.optInt("Duration") % 60 / 10.0)).toString())
                            "Browser/ReplayGain/Clear" -> f.writeText(t.apply { remove("Replaygain") }.toString())
                            else -> f.writeText(t.put("Art", art).toString())
                        }
                    }
                    t.optString("Title")
                }
                ok()
            }
            else -> shares.answer(cmd, req)
        }
    }
}
