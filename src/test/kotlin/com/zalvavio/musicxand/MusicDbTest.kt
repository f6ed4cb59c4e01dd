/*
 * Drives the Music DB screens against a device started in each test, whose library the test can
 * fill with SQL before the app connects. Each test calls start first. It then acts through the
 * user-level helpers (browse, itemMenu, scrollTo), which tap views and wait for the listing. It
 * checks the rows and title shown, and the device's library, play queue, art or storage. settle
 * runs before each helper's first tap, so taps land only once no posted request is in progress;
 * heard additionally waits for the app to store the device's queue stamp.
 */
package com.zalvavio.musicxand

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.fragment.MusicDBFragment
import com.zalvavio.musicxand.fragment.SubFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.os.Looper
import com.zalvavio.musicxand.common.HttpRequestPostJson
import java.time.Duration
import stubs.MusicLibrary
import stubs.MusicServerStub

/** The Music DB screens: browsing, drilling down, searching, view options and what the user does with the items. */
@RunWith(RobolectricTestRunner::class)
class MusicDbTest {
    /**
     * Set only in start, so every test must call start before anything else touches the device;
     * tearDown's stop throws on an uninitialized lateinit if start never ran.
     */
    private lateinit var device: MusicServerStub
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh host.
     */
    private val host = AppHost()

    @After
    fun tearDown() {
        // Settling before close keeps a reply from arriving after the host is gone; the finally
        // stops the device even when settling or closing throws.
        try { settle(); host.close() } finally { device.stop() }
    }

    /** The stand-in, with what the test gives its library, and the app connected to it on its main screen. */
    private fun start(isDelDB: Boolean = false, given: MusicLibrary.() -> Unit = {}) {
        // The SSDP port is the one the app's listener thread uses, so the app can discover this
        // device; isDelDB is handed to the device as it stands.
        device = MusicServerStub(name = "Living Room", ssdpPort = SsdpListenerThread.port, isDelDB = isDelDB).start()
        // The library is filled before the app connects, so the first listing the app loads
        // already holds the test's rows.
        device.library.given()
        // The app is launched first and then connected to this device; the main screen opens on
        // the Albums listing.
        host.launch().connect(device)
    }

    /** Until the app has its replies: the user taps on a settled screen. */
    private fun settle() = host.waitFor { !HttpRequestPostJson.isAnyInProgress() }

    /** Until the app has heard the device's play queue change (its stamp, TS) and has the replies that follow. */
    private fun heard() {
        // The stamp is compared as the string the app keeps in its preferences under "ts"; the app
        // has caught up with the device's last queue change only when the two match.
        host.waitFor { host.pref("ts") == device.ts.toString() }
        settle()
    }

    /**
     * The texts of each window AppHost.windows returns, flattened in window order, so popups and
     * dialogs count too.
     */
    private fun screen() = AppHost.windows().flatMap { AppHost.texts(it) }

    /**
     * The title of the fragment showing, such as "Albums : 4": the listing's name and its count.
     */
    private fun title() = host.showing().requireView().findViewById<TextView>(R.id.textviewTitle).text.toString()

    private fun list() = host.showing().requireView().findViewById<RecyclerView>(R.id.mRecyclerView)

    /** The rows' titles, top to bottom. */
    private fun rows(): List<String> = list().let { l -> (0 until l.childCount).map { l.getChildAt(it) }.map { row ->
        row.findViewById<TextView>(if (row.findViewById<View>(R.id.span1).visibility == View.VISIBLE) R.id.title else R.id.title2).text.toString() } }

    /**
     * Runs the SQL on the device's library and returns each result row's Name column, in the
     * query's order; the query must select a column named Name.
     */
    private fun songs(sql: String) = device.library.query(sql).let { r -> (0 until r.length()).map { r.getJSONObject(it).getString("Name") } }

    /** The user's tap on the title, then on a category of its menu; waits for the new listing. */
    private fun browse(category: String, first: String) {
        settle()
        // The title itself is the button that opens the category menu.
        host.showing().requireView().findViewById<View>(R.id.textviewTitle).performClick()
        host.idle()
        host.tap(category)
        // Both checks are needed: an earlier listing is also a MusicDBFragment, so the wait lasts
        // until the new category's first row is laid out.
        host.waitFor { host.showing() is MusicDBFragment && first in rows() }
        // the rows laid out ask for the next page (here an empty one): its reply clears the checks of Titles and Years
        settle()
    }

