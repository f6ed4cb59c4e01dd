// Internet services of the device stand-in: for each service type the device lists in its Dev event
// (IService), a small catalogue of its own, and one account for each service that asks for sign-in.
// Type 2 is an internet radio (stations, favourites, reserved recordings of programmes, a search form),
// the other Airable types (3-8) a music service (albums, playlists, tracks, an add-to-playlist form, a
// search form) behind sign-in, and type 1 the second kind of service (genres, artists, albums, tracks,
// charts, public and the user's playlists, favourites) behind sign-in. It answers the Airable and Qobuz
// commands from that state; playing puts the tracks into the device's queue. Nothing reaches the internet.
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.text.SimpleDateFormat

class InternetServices(private val device: MusicServerStub) {
    /** The one account of a service that asks for sign-in, and whether the user is signed in with it. */
    class Account(val user: String, val pass: String) {
        var signedIn = false
        var lastUser = ""

        /** Signs in with these credentials; false when they are not this account's. */
        fun signIn(user: String, pass: String): Boolean {
            lastUser = user
            signedIn = user == this.user && pass == this.pass
            return signedIn
        }
    }

    class Song(val id: String, val title: String, val artist: String, val album: String, val time: Int)
    class Album(val id: String, val title: String, val artist: String, val genre: String, val year: Int, val plays: Int,
                val songs: List<Song>)
    class Playlist(val id: String, var name: String, val desc: String, val songs: MutableList<Song> = ArrayList())
    class Recording(val id: Int, var name: String, var time: String, var duration: Int, var active: Boolean,
                    val url: String, val logo: String, val desc: String)

    /** A reserved recording's Time as Airable/RecordSet sends it and the Date the list shows. */
    private val dateTime = SimpleDateFormat("yyyy-MM-dd HH:mm").apply { isLenient = false }

    private fun art(path: String) = "http://127.0.0.1:${device.imagePort}/IService/$path"

    /** Albums from "title|artist|genre|year|plays|song:seconds,song:seconds", ids prefix+index. */
    private fun albums(prefix: String, vararg lines: String): List<Album> = lines.mapIndexed { i, line ->
        val f = line.split("|")
        val id = "$prefix${i + 1}"
        Album(id, f[0], f[1], f[2], f[3].toInt(), f[4].toInt(), f[5].split(",").mapIndexed { j, s ->
            Song("$id-${j + 1}", s.substringBefore(":"), f[1], f[0], s.substringAfter(":").toInt())
        })
    }

    // ---------------------------------------------------------------- Airable (types 2-8)

    /** Stations of the radio (type 2): id to name and genre. */
    val stations = listOf("Harbour FM" to "Jazz", "Night Owl Radio" to "Ambient", "Radio Meridian" to "News",
        "Cedar Beats" to "Electronic", "Folk Lantern" to "Folk", "Blue Pier Radio" to "Blues", "Summit Classics" to "Classical")
    val favouriteStations = LinkedHashSet<Int>()
    /** The recordings of radio programmes the device has reserved (Airable/RecordSet). */
    val recordings = ArrayList<Recording>()
    private var nextRecording = 1

    /** The music service's catalogue (types 3-8): albums and the user's playlists. */
    val streamAlbums = albums("a", "Copper Sky|Ada Fenwick|Folk|2020|0|Morning Ferry:212,Lamplight:187,Tidewater:243",
        "Static Bloom|The Marrow Lines|Rock|2022|0|First Light:201,Signal Fire:176,Open Roads:229,Afterglow:254",
        "Low Orbit|Keiko Ames|Electronic|2021|0|Liftoff:198,Drift:305",
        "Granite Hymns|Ada Fenwick|Folk|2017|0|Quarry Song:221,Hollow Oak:199",
        "Paper Cities|The Marrow Lines|Rock|2019|0|Neon Rain:188,Switchback:240",
        "Night Market|Keiko Ames|Electronic|2023|0|Lanterns:230,Steam:214")
    val streamPlaylists = mutableListOf(Playlist("1", "Road Songs", ""), Playlist("2", "Quiet Hours", ""))

