// Stand-in of the music server's library, for tests and the start example: a small music
// database in an in-memory SQLite engine (org.xerial:sqlite-jdbc) with the tables and columns the
// app's SQL names (Song, Album, AlbumArtist, Artist, Genre, Composer, Mood, Folder, Pls, PlsSong).
// It runs the SQL the app sends with Query/Song, as the device does.
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.sql.Connection
import java.util.Properties

class MusicLibrary {
    private val db: Connection = org.sqlite.JDBC().connect("jdbc:sqlite::memory:", Properties())

    init {
        val now = System.currentTimeMillis() / 1000
        db.createStatement().use { st ->
            for (t in listOf("Album", "AlbumArtist", "Artist", "Genre", "Composer", "Mood", "Folder", "Pls"))
                st.executeUpdate("create table $t (Name text)")
            st.executeUpdate(
                "create table Song (Name text, AlbumID int, ArtistID int, AlbumArtistID int, GenreID int, ComposerID int," +
                    " MoodID int, FolderID int, Year int, CdNumber int, Track int, ImportTime int, IsDel int, nov_Time int, Path text)"
            )
            st.executeUpdate("create table PlsSong (PlsID int, SongID int, Seq int)")
        }
        names("Artist", "Mira Vale", "The Quiet Harbour", "Northbound Trio", "Elin Sarto")
        names("AlbumArtist", "Unknown", "The Quiet Harbour", "Mira Vale", "Northbound Trio")
        names("Album", "Low Tide", "Glass Orchard", "Winter Roads", "Sketches")
        names("Folder", "Low Tide", "Glass Orchard", "Winter Roads", "Sketches")
        names("Genre", "Folk", "Jazz", "Ambient")
        names("Composer", "M. Vale", "J. Harbour", "T. Lind")
        names("Mood", "Calm", "Bright", "Melancholy")
        names("Pls", "Auto Play", "Evening")
        // name, album (also its folder), artist, album artist, genre, composer, mood, year, cd, track, seconds, days since import
        val songs = listOf(
            listOf("Harbour Lights", 1, 2, 2, 1, 2, 1, 2019, 1, 1, 214, 1),
            listOf("Salt Wind", 1, 2, 2, 1, 2, 3, 2019, 1, 2, 187, 1),
            listOf("Grey Morning", 1, 2, 2, 3, 2, 3, 2019, 1, 3, 242, 1),
            listOf("Ebb", 1, 2, 2, 3, 2, 1, 2019, 2, 1, 305, 1),
            listOf("Driftwood Song", 1, 2, 2, 1, 2, 2, 2019, 2, 2, 199, 1),
            listOf("Glass Orchard", 2, 1, 3, 2, 1, 2, 2021, 1, 1, 256, 5),
            listOf("Paper Birds", 2, 1, 3, 2, 1, 2, 2021, 1, 2, 173, 5),
            listOf("Open Window", 2, 1, 3, 2, 1, 1, 2021, 1, 3, 221, 5),
            listOf("Winter Roads", 3, 3, 4, 2, 3, 3, 2016, 1, 1, 330, 40),
            listOf("Northern Line", 3, 3, 4, 2, 3, 2, 2016, 1, 2, 268, 40),
            listOf("Snowfield", 3, 3, 4, 3, 3, 1, 2016, 1, 3, 401, 200),
            listOf("Sketch No. 1", 4, 4, 1, 3, 3, 1, 2023, 1, 1, 95, 800),
            listOf("Sketch No. 2", 4, 1, 1, 3, 1, 2, 2023, 1, 2, 112, 800)
        )
        db.prepareStatement("insert into Song values (?,?,?,?,?,?,?,?,?,?,?,?,0,?,?)").use { ps ->
            for (s in songs) {
                for (i in 0..6) ps.setObject(i + 1, s[i])
                ps.setObject(8, s[1])
                for (i in 7..9) ps.setObject(i + 2, s[i])
                ps.setLong(12, now - (s[11] as Int) * 86400L + 60)
                ps.setObject(13, s[10])
                ps.setString(14, "/Music/" + nameList("Folder")[s[1] as Int - 1] + "/%02d %s.flac".format(s[9], s[0]))
                ps.executeUpdate()
            }
        }
        db.prepareStatement("insert into PlsSong values (2,?,?)").use { ps ->
            listOf(2, 6, 10).forEachIndexed { i, id -> ps.setInt(1, id); ps.setInt(2, i + 1); ps.executeUpdate() }
        }
    }

    private fun names(table: String, vararg values: String) {
        db.prepareStatement("insert into $table (Name) values (?)").use { ps ->
            for (v in values) { ps.setString(1, v); ps.executeUpdate() }
        }
    }

    private fun nameList(table: String): List<String> = query("select Name from $table order by rowid").let { r ->
        (0 until r.length()).map { r.getJSONObject(it).getString("Name") }
    }

    /** Runs one SELECT and returns its rows as objects keyed by column label; SQL errors are thrown. */
    @Synchronized
    fun query(sql: String): JSONArray = db.createStatement().use { st -> st.executeQuery(sql).use { rows(it) } }

    /** Runs one SELECT with its values as parameters (?), rows as query() gives them. */
    @Synchronized
    fun select(sql: String, vararg args: Any): JSONArray = db.prepareStatement(sql).use { ps ->
        args.forEachIndexed { i, a -> ps.setObject(i + 1, a) }
        ps.executeQuery().use { rows(it) }
    }

    private fun rows(rs: java.sql.ResultSet): JSONArray {
        val rows = JSONArray()
        val meta = rs.metaData
        while (rs.next()) {
            val row = JSONObject()
            for (i in 1..meta.columnCount) row.put(meta.getColumnLabel(i), rs.getObject(i) ?: JSONObject.NULL)
            rows.put(row)
        }
        return rows
    }