    /** The user's tap on a row's "more" button, then on an item of the row's menu. */
    private fun itemMenu(row: String, item: String) {
        settle()
        var v: View = host.view(row)!!
        // Climbs from the row's text up to its container, since the "more" button sits beside the
        // text rather than inside it; the !! fails the test if the text is not on screen.
        while (v.id != R.id.linearContainer) v = v.parent as View
        v.findViewById<View>(R.id.more_o).performClick()
        host.idle()
        // The row's menu is the last window open; it is scrolled first so the item is laid out
        // before the tap.
        scrollTo(item, AppHost.windows().last())
        host.tap(item)
    }

    /** The user scrolls a long menu down to the item. */
    private fun scrollTo(item: String, menu: View) {
        // Scrolls only when the item is not found, and then straight to the menu's last position,
        // so it reaches items near the end of the menu.
        if (host.view(item) == null) (AppHost.find(menu) { it is RecyclerView } as RecyclerView).let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
        host.idle()
    }

    /**
     * Done when no Progress view is left and the activity is not finishing; used after each action
     * that runs a task on the device.
     */
    private fun waitForTask() = host.waitFor { host.view("Progress") == null && !host.activity.isFinishing }

    @Test
    fun eachCategoryOfTheTitleMenuListsTheDevicesItems() {
        start()
        // The seeded library holds four albums; the main screen starts on them.
        assertEquals("Albums : 4", title())
        browse("Genre", "Folk")
        assertEquals(listOf("Folk", "Jazz", "Ambient"), rows())
        browse("Folder", "Low Tide")
        assertEquals(listOf("Low Tide", "Glass Orchard", "Winter Roads", "Sketches"), rows())
        browse("Year", "2016")
        assertEquals(listOf("2016", "2019", "2021", "2023"), rows())
        // Import time groups tracks by how long ago they came in, each label carrying its track
        // count.
        browse("Import time", "In last day (5 tracks)")
        assertEquals(listOf("In last day (5 tracks)", "In last week (3 tracks)", "In last 3 months (2 tracks)",
            "In last year (1 tracks)", "Others (2 tracks)"), rows())
        // The count in the title is the five groups, not the tracks in them.
        assertEquals("Import time : 5", title())
        host.tap("In last year (1 tracks)")
        // A group opens its songs: the one track of the last year.
        host.waitFor { rows() == listOf("Snowfield") }
    }

    @Test
    fun longSortedListsComeInPagesWithTheIndexBar() {
        // 150 songs join the library's own 13, giving the 163 in the title below.
        start { for (i in 1..150) update("insert into Song (Name, AlbumID, ArtistID, IsDel, nov_Time) values (?, 3, 3, 0, 200)", "Field Note %03d".format(i)) }
        browse("Song", "Harbour Lights")
        assertEquals("Title : 163", title())
        host.topMenu("Load 1000 items")
        // Partial load is chosen before the count is typed.
        host.view("Load config")!!.let { (AppHost.windows().last().findViewById<View>(R.id.radioLoadPartial) as android.widget.RadioButton).isChecked = true }
        // a cleared count is not taken: the dialog stays open
        AppHost.windows().last().findViewById<EditText>(R.id.editLoadCount).setText("")
        host.tap("OK")
        AppHost.windows().last().findViewById<EditText>(R.id.editLoadCount).setText("100")
        // A count of 100 is taken: the dialog closes and the listing reloads 100 items.
        host.tap("OK")
        host.waitFor { title() == "Title : 100" }
        host.topMenu("Sort")
        host.waitFor { title() == "Title (A-Z) : 100" }
        // The index bar stays hidden while only 100 of the 163 are loaded.
        assertEquals(View.GONE, host.showing().requireView().findViewById<View>(R.id.mRecyclerViewIndexBar).visibility)
        // the user scrolls to the end of the page: the next frame lays it out
        settle()
        list().scrollToPosition(99)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The rest comes in once the end of the page is reached: 100 + 63 = 163.
        host.waitFor { title() == "Title (A-Z) : 163" }
        assertEquals(View.VISIBLE, host.showing().requireView().findViewById<View>(R.id.mRecyclerViewIndexBar).visibility)
    }