    /** One account for each Airable service that asks for sign-in: every type but the radio. */
    val airableAccounts = device.iServices.filter { it.first > 2 }.associate { it.first to Account("listener", "tune-${it.first}") }

    private fun airableName(type: Int) = device.iServices.firstOrNull { it.first == type }?.second

    private fun query(url: String): Map<String, String> = url.substringAfter("?", "").split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    /** One page of a listing: the page the url names (?page=N), and the Next url while more follow. */
    private fun listing(name: String, type: Int, url: String, items: List<JSONObject>): JSONObject {
        val page = query(url)["page"]?.toIntOrNull() ?: 1
        val from = (page - 1) * pageSize
        val next = if (from + pageSize < items.size) "${url.substringBefore("?")}?page=${page + 1}" else ""
        return ok().put("Name", name).put("Type", type).put("Next", next).put("Result", JSONArray(items.drop(from).take(pageSize)))
    }

    private fun item(top: String, url: String, type: Int, bot1: String = "", icon: String = "", art: String = "") =
        JSONObject().put("Top", top).put("Url", url).put("Type", type).put("Bot1", bot1).put("Icon", icon).put("Art", art)

    private fun station(id: Int) = stations[id - 1].let { (name, genre) ->
        val act = if (id in favouriteStations) "Remove from Radio favorites" else "Add to Radio favorites"
        item(name, "station/$id", PLAY or RADIO, genre, art = art("station/$id"))
            .put("Acts", JSONArray().put(JSONObject().put("Name", act).put("Url", "fav/$id")))
    }

    private fun song(s: Song) = item(s.title, "track/${s.id}", PLAY or TRACK, s.artist).put("Album", s.album).put("Time", s.time)
        .put("Codec", "FLAC").put("BitRate", 1411).put("ID", s.id)
        .put("Acts", JSONArray().put(JSONObject().put("Name", "Add to playlist").put("Url", "addto/${s.id}")))

    private fun form(desc: String, ok: String, url: String, vararg inputs: JSONObject) =
        ok().put("Form", true).put("Desc", desc).put("Ok", ok).put("Url", url).put("Inputs", JSONArray(inputs.toList()))

    private fun input(type: String, name: String, key: String, required: Boolean = false) =
        JSONObject().put("Type", type).put("Name", name).put("Key", key).put("Required", required)

    private fun select(name: String, key: String, names: List<String>, keys: List<String>) =
        input("select", name, key).put("Names", JSONArray(names)).put("Keys", JSONArray(keys))

    /** What the radio (type 2) answers to Airable/Url for this url. */
    private fun radio(name: String, url: String): JSONObject {
        val path = url.substringBefore("?")
        val q = query(url)
        return when {
            path.isEmpty() -> listing(name, DIR, url, listOf(item("Stations", "stations", DIR), item("Favourites", "favourites", DIR, icon = "favor"),
                item("Reserved recordings", "recordings", DIR, icon = "rec_list"), item("Search", "search", DIR, icon = "search")))
            path == "stations" -> listing("Stations", RADIO, url, stations.indices.map { station(it + 1) })
            path == "favourites" -> listing("Favourites", RADIO, url, favouriteStations.map { station(it) })
            path == "recordings" -> listing("Reserved recordings", 0, url, recordings.map {
                item(it.name, it.url, RECORD, it.desc, art = it.logo).put("Date", it.time).put("Active", it.active)
                    .put("Duration", it.duration).put("ID", it.id)
            })
            path == "search" && q.isEmpty() -> form("Search stations", "Search", "search", input("text", "Keyword", "q", true),
                select("Genre", "genre", listOf("Any") + stations.map { it.second }, listOf("") + stations.map { it.second }))
            path == "search" -> listing("Search: ${q["q"]}", RADIO, url, stations.indices.map { it + 1 }.filter { id ->
                stations[id - 1].let { it.first.contains(q["q"] ?: "", true) && (q["genre"].isNullOrEmpty() || it.second == q["genre"]) }
            }.map { station(it) })
            path.startsWith("fav/") -> {
                val id = path.substringAfter("/").toIntOrNull()?.takeIf { it in 1..stations.size } ?: return fail("no station $path")
                val added = favouriteStations.add(id)
                if (!added) favouriteStations.remove(id)
                ok().put("Desc", "${stations[id - 1].first} ${if (added) "added to" else "removed from"} favourites")
            }
            else -> fail("no page $url")
        }
    }