    /** A song's tags as Play/SongInfo gives them, or null when there is no such song. */
    fun songInfo(id: Int): JSONObject? = select(
        "select Song.Name as Title, Album.Name as Album, Artist.Name as Artist, Genre.Name as Genre, AlbumArtist.Name as AlbumArtist," +
            " Composer.Name as Composer, Mood.Name as Mood, Song.Track as Track, Song.Year as Year, Song.CdNumber as CdNumber," +
            " (select max(CdNumber) from Song as Cd where Cd.AlbumID=Song.AlbumID) as CdTotal," +
            " Song.nov_Time as Duration, Song.Path as Path from Song left join Album on Song.AlbumID=Album.rowid" +
            " left join Artist on Song.ArtistID=Artist.rowid left join Genre on Song.GenreID=Genre.rowid" +
            " left join AlbumArtist on Song.AlbumArtistID=AlbumArtist.rowid left join Composer on Song.ComposerID=Composer.rowid" +
            " left join Mood on Song.MoodID=Mood.rowid where Song.rowid=?", id
    ).optJSONObject(0)

    /** The songs of one category's ids (cat: Artist, Album, Composer, Genre, ...), by album, CD and track; empty for another cat. */
    fun categorySongs(cat: String, ids: List<Int>): List<Int> {
        if (cat !in listOf("Artist", "Album", "AlbumArtist", "Composer", "Genre", "Mood", "Folder")) return emptyList()
        return ids.flatMap { id ->
            val r = select("select rowid as ID from Song where ${cat}ID=? and IsDel=0 order by AlbumID, CdNumber, Track", id)
            (0 until r.length()).map { r.getJSONObject(it).getInt("ID") }
        }
    }

    /** Adds songs at the end of a playlist (PlsSong); false when there is no such playlist. */
    @Synchronized
    fun addToPlaylist(plsId: Int, songIds: List<Int>): Boolean {
        if (select("select rowid from Pls where rowid=?", plsId).length() == 0) return false
        var seq = select("select ifnull(max(Seq), 0) as Seq from PlsSong where PlsID=?", plsId).getJSONObject(0).getInt("Seq")
        db.prepareStatement("insert into PlsSong values (?,?,?)").use { ps ->
            for (id in songIds) { ps.setInt(1, plsId); ps.setInt(2, id); ps.setInt(3, ++seq); ps.executeUpdate() }
        }
        return true
    }

    /** Runs one statement that changes the library, with its values as parameters (?); returns the rows changed. */
    @Synchronized
    fun update(sql: String, vararg args: Any): Int = db.prepareStatement(sql).use { ps ->
        args.forEachIndexed { i, a -> ps.setObject(i + 1, a) }
        ps.executeUpdate()
    }

    /** Title, artist, album, length (seconds) and path of one song, or null when there is no such song. */
    fun song(id: Int): JSONObject? {
        val r = query(
            "select Song.Name as Title, Artist.Name as Artist, Album.Name as Album, Song.nov_Time as Time, Song.Path as Path from Song" +
                " left join Artist on Song.ArtistID=Artist.rowid left join Album on Song.AlbumID=Album.rowid where Song.rowid=$id"
        )
        return if (r.length() == 0) null else r.getJSONObject(0)
    }

    /** The rowid of the song at this path, or null. */
    @Synchronized
    fun songId(path: String): Int? = db.prepareStatement("select rowid from Song where Path=?").use { ps ->
        ps.setString(1, path)
        ps.executeQuery().use { if (it.next()) it.getInt(1) else null }
    }

    /** Adds a song with these tags at this path, as an import or a scan does (new names join their tables); returns its rowid. */
    @Synchronized
    fun addSong(tags: JSONObject, path: String): Int {
        fun id(table: String, name: String): Int {
            val n = name.ifBlank { "Unknown" }
            db.prepareStatement("select rowid from $table where Name=?").use { ps ->
                ps.setString(1, n)
                ps.executeQuery().use { if (it.next()) return it.getInt(1) }
            }
            names(table, n)
            return id(table, n)
        }
        db.prepareStatement("insert into Song (Name, AlbumID, ArtistID, AlbumArtistID, GenreID, ComposerID, MoodID, FolderID, Year," +
            " CdNumber, Track, ImportTime, IsDel, nov_Time, Path) values (?,?,?,?,?,?,?,?,?,?,?,?,0,?,?)").use { ps ->
            val artist = tags.optString("Artist")
            listOf(tags.optString("Title"), id("Album", tags.optString("Album")), id("Artist", artist),
                id("AlbumArtist", tags.optString("AlbumArtist").ifBlank { artist }), id("Genre", tags.optString("Genre")),
                id("Composer", tags.optString("Composer")), id("Mood", tags.optString("Mood")),
                id("Folder", path.substringBeforeLast('/').substringAfterLast('/')), tags.optInt("Year"), tags.optInt("CdNumber", 1),
                tags.optInt("Track"), System.currentTimeMillis() / 1000, tags.optInt("Duration"), path
            ).forEachIndexed { i, v -> ps.setObject(i + 1, v) }
            ps.executeUpdate()
        }
        return songId(path)!!
    }

    /** Removes the songs at this path or under it (and their playlist entries); returns how many went. */
    @Synchronized
    fun removeSongs(path: String): Int {
        val n = update("delete from Song where Path=? or substr(Path,1,?)=?", path, path.length + 1, "$path/")
        update("delete from PlsSong where SongID not in (select rowid from Song)")
        return n
    }

    @Synchronized
    fun close() = db.close()
}