    @Test
    fun anAlbumArtistOpensItsAlbumsAndAnAlbumItsCdsThenACdItsSongs() {
        start { update("update Song set CdNumber=2 where Name='Sketch No. 2'") }
        browse("Album artist", "The Quiet Harbour")
        host.tap("The Quiet Harbour")
        host.waitFor { rows() == listOf("Low Tide") }
        host.tap("Low Tide")
        host.waitFor { "[CD2]" in screen() }
        // The CD rows are picked out by their text: an All entry, then one entry per disc number.
        assertEquals(listOf("All", "[CD1]", "[CD2]"), AppHost.texts(list()).filter { it == "All" || it.startsWith("[CD") })
        host.tap("[CD2]")
        host.waitFor { rows() == listOf("Ebb", "Driftwood Song") }
        host.topMenu("Clear and play")
        // Clear and play replaces the device's queue with exactly the two songs of the CD.
        host.waitFor { device.playQueue.map { it.top } == listOf("Ebb", "Driftwood Song") }
    }

    @Test
    fun searchNarrowsTheListingToTheKeyword() {
        start()
        host.topMenu("Search")
        host.showing().requireView().findViewById<EditText>(R.id.searchTitle).setText("or")
        // the search starts once typing pauses
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        host.waitFor { rows() == listOf("Glass Orchard") }
        // Only Glass Orchard holds "or", and only with a capital O, so the match ignores case; the
        // title adds the keyword and the new count.
        assertEquals("Albums - or : 1", title())
    }

    @Test
    fun viewOptionsAreKeptPerListing() {
        start()
        host.topMenu("Sort")
        // Sort orders the four albums A-Z.
        host.waitFor { rows() == listOf("Glass Orchard", "Low Tide", "Sketches", "Winter Roads") }
        host.topMenu("Large covers")
        // Large covers turns the list into a grid of more than one column.
        host.waitFor { (list().layoutManager as GridLayoutManager).spanCount > 1 }
        browse("Artist", "Mira Vale")
        // The artist listing comes up with its own options, one column and no sort, while the
        // album listing keeps both its sort and its grid for the return.
        assertEquals(1, (list().layoutManager as GridLayoutManager).spanCount)
        assertEquals("Artist : 4", title())
        browse("Album", "Glass Orchard")
        assertEquals("Albums (A-Z) : 4", title())
        assertTrue((list().layoutManager as GridLayoutManager).spanCount > 1)
    }

    @Test
    fun playFromTheDbFillsTheDevicesQueue() {
        start()
        browse("Song", "Harbour Lights")
        host.tap("Salt Wind")
        // A tap on a song makes it the only entry in the queue and sets the device playing.
        host.waitFor { device.playQueue.map { it.top } == listOf("Salt Wind") && device.playState == "Play" }
        // Heard before browsing on, so the next listing starts from the app's view of the new
        // queue.
        heard()
        // checked years, played next
        browse("Year", "2016")
        // A long tap checks 2016 and starts selection, after which a plain tap checks 2023 as
        // well.
        host.longTap("2016")
        host.tap("2023")
        host.topMenu("Play next")
        host.waitFor { device.playQueue.size == 6 }
        // Play next puts the five songs of the two years right after the song playing: 1 + 5 = 6.
        assertEquals(listOf("Salt Wind", "Winter Roads", "Northern Line", "Snowfield", "Sketch No. 1", "Sketch No. 2"), device.playQueue.map { it.top })
        heard()
        // a year's whole listing, played last
        host.longTap("2016")
        host.tap("2021")
        host.waitFor { host.showing() is SubFragment && rows() == listOf("Glass Orchard", "Paper Birds", "Open Window") }
        host.topMenu("Play last")
        host.waitFor { device.playQueue.size == 9 }
        // Play last appends the three songs after the six: 6 + 3 = 9. The song playing stays Salt
        // Wind.
        assertEquals(listOf("Glass Orchard", "Paper Birds", "Open Window"), device.playQueue.drop(6).map { it.top })
        assertEquals("Salt Wind", device.nowPlaying().getString("Top"))
    }

    @Test
    fun checkedYearsDeletedLeaveTheDevicesListingWithNothingChecked() {
        start()
        browse("Year", "2016")
        host.longTap("2016")
        host.tap("2023")
        host.topMenu("Delete")
        // Deleting needs a confirmation and runs as a task on the device; 2016 and 2023 go, which
        // leaves two years.
        host.tap("Confirm")
        waitForTask()
        host.waitFor { rows() == listOf("2019", "2021") && title() == "Year : 2" }
        // nothing checked: the whole listing
        host.topMenu("Play now")
        host.waitFor { device.playQueue.size == 8 }
        // Play now with nothing checked queues every song left, 8 in all, in an order the test
        // does not fix, so both sides are sorted.
        assertEquals(songs("select Name from Song").sorted(), device.playQueue.map { it.top }.sorted())
    }

