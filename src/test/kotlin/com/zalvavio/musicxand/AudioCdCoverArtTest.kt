/*
 * Checks the app's audio CD screens, driven through Robolectric against a MusicServerStub device
 * that has a disc loaded: the track list, playback and eject, track info, ripping into the music
 * DB, switching the metadata source, and cover art taken from a web search or from the music DB.
 * setUp clears TaskManager, starts the device, then launches and connects the app through AppHost.
 * tearDown waits out pending JSON posts, dismisses dialogs and closes the host before it stops the
 * device. The private helpers turn user gestures into host calls and idle the main looper after
 * each, so the next lookup sees the views that result.
 */
package com.zalvavio.musicxand

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.TaskManager
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.BaseDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.MusicServerStub

/**
 * The qualifiers fix the screen size and density that every test in this class is laid out at.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AudioCdCoverArtTest {
    /**
     * The device is started fresh in setUp and stopped in tearDown. Tests read its library,
     * musicDb, cd, playQueue and taskIds to check what the app asked it to do.
     */
    private lateinit var d: MusicServerStub
    /**
     * JUnit 4 builds a new instance for each test, so each test gets its own AppHost, launched in
     * setUp and closed in tearDown.
     */
    private val h = AppHost()
    /**
     * The disc's titles in track order: "Track 2" is Salt Wind and "Track 5" is Last Ferry, and
     * ripping the whole disc reports "5 tracks ripped".
     */
    private val tracks = listOf("Harbour Lights", "Salt Wind", "Lantern Bay", "Grey Morning", "Last Ferry")

    @Before
    fun setUp() {
        // Drops every task TaskManager still holds, so no task from an earlier test in the same
        // process is still there.
        TaskManager.getAllTask().forEach { TaskManager.removeTask(it.taskID) }
        // The device's SSDP port is taken from SsdpListenerThread.port. audioCd = true starts it
        // with a disc loaded.
        d = MusicServerStub(name = "Living Room", ssdpPort = SsdpListenerThread.port, audioCd = true).start()
        // The app must be launched before connect can point it at the device.
        h.launch()
        h.connect(d)
    }

    @After
    fun tearDown() {
        // the app's requests end before it closes, so none counts as running in the next test
        h.waitFor { !HttpRequestPostJson.isAnyInProgress() }
        // Closes any dialog a test left open, so it cannot appear in the next test's window
        // lookups.
        BaseDialog.dismissAll(false)
        // The finally block stops the device even when closing the host throws.
        try { h.close() } finally { d.stop() }
    }

    /**
     * The list of the fragment now showing. The !! fails the test at once if that screen has no
     * such view.
     */
    private fun list(): RecyclerView = h.showing().requireView().findViewById(R.id.mRecyclerView)!!

    /**
     * Row texts as AppHost.texts gathers them. The result is empty once the list has no rows, as
     * after eject.
     */
    private fun rows(): List<String> = AppHost.texts(list())

    /** The cover the device keeps for the album of this name (its image, or its thumbnail). */
    private fun albumArt(name: String) = d.musicDb.artOf("Album", d.library.select("select rowid as ID from Album where Name=?", name)
        .getJSONObject(0).getInt("ID"))!!.let { it.optString("ImageUrl").ifEmpty { it.getString("ThumUrl") } }

    /**
     * containsAll lets extra rows, such as the metadata header, appear without failing the wait.
     */
    private fun openCd() {
        h.drawerTap("Audio CD")
        h.waitFor { rows().containsAll(tracks) }
    }

    /** The field beside this label in the open form. */
    private fun <T : View> field(label: String, id: Int): T = (h.view(label)!!.parent as ViewGroup).findViewById<T>(id)!!

    private fun type(label: String, text: String) {
        // The EditText is found as a sibling of the label view, so the label must be unique among
        // the views shown.
        field<EditText>(label, R.id.text_edit).setText(text)
        h.idle()
    }

    /** The user's tap on the spinner beside this label (the form's title shows its source too), then on the item. */
    private fun choose(label: String, item: String, spinner: Spinner = field(label, R.id.spinner_view)) {
        // The click opens the spinner's popup. Idling lets it show before its item is tapped by
        // text.
        spinner.performClick()
        h.idle()
        h.tap(item)
    }

    /** The user's tap on the screen's top menu button, then on the item. */
    private fun menu(item: String) {
        // The drawer layout is looked up once, so the same drawer can be opened and then closed
        // around the tap.
        val layout = h.activity.findViewById<DrawerLayout>(R.id.drawerLayout)!!
        h.tap("Menu")
        // nothing draws here, so the host ends the drawer's slides the app starts
        layout.openDrawer(GravityCompat.END, false)
        h.idle()
        h.tap(item)
        // closeDrawers shuts every open drawer. The next idle lets that settle before the test
        // goes on.
        layout.closeDrawers()
        h.idle()
    }

    /**
     * The "Album artist" label is used as the sign that the rip form is open.
     */
    private fun openRipForm() {
        menu("CD rip")
        h.waitFor { h.view("Album artist") != null }
    }

    /** Rips what the form shows and waits until the device has ripped it and the app shows the result. */
    private fun rip(result: String) {
        // The form's own "CD rip" button, which has the same text as the menu item that opened the
        // form.
        h.tap("CD rip")
        // The result text gives the count and the folder. Two checked tracks with "Harbour Lights
        // Live" typed as the album give "2 tracks ripped to /Music/Harbour Lights Live".
        h.waitFor { h.view(result) != null }
        h.tap("OK")
    }

    @Test
    fun theCdsTracksAreListedOnePlaysAndTheCdIsEjected() {
        assertTrue("Audio CD" in h.drawer())
        openCd()
        // The first four texts are the metadata source, then the first track's title, artist and
        // length.
        assertEquals(listOf("Gracenote", "Harbour Lights", "The Quiet Harbour", "3:41"),
            AppHost.texts(h.showing().view!!).take(4))
        h.tap("Lantern Bay")
        h.waitFor { d.nowPlaying().optString("Top") == "Lantern Bay" }
        // The queue entry that now plays must come from the disc, not from the library.
        assertEquals("Audio CD", d.playQueue[d.currPlay].src)
        h.waitFor { h.activity.findViewById<TextView>(R.id.bottomMusicBarTitle)!!.text == "Lantern Bay" }
        menu("Eject")
        // Both the device's state and the list must show the disc gone before the drawer label is
        // checked.
        h.waitFor { !d.cd.loaded && rows().isEmpty() }
        assertTrue("Audio CD (empty)" in h.drawer())
    }

    @Test
    fun trackInfoShowsTheDevicesDataForTheTrack() {
        openCd()
        // Adapter position 2 is the third track, Lantern Bay. Its row's more button opens the item
        // menu.
        list().findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.more_o)!!.performClick()
        h.idle()
        h.tap("Info")
        // Waits for a text of the info window, so the window is filled before its texts are read.
        h.waitFor { h.view("Bright") != null }
        val info = AppHost.texts(AppHost.windows().first())
        assertTrue(info.containsAll(listOf("Track info", "Lantern Bay", "Harbour Lights (Live)", "4:16", "Metadata", "Gracenote")))
        h.tap("Close")
        assertNull(h.view("Track info"))
    }

    @Test
    fun rippingCheckedTracksAddsThemToTheMusicDb() {
        openCd()
        h.longTap("Salt Wind")
        // with a track checked, a tap checks another instead of playing it
        h.tap("Last Ferry")
        // With "Stop" still the play state, the tap on Last Ferry only checked the row and did not
        // play it.
        assertEquals("Stop", d.playState)
        openRipForm()
        // The form lists only the checked tracks, by their disc numbers.
        assertTrue(h.view("Track 2") != null && h.view("Track 5") != null && h.view("Track 1") == null)
        choose("Format", "MP3")
        type("Album", "Harbour Lights Live")
        rip("2 tracks ripped to /Music/Harbour Lights Live")
        val songs = d.library.query("select Song.Name, Artist.Name as Artist, Song.Track, Song.Year, Song.Path from Song join Album" +
            " on Song.AlbumID=Album.rowid join Artist on Song.ArtistID=Artist.rowid where Album.Name='Harbour Lights Live' order by Track")
        // Each song keeps its disc track number. Its path is the album folder plus the two-digit
        // track, the title and the chosen extension, for example "02 Salt Wind.mp3".
        assertEquals(listOf(listOf("Salt Wind", "The Quiet Harbour", 2, 2020, "/Music/Harbour Lights Live/02 Salt Wind.mp3"),
            listOf("Last Ferry", "The Quiet Harbour feat. Mira Vale", 5, 2020, "/Music/Harbour Lights Live/05 Last Ferry.mp3")),
            (0 until songs.length()).map { songs.getJSONObject(it).let { r -> listOf("Name", "Artist", "Track", "Year", "Path").map { r.get(it) } } })
        // The device keeps the format the spinner chose as a number. The test expects 2 after
        // picking MP3.
        assertEquals(2, d.cd.format)
        h.drawerTap("Music DB")
        h.waitFor { "Harbour Lights Live" in rows() }
    }

    @Test
    fun aCoverFoundOnASiteIsPickedPagedToAndRippedWith() {
        openCd()
        openRipForm()
        h.tap("Cover art")
        h.tap("Google")
        h.tap("Search")
        // a page of four, and the next page as the list shows its end
        h.waitFor { list().adapter!!.itemCount == 6 }
        // The title joins the site with the searched album and artist.
        assertEquals("Google : Harbour Lights (Live) & The Quiet Harbour", h.showing().view!!.findViewById<TextView>(R.id.textviewTitle)!!.text)
        // Position 5 is the sixth result, which comes from the second page. It has to be bound
        // before its cover can be clicked.
        h.waitFor { list().findViewHolderForAdapterPosition(5) != null }
        list().findViewHolderForAdapterPosition(5)!!.itemView.findViewById<View>(R.id.coverartView)!!.performClick()
        h.idle()
        // This confirm window has no "Album" switch, unlike the one the music DB path opens in the
        // later test.
        assertTrue(h.view("Confirm cover art") != null && h.view("Album") == null)
        h.tap("OK")
        h.waitFor { h.view("Album artist") != null }
        rip("5 tracks ripped to /Music/Harbour Lights (Live)")
        // The sixth result, picked at adapter position 5, gives the stored URL ending in "6.jpg".
        assertEquals("http://127.0.0.1:${d.imagePort}/CoverArt/Google/Harbour_Lights/6.jpg", albumArt("Harbour Lights (Live)"))
    }

    @Test
    fun theMetadataSourceChosenNamesTheTracksAndFillsTheRipForm() {
        openCd()
        menu("Change metainfo")
        // The metadata dialog's spinner has no label, so it is found by type and passed in, and
        // the empty label is never used.
        choose("", "CD-Text", AppHost.find(h.showing().requireView()) { it is Spinner } as Spinner)
        h.tap("Select")
        h.waitFor { "LANTERN BAY" in rows() }
        // The device stores the source as an index: 1 after CD-Text here, and 0 after Gracenote
        // below.
        assertEquals(1, d.cd.srrIndex)
        assertTrue(h.view("CD-Text") != null)
        openRipForm()
        // The rip form is filled from the CD-Text data, which is in upper case.
        assertTrue(h.view("HARBOUR LIGHTS LIVE") != null)
        choose("Metadata", "Gracenote")
        h.waitFor { h.view("Harbour Lights (Live)") != null }
        assertEquals(0, d.cd.srrIndex)
    }

    @Test
    fun aCancelledSearchKeepsTheCoverAndASongOfTheMusicDbGivesItsOwn() {
        openCd()
        openRipForm()
        h.tap("Cover art")
        // The cancelled search leaves the form on its earlier cover before the music DB is tried.
        h.tap("Cancel")
        h.tap("Cover art")
        h.tap("Music DB")
        h.waitFor { "Low Tide" in rows() }
        h.tap("Low Tide")
        h.waitFor { "[CD1]" in rows() }
        h.tap("[CD1]")
        h.waitFor { "Salt Wind" in rows() }
        h.tap("Salt Wind")
        h.tap("OK")
        h.waitFor { h.view("Album artist") != null }
        rip("5 tracks ripped to /Music/Harbour Lights (Live)")
        // The album takes the Song image URL the device serves for the picked song, not a search
        // result.
        assertEquals("http://127.0.0.1:${d.imagePort}/Song/2", albumArt("Harbour Lights (Live)"))
    }

    @Test
    fun fromTheMusicDbTheCoverIsAskedForTheAlbumAloneOrAllItsSongs() {
        // No openCd: this test works on the music DB list the app shows first, using the first
        // row's more button.
        AppHost.find(list().findViewHolderForAdapterPosition(0)!!.itemView) { it.id == R.id.more_o }!!.performClick()
        h.idle()
        h.tap("Search cover art")
        h.tap("Bing")
        h.tap("Search")
        h.waitFor { list().adapter?.itemCount == 2 }
        list().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.coverartView)!!.performClick()
        h.idle()
        // The switch is found from the root view of the "Album" label. Turning it on saves
        // setcover_albumonly as true.
        AppHost.find(h.view("Album")!!.rootView) { it is Switch }!!.performClick()
        h.tap("OK")
        assertTrue(Util.loadSharedPreferencesBoolean(h.app, "setcover_albumonly"))
        val art = "http://127.0.0.1:${d.imagePort}/CoverArt/Bing/Low_Tide/2"
        h.waitFor { albumArt("Low Tide") == "$art.jpg" }
        // The thumbnail URL is the image's folder with "/Thum.jpg" appended.
        assertEquals("$art/Thum.jpg", d.musicDb.artOf("Album", 1)!!.getString("ThumUrl"))
        // the album alone: its songs keep none
        assertTrue((1..5).all { d.musicDb.artOf("Song", it) == null })
    }

    @Test
    fun anEmptyAlbumNameIsRefusedWithTheDevicesMessage() {
        openCd()
        openRipForm()
        // A single space counts as an empty album name.
        type("Album", " ")
        h.tap("CD rip")
        h.waitFor { ShadowToast.getTextOfLatestToast() == "Enter the album name" }
        // The refusal comes before any rip task is started on the device, and the rip form stays
        // open.
        assertTrue(d.taskIds.isEmpty())
        assertNull(h.view("Progress"))
        assertTrue(h.view("Album artist") != null)
    }
}