    private fun streamSong(id: String) = streamAlbums.flatMap { it.songs }.firstOrNull { it.id == id }

    /** What a music service (types 3-8) answers to Airable/Url for this url. */
    private fun stream(name: String, url: String): JSONObject {
        val path = url.substringBefore("?")
        val id = path.substringAfter("/")
        val q = query(url)
        fun album(a: Album) = item(a.title, "album/${a.id}", DIR, a.artist, art = art("album/${a.id}"))
        return when {
            path.isEmpty() -> listing(name, DIR, url, listOf(item("Albums", "albums", DIR, icon = "albums"),
                item("Playlists", "playlists", DIR, icon = "playlist"), item("Search", "search", DIR, icon = "search"),
                item("Sign out", "logout", LOGOUT, icon = "logout")))
            path == "albums" -> listing("Albums", ART, url, streamAlbums.map { album(it) })
            path == "playlists" -> listing("Playlists", 0, url, streamPlaylists.map {
                item(it.name, "playlist/${it.id}", DIR, "${it.songs.size} tracks", icon = "playlist")
            })
            path.startsWith("album/") -> streamAlbums.firstOrNull { it.id == id }?.let { a ->
                listing(a.title, TRACK or ART, url, a.songs.map { song(it) })
            } ?: fail("no album $id")
            path.startsWith("playlist/") -> streamPlaylists.firstOrNull { it.id == id }?.let { p ->
                listing(p.name, TRACK, url, p.songs.map { song(it) })
            } ?: fail("no playlist $id")
            path == "search" && q.isEmpty() -> form("Search music", "Search", "search", input("text", "Keyword", "q", true))
            path == "search" -> (q["q"] ?: "").let { word ->
                listing("Search: $word", TRACK, url, streamAlbums.flatMap { it.songs }
                    .filter { it.title.contains(word, true) || it.artist.contains(word, true) || it.album.contains(word, true) }.map { song(it) })
            }
            path.startsWith("addto/") -> {
                val s = streamSong(id) ?: return fail("no track $id")
                if (q.isEmpty()) return form("Add ${s.title} to a playlist", "Add", path,
                    select("Playlist", "list", streamPlaylists.map { it.name }, streamPlaylists.map { it.id }))
                val p = streamPlaylists.firstOrNull { it.id == q["list"] } ?: return fail("no playlist ${q["list"]}")
                if (p.songs.none { it.id == s.id }) p.songs.add(s)
                ok().put("Desc", "${s.title} added to ${p.name}")
            }
            else -> fail("no page $url")
        }
    }

    /** The device's queue entry for an item Airable/Play names by its Url, or null when the service has none. */
    private fun airableTrack(type: Int, t: JSONObject): MusicServerStub.Track? {
        val src = airableName(type) ?: return null
        val url = t.optString("Url")
        val id = url.substringAfter("/")
        return when {
            type == 2 && url.startsWith("station/") -> id.toIntOrNull()?.let { stations.getOrNull(it - 1) }?.let {
                MusicServerStub.Track(it.first, it.second, "", 0, src = src, art = art(url))
            }
            type != 2 && url.startsWith("track/") -> streamSong(id)?.let { s ->
                MusicServerStub.Track(s.title, s.artist, s.album, s.time, src = src, art = t.optString("Art"))
            }
            else -> null
        }
    }