    /**
     * The first TextView in the overlay whose text matches exactly; the cast fails the test if
     * there is none.
     */
    private fun inOverlay(text: String) = AppHost.find(host.showing().requireView().findViewById(R.id.overlayWindow)) { it is TextView && it.text.toString() == text } as TextView

    /**
     * Song names of the playlist with this id, in Seq order, read from the device's library.
     */
    private fun playlist(id: Int) = songs("select Song.Name from PlsSong join Song on Song.rowid=PlsSong.SongID where PlsID=$id order by Seq")

    @Test
    fun addToAPlaylistPickedInTheSelectorAndInAddSongModeAfterANewPlaylist() {
        start()
        itemMenu("Winter Roads", "Add to playlist")
        host.waitFor { "Evening" in rows() }
        host.topMenu("Close")
        host.waitFor { host.showing() is MusicDBFragment }
        settle()
        // The selector closed without a pick must send no Playlist/Add command to the device.
        assertFalse("Playlist/Add" in host.commands(device))
        itemMenu("Winter Roads", "Add to playlist")
        host.waitFor { "Evening" in rows() }
        host.tap("Evening")
        // Winter Roads' three songs are appended after the three Evening already held.
        host.waitFor { playlist(2) == listOf("Salt Wind", "Glass Orchard", "Northern Line", "Winter Roads", "Northern Line", "Snowfield") }
        host.waitFor { host.showing() is MusicDBFragment }
        host.drawerTap("Playlist")
        host.topMenu("New playlist")
        (AppHost.windows().last().findViewById<EditText>(R.id.text_editable)).setText("Road Trip")
        host.tap("Add new")
        // A new playlist leaves the app in Add song mode over the Albums listing, as its title
        // shows.
        host.waitFor { title() == "Add song : Albums : 4" }
        itemMenu("Sketches", "Add song")
        // Adding from the album's menu fills the new playlist, id 3, with the two Sketches songs.
        host.waitFor { playlist(3) == listOf("Sketch No. 1", "Sketch No. 2") }
        assertEquals(listOf("Road Trip"), songs("select Name from Pls where rowid=3"))
    }

    @Test
    fun songAndAlbumInfoEditTheTagsAndTheRowFollows() {
        start()
        browse("Song", "Harbour Lights")
        itemMenu("Salt Wind", "Song info")
        // The form is ready once Edit is enabled.
        host.waitFor { host.view("Edit")?.isEnabled == true }
        // The duration is found as the one short text with a colon: 3:07.
        assertEquals("3:07", AppHost.texts(host.showing().requireView().findViewById(R.id.overlayWindow)).first { it.contains(":") && it.length < 6 })
        host.tap("Edit")
        (inOverlay("Salt Wind") as EditText).setText("Salt Breeze")
        // the album is picked in the category selector
        var album: View = inOverlay("Low Tide")
        while (album.findViewById<View>(R.id.btn_selector) == null) album = album.parent as View
        album.findViewById<View>(R.id.btn_selector).performClick()
        // The selector reuses the Albums listing, with its purpose in the title.
        host.waitFor { title() == "Select album : Albums : 4" }
        host.tap("Glass Orchard")
        // After the pick the song listing is back, 13 songs, with the new album in the overlay.
        host.waitFor { host.showing() is MusicDBFragment && title() == "Title : 13" && inOverlay("Glass Orchard").isShown }
        host.tap("Save")
        host.waitFor { "Salt Breeze" in rows() && host.view("Save") == null }
        // The saved row has the new title, album 2, track 2 and artist 2.
        assertEquals(listOf("Salt Breeze"), songs("select Name from Song where AlbumID=2 and Track=2 and ArtistID=2"))
        browse("Album", "Low Tide")
        itemMenu("Low Tide", "Album info")
        host.waitFor { host.view("Edit")?.isEnabled == true }
        host.tap("Edit")
        (inOverlay("Low Tide") as EditText).setText("Low Tide (Live)")
        host.tap("Save")
        waitForTask()
        host.waitFor { "Low Tide (Live)" in rows() }
        // Saving the album's new name runs as a task on the device.
        assertEquals(listOf("Low Tide (Live)"), songs("select Name from Album where rowid=1"))
    }

