/*
 * Builds SQL with SqlQueryBuilder and runs it on a SQLite MusicLibrary stub, comparing the
 * returned rows with the songs, albums and years the data should give. rows() reads one key, "Top"
 * unless another is given, from each returned JSON object. Global.devIsDelDB is static and changes
 * how queries are built, so tearDown resets it before the library is closed.
 */
package com.zalvavio.musicxand

import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.MusicXDefs.Listing
import com.zalvavio.musicxand.common.MusicXDefs.Sorting
import com.zalvavio.musicxand.data.cmd.common.CatFilter
import com.zalvavio.musicxand.data.cmd.common.Category
import com.zalvavio.musicxand.data.cmd.common.FilterUtil
import com.zalvavio.musicxand.data.cmd.common.TimeFilter
import com.zalvavio.musicxand.fragment.sql.SqlQueryBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.MusicLibrary

/** The SQL the Music DB screens send, run on a SQLite library as the device runs it. */
@RunWith(RobolectricTestRunner::class)
class SqlQueryBuilderTest {
    private val lib = MusicLibrary()

    @After
    fun tearDown() {
        Global.devIsDelDB = null
        lib.close()
    }

    private fun rows(sql: String, key: String = "Top") = lib.query(sql).let { r -> (0 until r.length()).map { r.getJSONObject(it).getString(key) } }

    @Test
    fun eachImportTimeBucketAndItsTimeFilterHoldTheSameSongsEdgesIncluded() {
        FilterUtil.initImportTimes()
        // The six edges split import times into seven buckets.
        val edges = FilterUtil.getCurrentAllImportTimeArray()
        // one song exactly on each edge, one just before it
        for (i in 0..5) {
            // The songs with rowids 1 to 12 are placed on and just below the edges. The thirteenth
            // song is left as it is.
            lib.update("update Song set ImportTime=? where rowid=?", edges[i], 2 * i + 1)
            lib.update("update Song set ImportTime=? where rowid=?", edges[i] - 1, 2 * i + 2)
        }
        val buckets = lib.query(SqlQueryBuilder.buildImportTimeQuery())
        // All 13 songs fall into exactly one bucket each, edges included.
        assertEquals(13, (0 until 7).sumOf { buckets.getJSONObject(it).getInt("SongCnt") })
        for (i in 0 until 7) buckets.getJSONObject(i).let { b ->
            val songs = rows(SqlQueryBuilder.buildSongsQuery(Sorting.Default, arrayListOf(TimeFilter(b.getLong("start"), b.getLong("end"))), null, null, 0, 0))
            // Each bucket's count must equal what its own time filter selects. The bucket's name
            // is the failure message.
            assertEquals(b.getString("TOP"), b.getInt("SongCnt"), songs.size)
        }
        // play-all of the listing names every bucket, open at both ends
        val all = FilterUtil.getCurrentAllImportTimeFilters()
        // The filters play-all uses must name the same bounds as the buckets. A null Start or End
        // is compared as the bucket's open bound.
        assertEquals((0 until 7).map { i -> buckets.getJSONObject(i).let { it.getLong("start") to it.getLong("end") } },
            all.map { (it.Start ?: 0L) to (it.End ?: 99999999999L) })
    }

    @Test
    fun listingsPageSearchWithQuotesAndLeaveOutDeletedSongsOnAnIsDelDevice() {
        lib.update("update Artist set Name=? where rowid=4", "Elin O'Sarto")
        // A search containing a quote must still match, and must not break the query.
        assertEquals(listOf("Elin O'Sarto"), rows(SqlQueryBuilder.buildCategoryQuery(Listing.Artist, Sorting.AtoZ, null, "o'", 0, 10)))
        assertEquals(listOf("Mira Vale", "Northbound Trio"),
            rows(SqlQueryBuilder.buildCategoryQuery(Listing.Artist, Sorting.AtoZ, null, null, 1, 2)))
        assertEquals(listOf("Glass Orchard", "Paper Birds", "Open Window"),
            rows(SqlQueryBuilder.buildSongsQuery(Sorting.Default, arrayListOf(CatFilter(Category.Album, 2)), null, null, 0, -1)))
        lib.update("update Song set IsDel=1 where AlbumID=4 or rowid=4")
        // Deleted songs are marked first, then the device is flagged as one that keeps them. From
        // here on, listings must leave them out, and album 4, which holds only deleted songs,
        // disappears.
        Global.devIsDelDB = true
        assertEquals(listOf("Low Tide", "Glass Orchard", "Winter Roads"), rows(SqlQueryBuilder.buildCategoryQuery(Listing.Album, Sorting.Default, null, null, 0, 0)))
        assertEquals(listOf("2016", "2019", "2021"), rows(SqlQueryBuilder.buildYearsQuery(null, 0, 0)))
        assertEquals(listOf("Driftwood Song"), rows(SqlQueryBuilder.buildSongsQuery(Sorting.Default, arrayListOf(CatFilter(Category.Album, 1)), "2", null, 0, 0)))
        assertEquals(listOf("1", "2"), rows(SqlQueryBuilder.buildAlbumCdsQuery(arrayListOf(CatFilter(Category.Album, 1))), "CdNumber"))
        // album artist 1 is not counted beside another one
        lib.update("update Song set AlbumArtistID=1 where Name='Salt Wind'")
        // The per-CD album artist count stays 1 even after one song takes album artist 1.
        assertEquals(listOf("1", "1"), rows(SqlQueryBuilder.buildAlbumCdsQuery(arrayListOf(CatFilter(Category.Album, 1))), "AlbumArtistCnt"))
    }
}