    private fun answerAirable(cmd: String, req: JSONObject): JSONObject {
        if (cmd == "Airable/RecordSet") return recordSet(req)
        val type = req.optInt(if (cmd == "Airable/Play") "SvcType" else "Type")
        val name = airableName(type)?.takeIf { type != 1 } ?: return fail("no internet service of type $type")
        val account = airableAccounts[type]
        when (cmd) {
            "Airable/Auth" -> return ok()
            "Airable/Play" -> {
                if (account?.signedIn == false) return fail("Sign in to $name first")
                val arr = req.getJSONArray("Tracks")
                val tracks = (0 until arr.length()).map { airableTrack(type, arr.getJSONObject(it)) ?: return fail("nothing to play at ${arr.getJSONObject(it).optString("Url")}") }
                device.enqueue(tracks, req.optInt("Where"))
                return ok()
            }
            "Airable/Url" -> {
                val url = req.optString("Url")
                if (account != null) {
                    if (req.has("User") && !account.signIn(req.getString("User"), req.optString("Pass"))) return fail("Wrong user name or password")
                    if (url == "logout") return ok().put("Desc", "Signed out").also { account.signedIn = false }
                    if (!account.signedIn) return ok().put("Login", true).put("User", account.lastUser)
                        .apply { if (type == 4 || type == 8) put("Url", "${device.location}/signin/$type") }
                }
                return if (type == 2) radio(name, url) else stream(name, url)
            }
        }
        return fail("unknown command $cmd")
    }

    private fun recordSet(req: JSONObject): JSONObject {
        val time = req.optString("Time")
        try { dateTime.parse(time) } catch (e: Exception) { return fail("no such time: $time") }
        val minutes = req.optInt("Duration")
        if (minutes <= 0) return fail("A recording must last at least a minute")
        val active = req.optBoolean("Active")
        if (req.has("ID")) {
            val r = recordings.firstOrNull { it.id == req.getInt("ID") } ?: return fail("no recording ${req.get("ID")}")
            r.time = time; r.duration = minutes; r.active = active
            return ok().put("Desc", "Recording of ${r.name} changed")
        }
        val name = req.optString("Name")
        recordings.add(Recording(nextRecording++, name, time, minutes, active, req.optString("Url"), req.optString("LogoUrl"), req.optString("Desc")))
        return ok().put("Desc", "Recording of $name reserved for $time")
    }

    // ---------------------------------------------------------------- Qobuz (type 1)

    /** Genres: id to name, the parent's id ("" at the top). */
    val genres = listOf(Triple("1", "Jazz", ""), Triple("2", "Classical", ""), Triple("3", "Rock", ""),
        Triple("11", "Cool Jazz", "1"), Triple("12", "Swing", "1"), Triple("21", "Chamber", "2"), Triple("22", "Symphonic", "2"),
        Triple("31", "Indie", "3"), Triple("32", "Folk Rock", "3"))
    val qAlbums = albums("q", "Blue Hours|Mara Quill|11|2019|900|Slow Rain:245,Tin Roof:198,Late Tram:301",
        "Swing Street|Mara Quill|12|2022|400|Step Lively:180,Corner Band:210",
        "Northern Lights|The Lowland Four|31|2021|1500|Gravel Road:230,Harbour Song:250,Paper Kites:199",
        "Quiet Strings|Ilse Varga|21|2018|300|Sonata in Grey:420,Nocturne:380",
        "Open Fields|The Lowland Four|32|2023|700|Barn Dance:205,Long Way Home:260")
    val qArtists: List<String> get() = qAlbums.map { it.artist }.distinct()
    private val qSongs get() = qAlbums.flatMap { it.songs }
    val publicPlaylists = listOf(Playlist("p1", "Sunday Morning", "Editor's pick", qSongs.filterIndexed { i, _ -> i % 2 == 0 }.toMutableList()),
        Playlist("p2", "Road Trip", "New", qSongs.filterIndexed { i, _ -> i % 3 == 1 }.toMutableList()))
    val userPlaylists = listOf("Focus", "Workout", "Evening", "Dinner", "Wake Up").mapIndexed { i, n -> Playlist("u${i + 1}", n, "") }.toMutableList()
    private var nextPlaylist = userPlaylists.size + 1
    /** The user's favourites by category bit: 1 artists (by name), 2 albums, 4 tracks. */
    val favourites = mapOf(1 to mutableListOf("Ilse Varga"), 2 to mutableListOf("q3"), 4 to mutableListOf("q1-2"))
    val qobuzAccount = Account("member", "hifi-pass")

    private fun category(type: Int) = listOf(Q_ARTIST, Q_ALBUM, Q_TRACK, Q_PLAYLIST).firstOrNull { type and it != 0 } ?: 0