    @Test
    fun renameAndDeleteFinishOnTheDevicesTask() {
        start(isDelDB = true)
        browse("Folder", "Low Tide")
        itemMenu("Sketches", "Rename")
        AppHost.windows().last().findViewById<EditText>(R.id.text_editable).setText(" ")
        host.tap("OK")
        // A name of one space is refused with a toast, and the folder keeps its name.
        host.waitFor { ShadowToast.getTextOfLatestToast() == "Rename failed" }
        assertEquals(listOf("Sketches"), songs("select Name from Folder where rowid=4"))
        itemMenu("Sketches", "Rename")
        AppHost.windows().last().findViewById<EditText>(R.id.text_editable).setText("Sketchbook")
        host.tap("OK")
        waitForTask()
        host.waitFor { "Sketchbook" in rows() }
        assertEquals(listOf("Sketchbook"), songs("select Name from Folder where rowid=4"))
        itemMenu("Winter Roads", "Delete")
        host.tap("Confirm")
        waitForTask()
        host.waitFor { rows() == listOf("Low Tide", "Glass Orchard", "Sketchbook") }
        // Deleting the folder marks its three songs IsDel=1, and the listing drops it.
        assertEquals(listOf("Winter Roads", "Northern Line", "Snowfield"), songs("select Name from Song where IsDel=1"))
        browse("Song", "Harbour Lights")
        // The song listing counts 13 − 3 = 10.
        assertEquals("Title : 10", title())
    }

    @Test
    fun exportIntoAFolderOfTheBrowserAndReplayGainSetAndCleared() {
        start()
        itemMenu("Sketches", "Export")
        // The folder browser is walked one level per tap.
        host.tapInTurn("HDD1", "Music", "Exports")
        host.waitFor { title() == "Select folder : HDD1/Music/Exports" }
        host.topMenu("Export into")
        waitForTask()
        host.waitFor { host.showing() is MusicDBFragment }
        // The exported files are named by track number and title.
        assertEquals(listOf("01 Sketch No. 1.flac", "02 Sketch No. 2.flac"), device.storage.file("HDD1/Music/Exports").list()!!.sorted())
        itemMenu("Winter Roads", "ReplayGain")
        waitForTask()
        host.tap("Winter Roads")
        // ReplayGain runs on the album's songs; a tap on the album then opens them so one can be
        // checked.
        host.waitFor { rows() == listOf("Winter Roads", "Northern Line", "Snowfield") }
        itemMenu("Northern Line", "Song info")
        // Northern Line's info shows its gain: -8.80 dB.
        host.waitFor { host.view("-8.80 dB") != null }
        host.tap("Cancel")
        host.topMenu("Clear ReplayGain")
        waitForTask()
        // Clearing from the top menu leaves no song in the library with a gain.
        host.waitFor { songs("select Name from Song where Gain is not null").isEmpty() }
    }

    @Test
    fun coverArtPickedFromASongInTheSongSelector() {
        start()
        itemMenu("Glass Orchard", "Search cover art")
        host.tap("Music DB")
        // Music DB as the source opens the song selector over the Albums listing.
        host.waitFor { title() == "Select song : Albums : 4" }
        host.tap("Winter Roads")
        host.waitFor { rows() == listOf("Winter Roads", "Northern Line", "Snowfield") }
        host.tap("Snowfield")
        host.waitFor { host.view("Confirm cover art") != null }
        host.tap("OK")
        waitForTask()
        val art = "http://127.0.0.1:50006/Song/11"
        assertEquals(art, device.musicDb.artOf("Album", 2)!!.getString("ThumUrl"))
        // The album and its three songs, 6 to 8, all take the art URL of song 11.
        assertEquals(listOf(art, art, art), (6..8).map { device.musicDb.artOf("Song", it)!!.getString("ThumUrl") })
        itemMenu("Glass Orchard", "Album info")
        // The album's info now has a Cover art entry.
        host.waitFor { host.view("Cover art") != null }
    }

    @Test
    fun coverArtForCheckedAlbumsGoesToEachAlbum() {
        start()
        browse("Genre", "Folk")
        itemMenu("Ambient", "Album")
        host.waitFor { rows() == listOf("Low Tide", "Winter Roads", "Sketches") }
        host.longTap("Low Tide")
        // Low Tide and Sketches are checked, and Winter Roads is left out.
        host.tap("Sketches")
        host.topMenu("Search cover art")
        host.tap("Bing")
        host.tap("Search")
        host.waitFor { host.view("Cover art") != null }
        host.tap("Cover art")
        host.tap("OK")
        val art = "http://127.0.0.1:50006/CoverArt/Bing/Low_Tide/1.jpg"
        host.waitFor { listOf(1, 4).all { device.musicDb.artOf("Album", it)?.getString("ImageUrl") == art } }
        // Both checked albums, 1 and 4, get the picture, and album 3 gets none.
        assertEquals(null, device.musicDb.artOf("Album", 3))
    }
}
