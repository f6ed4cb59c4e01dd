package com.zalvavio.musicxand.fragment.sql

import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.MusicXDefs.Listing
import com.zalvavio.musicxand.common.MusicXDefs.Sorting
import com.zalvavio.musicxand.data.cmd.common.BaseFilter
import com.zalvavio.musicxand.data.cmd.common.CatFilter
import com.zalvavio.musicxand.data.cmd.common.Category
import com.zalvavio.musicxand.data.cmd.common.FilterUtil
import com.zalvavio.musicxand.data.cmd.common.SongIDFilter
import com.zalvavio.musicxand.data.cmd.common.TimeFilter
import com.zalvavio.musicxand.data.cmd.common.YearFilter

/**
 * SQL Query Builder
 *
 * This class is responsible for building SQL queries based on the provided parameters.
 * It handles the construction of filter conditions, sorting, pagination, and query types.
 */
object SqlQueryBuilder {

    /**
     * Builds a filter condition string based on the provided filters, CD number, and song search text.
     *
     * @param filters List of filter objects
     * @param cdNum Optional CD number to filter by
     * @param songSearch songSearch text to filter by
     * @return A SQL condition string combining all filters
     */
    private fun buildFilter(filters: ArrayList<out BaseFilter>?, cdNum: String?, songSearch: String?): String {
        var arr = ArrayList<String>()

        if (filters != null) {
            for (f in filters) {
                // Filters are matched by exact runtime class name, so a subclass of one of these
                // filters falls through to the error branch.
                val s = when (f::class.java.name) {
                    TimeFilter::class.java.name -> {
                        var r2 = ArrayList<String>()
                        val ft = f as TimeFilter
                        if (ft.Start != null) {
                            // This range includes start and excludes end (start <= ImportTime <
                            // end), as the buckets in buildImportTimeQuery do.
                            r2.add("Song.ImportTime >= " + ft.Start)
                        }
                        if (ft.End != null) {
                            r2.add("Song.ImportTime < " + ft.End)
                        }
                        r2.joinToString(separator = " and ")
                    }

                    CatFilter::class.java.name -> {
                        val fc = (f as CatFilter)
                        when (fc.Cat) {
                            Category.Album -> "Song.AlbumID=" + fc.ID
                            Category.AlbumArtist -> "Song.AlbumArtistID=" + fc.ID
                            Category.Artist -> "Song.ArtistID=" + fc.ID
                            Category.Genre -> "Song.GenreID=" + fc.ID
                            Category.Composer -> "Song.ComposerID=" + fc.ID
                            Category.Mood -> "Song.MoodID=" + fc.ID
                            Category.Folder -> "Song.FolderID=" + fc.ID
                        }
                    }

                    YearFilter::class.java.name -> {
                        val fy = (f as YearFilter)
                        "Song.Year=" + fy.Year
                    }

                    SongIDFilter::class.java.name -> {
                        val fs = (f as SongIDFilter)
                        "Song.rowid=" + fs.SongID
                    }

                    else -> {
                        throw NotImplementedError("An operation is not implemented: unknown filter class")
                    }
                }

                arr.add(s)
            }
        }

        // A non-numeric, null, zero or negative cdNum adds no condition; "2" gives
        // Song.CdNumber=2.
        cdNum?.toIntOrNull()?.let {
            if (it > 0) {
                arr.add("Song.CdNumber=" + it.toString())
            }
        }

        // Only null or empty text is skipped; whitespace-only text still becomes a like condition.
        if(!songSearch.isNullOrEmpty()){
            // single quotes are doubled so the search text stays inside the SQL literal
            arr.add("Song.Name like '%" + songSearch.replace("'", "''") + "%'")
        }

        // With no conditions this returns an empty string, which callers treat as "no where
        // clause".
        return arr.joinToString(separator = " and ")
    }