    private fun qItem(id: String, top: String, type: Int, bot1: String, icon: String = "") =
        JSONObject().put("ID", id).put("Top", top).put("Type", type).put("Bot1", bot1).put("Icon", icon)

    private fun qArtist(name: String, type: Int) = qItem(name, name, type or Q_ARTIST, "${qAlbums.count { it.artist == name }} albums", "artist")
    private fun qAlbum(a: Album, type: Int) = qItem(a.id, a.title, type or Q_ALBUM, a.artist).put("Art", art("q/${a.id}"))
    private fun qSong(s: Song, type: Int) = qItem(s.id, s.title, type or Q_TRACK, s.artist).put("Time", s.time).put("Album", s.album)
    private fun qPlaylist(p: Playlist, type: Int) = qItem(p.id, p.name, type or Q_PLAYLIST, "${p.songs.size} tracks", "playlist")
    private fun qGenre(id: String) = genres.first { it.first == id }.let { qItem(it.first, it.second, 0x520, "", "genre") }

    /** One page of a list: Start is the next offset, as the app pages by Start and Total. */
    private fun page(req: JSONObject, items: List<JSONObject>): JSONObject {
        val start = req.optInt("Start")
        val part = items.drop(start).take(minOf(req.optInt("Count", pageSize), pageSize))
        return ok().put("Start", start + part.size).put("Total", items.size).put("Result", JSONArray(part))
    }

    private fun qPlaylistById(id: String) = (userPlaylists + publicPlaylists).firstOrNull { it.id == id }

    private fun answerQobuz(cmd: String, req: JSONObject): JSONObject {
        if (cmd == "Qobuz/Login") {
            if (req.has("User")) return if (qobuzAccount.signIn(req.getString("User"), req.optString("Pass")))
                ok().put("Login", false).put("Desc", "Signed in as ${qobuzAccount.user}") else fail("Wrong user name or password")
            return ok().put("Login", !qobuzAccount.signedIn).put("User", qobuzAccount.lastUser)
        }
        if (!qobuzAccount.signedIn) return fail("Sign in to Qobuz first")
        val type = req.optInt("Type")
        // the section bits a listing's items carry, as the app opens them by these bits: the genre path keeps its genre bit
        val section = type and 0x4F0
        val ids = req.optJSONArray("IDs")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        val id = req.optString("ID")
        when (cmd) {
            "Qobuz/Search" -> {
                val word = req.optString("Str")
                val items = when (category(type)) {
                    Q_ARTIST -> qArtists.filter { it.contains(word, true) }.map { qArtist(it, section) }
                    Q_ALBUM -> qAlbums.filter { it.title.contains(word, true) || it.artist.contains(word, true) }.map { qAlbum(it, section) }
                    Q_TRACK -> qSongs.filter { it.title.contains(word, true) || it.artist.contains(word, true) }.map { qSong(it, section) }
                    else -> publicPlaylists.filter { it.name.contains(word, true) }.map { qPlaylist(it, section) }
                }
                return page(req, items)
            }
            "Qobuz/Cat" -> when (category(type)) {
                Q_ARTIST -> return page(req, qAlbums.filter { it.artist == id }.map { qAlbum(it, section) })
                Q_ALBUM -> {
                    val a = qAlbums.firstOrNull { it.id == id } ?: return fail("no album $id")
                    return page(req, a.songs.map { qSong(it, section) }).put("Art", art("q/${a.id}")).put("Album", a.title)
                        .put("Genre", genres.first { it.first == a.genre }.second)
                }
                Q_PLAYLIST -> return page(req, (qPlaylistById(id) ?: return fail("no playlist $id")).songs.map { qSong(it, section) })
                else -> return fail("nothing to list in $id")
            }
            "Qobuz/Recommend" -> {
                if (type and 0x200 != 0) return page(req, when (id) {
                    "last-created" -> publicPlaylists.reversed()
                    "editor-picks" -> publicPlaylists.filter { it.desc == "Editor's pick" }
                    else -> return fail("no chart $id")
                }.map { qPlaylist(it, section) })
                val genre = req.optString("GenreID")
                val inGenre = qAlbums.filter { genre.isEmpty() || it.genre == genre || genres.any { g -> g.first == it.genre && g.third == genre } }
                val chart = when (id) {
                    "new-releases" -> inGenre.sortedByDescending { it.year }
                    "best-sellers", "most-streamed", "most-featured" -> inGenre.sortedByDescending { it.plays }
                    "press-awards", "editor-picks" -> inGenre.filter { it.plays >= 700 }
                    else -> return fail("no chart $id")
                }
                return page(req, chart.map { qAlbum(it, section) })
            }
            "Qobuz/Genre" -> return page(req, genres.filter { it.third == id }.map { qGenre(it.first) })
            "Qobuz/Favorite" -> return page(req, when {
                type and 0x800 != 0 -> favourites.getValue(Q_ARTIST).map { qArtist(it, 0x40) }
                type and 0x100 != 0 -> favourites.getValue(Q_ALBUM).mapNotNull { f -> qAlbums.firstOrNull { it.id == f } }.map { qAlbum(it, 0x40) }
                else -> favourites.getValue(Q_TRACK).mapNotNull { f -> qSongs.firstOrNull { it.id == f } }.map { qSong(it, 0x40) }
            })
            "Qobuz/Playlist" -> return page(req, userPlaylists.map { qPlaylist(it, 0x80) })
            "Qobuz/Add/Favorite", "Qobuz/Del/Favorite" -> {
                val list = favourites[category(type)] ?: return fail("no favourites of type $type")
                if (cmd.contains("Add")) ids.filter { it !in list }.forEach { list.add(it) } else list.removeAll(ids)
                return ok().put("Desc", if (cmd.contains("Add")) "Added to favourites" else "Removed from favourites")
            }
            "Qobuz/Add/Playlist" -> {
                val name = req.optString("Name")
                if (name.isBlank()) return fail("A playlist needs a name")
                userPlaylists.add(Playlist("u${nextPlaylist++}", name, req.optString("Desc")))
                return ok()
            }
            "Qobuz/Del/Playlist" -> return if (userPlaylists.removeIf { it.id == id }) ok() else fail("no playlist $id")
            "Qobuz/Add/Track", "Qobuz/Del/Track" -> {
                val p = userPlaylists.firstOrNull { it.id == id } ?: return fail("no playlist of yours $id")
                if (cmd.contains("Add")) ids.mapNotNull { t -> qSongs.firstOrNull { it.id == t } }.forEach { p.songs.add(it) }
                else p.songs.removeAll { it.id in ids }
                return ok().put("Total", p.songs.size)
            }
            "Qobuz/Play" -> {
                val arr = req.getJSONArray("Tracks")
                val tracks = (0 until arr.length()).map { i ->
                    val s = qSongs.firstOrNull { it.id == arr.getJSONObject(i).optString("ID") } ?: return fail("no track ${arr.getJSONObject(i).optString("ID")}")
                    MusicServerStub.Track(s.title, s.artist, s.album, s.time, src = "Qobuz", art = art("q/${s.id.substringBefore("-")}"))
                }
                device.enqueue(tracks, req.optInt("Where"))
                return ok()
            }
        }
        return fail("unknown command $cmd")
    }

    /** The answer to an internet-service command, or null when the device's other parts answer it. */
    fun answer(cmd: String, req: JSONObject): JSONObject? = synchronized(this) {
        when {
            cmd.startsWith("Airable/") -> answerAirable(cmd, req)
            cmd.startsWith("Qobuz/") -> if (device.iServices.any { it.first == 1 }) answerQobuz(cmd, req) else fail("no Qobuz here")
            else -> null
        }
    }

    companion object {
        /** The most items the device gives in one page. */
        const val pageSize = 4
        // Airable item and listing type bits
        const val DIR = 1; const val TRACK = 4; const val RADIO = 16; const val PLAY = 64; const val ART = 128
        const val LOGOUT = 256; const val RECORD = 512
        // Qobuz category bits
        const val Q_ARTIST = 1; const val Q_ALBUM = 2; const val Q_TRACK = 4; const val Q_PLAYLIST = 8
    }
}