    /**
     * Checks if the provided filters contain an album category filter.
     *
     * @param filters List of filter objects to check
     * @return true if an album category filter exists, false otherwise
     */
    private fun IsAlbumCatFilter(filters: ArrayList<out BaseFilter>?): Boolean {
        if (filters == null) {
            return false
        }

        for (f in filters) {
            // Exact class-name match, as in buildFilter, so a CatFilter subclass is not recognised
            // here.
            if (f::class.java.name == CatFilter::class.java.name) {
                val cf = f as CatFilter
                if (cf.Cat == Category.Album) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Builds a SQL query for category listings (Artist, Album, etc.) with pagination.
     *
     * @param listing Category type to query (Artist, Album, etc.)
     * @param sorting Sorting option (AtoZ, ZtoA, or default)
     * @param filters Optional list of filters to apply
     * @param searchKeyword Optional search text
     * @param limitFrom Pagination offset
     * @param limitMaxRow Maximum rows to return
     * @return SQL query string
     */
    fun buildCategoryQuery(
        listing: Listing,
        sorting: Sorting,
        filters: ArrayList<out BaseFilter>?,
        searchKeyword: String?,
        limitFrom: Int,
        limitMaxRow: Int
    ): String {
        // Only these listings are accepted because the enum name doubles as the table name and as
        // the Song.<name>ID column used in the joins below.
        when(listing){
            Listing.Album,
            Listing.AlbumArtist,
            Listing.Artist,
            Listing.Genre,
            Listing.Composer,
            Listing.Mood,
            Listing.Folder->{}
            else->{
                // Unknown category listing type
                throw NotImplementedError("An operation is not implemented: " + "BUG: unknown listing category specified ${listing.name}")
            }
        }

        val tableName = listing.name
        val orderName = when (sorting) {
            // COLLATE NOCASE makes the name order case-insensitive; the default falls back to
            // rowid order.
            Sorting.AtoZ -> "${tableName}.Name COLLATE NOCASE ASC"
            Sorting.ZtoA -> "${tableName}.Name COLLATE NOCASE DESC"
            else -> "${tableName}.rowid"
        }

        // Only the filter conditions are built here; the keyword below matches the category's own
        // Name, not the song name.
        val filterStr = buildFilter(filters, null, null)
        val searchStr = if (searchKeyword.isNullOrBlank()) "" else "${tableName}.Name like '%${searchKeyword.replace("'", "''")}%'"
        // Blank parts are dropped so "where" is never followed by a dangling "and"; with no
        // filters and keyword "x" on Album this gives "where Album.Name like '%x%'".
        val whereStr = if (filterStr.isBlank() && searchStr.isEmpty()) "" else "where " + listOf(filterStr, searchStr).filter { it.isNotBlank() }.joinToString(" and ")
        // SQLite "limit offset,count": limitFrom 40 with limitMaxRow 20 returns rows 41 to 60, and
        // limitMaxRow <= 0 returns every row.
        val limitStr = if (limitMaxRow > 0) "limit ${limitFrom},${limitMaxRow}" else ""

        // When true, songs flagged as deleted are excluded through the join condition; since the
        // join is inner, this drops those songs just as a where clause would.
        val isDeleteDB = Global.devIsDelDB == true;

        // Grouping by album gives one row per album; Bot is a bare column in an aggregate query,
        // so SQLite takes the artist name from one of that album's songs.
        if (tableName == Listing.Album.name){
            val query = """
            select
                ${tableName}.rowid as ID,
                ${tableName}.Name as Top,
				artist.Name as Bot
            from Song 
			inner join ${tableName} on Song.${tableName}ID=${tableName}.rowid 
			inner join artist on Song.artistid = artist.rowid ${if (isDeleteDB) "and Song.IsDel=0" else ""}
            ${whereStr}
			group by Song.${tableName}ID
            order by ${orderName}
            ${limitStr}
        """.trimIndent()

            return query
        }

        // distinct collapses the one row per song that the join produces into one row per category
        // entry.
        val query = """
            select distinct
                ${tableName}.rowid as ID,
                ${tableName}.Name as Top
            from Song inner join ${tableName} on Song.${tableName}ID=${tableName}.rowid ${if (isDeleteDB) "and Song.IsDel=0" else ""}
            ${whereStr}
            order by ${orderName}
            ${limitStr}
        """.trimIndent()

        return query
    }

    /**
     * Builds a SQL query to retrieve album CD information with artist details.
     *
     * @param filters Optional list of filters to apply
     * @return SQL query string
     */
    fun buildAlbumCdsQuery(filters: ArrayList<out BaseFilter>?): String {
        // One row per CD of each album. AlbumArtist row 1 is kept out by its join condition, so it
        // adds neither to AlbumArtistCnt nor to AlbumArtistNames.
        val filterStr = buildFilter(filters, null, null)
        val whereStr = if (filterStr.isNullOrBlank()) "" else "where ${filterStr}"

        // list album's cds with album artist and artist counts and names
        val query = """
            select
                Album.rowid as ID,
                Album.Name as Top,
                Song.CdNumber as CdNumber,
                count(distinct AlbumArtist.ROWID) as AlbumArtistCnt,
                group_concat(distinct AlbumArtist.Name) as AlbumArtistNames,
                count(distinct Song.ArtistID) as ArtistCnt,
                group_concat(distinct Artist.Name) as ArtistNames
            from Song
            inner join Album on Song.AlbumID = Album.ROWID ${if (Global.devIsDelDB == true) "and Song.IsDel=0" else ""}
            left outer join AlbumArtist on Song.AlbumArtistID = AlbumArtist.ROWID and AlbumArtist.ROWID <> 1
            left outer join Artist on Song.ArtistID = Artist.ROWID
            ${whereStr}
            group by
                Album.rowid,
                Album.Name,
                Song.CdNumber
            order by
                Song.CdNumber
        """.trimIndent()

        return query
    }

    /**
     * Builds a SQL query for song listings with sorting and filtering.
     *
     * @param sorting Sorting option (AtoZ, ZtoA, or default by album grouping)
     * @param filters Optional list of filters to apply
     * @param cdNum Optional CD number to filter by
     * @param songSearch Optional search text
     * @param limitFrom Pagination offset
     * @param limitMaxRow Maximum rows to return
     * @return SQL query string
     */
    fun buildSongsQuery(sorting:Sorting, filters: ArrayList<out BaseFilter>?, cdNum: String?, songSearch: String?, limitFrom: Int, limitMaxRow: Int): String {
        val orderStr = when (sorting) {
            // Track breaks ties between songs with equal names.
            Sorting.AtoZ -> "Song.Name COLLATE NOCASE ASC,Song.Track"
            Sorting.ZtoA -> "Song.Name COLLATE NOCASE DESC,Song.Track"
            else -> {
                // With an album filter, songs follow disc and track order, with rowid as the final
                // tiebreaker.
                if (IsAlbumCatFilter(filters))
                    "Song.CdNumber,Song.Track,Song.rowid"
                else
                    "Song.rowid"
            }
        }

        WLog.e("filters = ${filters}, cdNum = ${cdNum}, songSearch = ${songSearch}")

        val filterStr = buildFilter(filters,cdNum, songSearch)
        val whereStr = if (filterStr.isBlank()) "" else "where ${filterStr}"
        val limitStr = if (limitMaxRow > 0) "limit ${limitFrom},${limitMaxRow}" else ""

        // The inner join on Artist leaves out any song whose ArtistID has no matching Artist row.
        val query = """select Song.rowid as ID, Song.Name as Top, Artist.Name as Bot, Song.nov_Time as Time from Song inner join Artist on Song.ArtistID=Artist.rowid ${if (Global.devIsDelDB == true) "and Song.IsDel=0" else ""} ${whereStr} order by ${orderStr} ${limitStr}""".trimIndent()
        return query
    }

    /**
     * Builds a SQL query for retrieving distinct years.
     *
     * @param searchKeyword Optional search text
     * @param limitFrom Pagination offset
     * @param limitMaxRow Maximum rows to return
     * @return SQL query string
     */
    fun buildYearsQuery(searchKeyword: String?, limitFrom: Int, limitMaxRow: Int): String {
        var str1 = if (Global.devIsDelDB == true) "where IsDel=0" else ""
        var where = if (searchKeyword.isNullOrBlank()) {
            str1
        } else {
            val keyword = searchKeyword.replace("'", "''")
            // When the IsDel clause is active, it is rebuilt after the keyword condition so the
            // query keeps a single "where".
            if (str1.isEmpty()) {
                "where Year like '%" + keyword + "%'"
            } else {
                "where Year like '%" + keyword + "%' and IsDel=0"
            }

        }
        val limitStr = if (limitMaxRow > 0) "limit ${limitFrom},${limitMaxRow}" else ""

        val query = """
            select distinct Year as Top
            from Song
            ${where}
            order by Year
            ${limitStr}
        """.trimIndent()

        return query
    }

    /**
     * Builds a SQL query for retrieving song counts by import time periods.
     *
     * This query returns song counts grouped by import time ranges (1D, 3D, 1W, 1M, 3M, 1Y, OLD).
     *
     * @return SQL query string
     */
    fun buildImportTimeQuery(): String {
        // Indexes 0 to 5 must exist. Each bucket covers start <= ImportTime < end, with each start
        // being the previous bucket's end; for example '3D' counts songs with impDateArr[1] <=
        // ImportTime < impDateArr[0], and 99999999999 serves as an open upper bound for '1D'.
        val impDateArr = FilterUtil.getCurrentAllImportTimeArray()
        // The IsDel test sits in the join condition rather than in a where clause so that a bucket
        // with no live songs keeps its row; count(s.rowid) then counts only matched songs and
        // reports 0.
        val isProductDb = if (Global.devIsDelDB == true) "and s.IsDel=0" else ""
        return """
            select tt.ID, tt.TOP, tt.start, tt.end, count(s.rowid) as SongCnt
            from
                (
                    select 1 as ID, '1D' as TOP, ${impDateArr[0]} as start, 99999999999 as end
                    UNION ALL
                    select 2 as ID, '3D' as TOP, ${impDateArr[1]} as start, ${impDateArr[0]} as end
                    UNION ALL
                    select 3 as ID, '1W' as TOP, ${impDateArr[2]} as start, ${impDateArr[1]} as end
                    UNION ALL
                    select 4 as ID, '1M' as TOP, ${impDateArr[3]} as start, ${impDateArr[2]} as end
                    UNION ALL
                    select 5 as ID, '3M' as TOP, ${impDateArr[4]} as start, ${impDateArr[3]} as end
                    UNION ALL
                    select 6 as ID, '1Y' as TOP, ${impDateArr[5]} as start, ${impDateArr[4]} as end
                    UNION ALL
                    select 7 as ID, 'OLD' as TOP, 0 as start, ${impDateArr[5]} as end
                ) tt
            LEFT OUTER JOIN Song s ON tt.start <= s.ImportTime and s.ImportTime < tt.end ${isProductDb}
            GROUP BY
                tt.ID,
                tt.TOP,
                tt.start,
                tt.end
        """.trimIndent()
    }

    /**
     * Builds a SQL query for retrieving songs in a playlist.
     *
     * @param plsId Playlist ID to query songs from
     * @return SQL query string
     */
    fun buildPlsSongListQuery(plsId: Int): String {
        // Rows follow playlist order; a song listed at two positions returns two rows, because Seq
        // differs and distinct keeps both.
        val query = """
            select distinct
                Song.rowid as ID,
                Song.Name as Top,
                Artist.Name as Bot,
                PlsSong.Seq as Seq
            from Song
            inner join PlsSong on Song.rowid=PlsSong.SongID ${if (Global.devIsDelDB == true) "and Song.IsDel=0" else ""}
            inner join Artist on Song.ArtistID=Artist.rowid
            where
                PlsSong.PlsID=${plsId}
            order by
                PlsSong.Seq
        """.trimIndent()

        return query
    }
}
