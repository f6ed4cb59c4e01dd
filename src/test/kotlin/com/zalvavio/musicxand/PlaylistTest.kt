/*
 * Drives the app through Robolectric against a stub music server to check the playlist screens:
 * listing, creating, renaming, deleting, playing, reordering and exporting playlists and their
 * songs. Each test builds a fresh stub device and AppHost, then walks the UI through the small
 * helpers here. It checks both what the screen rows show and what the device holds in its library,
 * playlists, play queue and storage. Waits poll until the expected fragment and rows appear, so
 * each tap lands on a settled screen. tearDown lets pending requests finish before it closes the
 * host and stops the device.
 */
package com.zalvavio.musicxand

import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.fragment.MusicDBFragment
import com.zalvavio.musicxand.fragment.PlayListFragment
import com.zalvavio.musicxand.fragment.PlaylistSubFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.MusicServerStub

@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    /**
     * The stub announces itself on the port the app's SSDP listener uses, so host.connect can find
     * it; each test gets its own started device.
     */
    private val device = MusicServerStub(name = "Living Room", ssdpPort = SsdpListenerThread.port).start()
    private val host = AppHost()

    @After
    fun tearDown() {
        // Waiting for in-flight requests before close keeps replies from landing on a closed host;
        // the finally stops the device even when closing throws.
        try { settle(); host.close() } finally { device.stop() }
    }

    /** The user connects and opens the playlists from the drawer. */
    private fun openPlaylists() {
        host.launch()
        host.connect(device)
        host.drawerTap("Playlist")
        // nothing draws here, so the host ends the drawer's slide the app started
        host.activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START, false)
        // Waiting for a non-empty list, not only the fragment, makes rows() read a list the
        // device's reply has already filled.
        host.waitFor { host.showing() is PlayListFragment && rows().isNotEmpty() }
    }

    /** The user opens this playlist from the playlists' screen. */
    private fun open(name: String, songs: List<String>) {
        host.tap(name)
        // Compares the whole row list, so the open counts as done only once the playlist's songs
        // are bound in the given order.
        host.waitFor { host.showing() is PlaylistSubFragment && rows() == songs }
    }

    private fun list() = host.showing().requireView().findViewById<RecyclerView>(R.id.mRecyclerView)
    /**
     * Reads only the RecyclerView's attached children, so it gives the rows laid out on screen;
     * list() is looked up afresh each call because the showing fragment changes.
     */
    private fun rows() = (0 until list().childCount).map { list().getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
    /**
     * Reads names straight from the device's Pls table in rowid order, so tests can check the
     * device and not just the screen.
     */
    private fun playlists() = device.library.query("select Name from Pls order by rowid").let { r -> (0 until r.length()).map { r.getJSONObject(it).getString("Name") } }
    private fun songsOf(plsId: Int) = device.playlists.songs(plsId)
    private fun queue() = device.playQueue.map { it.song }
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Until the app has its replies: the user taps on a settled screen. */
    private fun settle() = host.waitFor { !HttpRequestPostJson.isAnyInProgress() }

    /** The files in the device's HDD1/Music/Exports folder. */
    private fun exported() = device.storage.file("HDD1/Music/Exports").list()!!.sorted()

    /** The user picks HDD1/Music/Exports in the browser's folder selector and exports into it. */
    private fun exportIntoExports() {
        host.tapInTurn("HDD1", "Music", "Exports")
        host.waitFor { host.showing().requireView().findViewById<TextView>(R.id.textviewTitle).text == "Select folder : HDD1/Music/Exports" }
        host.topMenu("Export into")
    }
    /**
     * Sets the text of the first EditText in the top-most window, which is the dialog the previous
     * tap opened.
     */
    private fun type(text: String) = (AppHost.find(AppHost.windows().last()) { it is EditText } as EditText).setText(text)

    /** An item of a row's own menu (the button at the row's end). */
    private fun rowMenu(row: String, item: String) {
        host.moreOf(row).performClick()
        host.idle()
        host.tap(item)
    }

    /**
     * Opens the row's popup, reads its item texts, then sends BACK down and up to the popup so the
     * menu closes and later taps reach the list.
     */
    private fun menuOf(row: String): List<String> {
        host.moreOf(row).performClick()
        host.idle()
        val popup = AppHost.windows().last()
        return AppHost.texts(popup).also {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) popup.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
            host.idle()
        }
    }

    @Test
    fun theDrawerListsTheDevicesPlaylistsByName() {
        device.library.update("insert into Pls (Name) values (?)", "Breakfast")
        openPlaylists()
        // Breakfast was inserted after Evening yet lists before it, so the order is by name, not
        // by rowid.
        assertEquals(listOf("Auto Play", "Breakfast", "Evening"), rows())
    }

    @Test
    fun aNewPlaylistGetsTheSongsCheckedInTheMusicDb() {
        openPlaylists()
        host.topMenu("New playlist")
        type("Road Trip")
        host.tap("Add new")
        host.waitFor { host.showing() is MusicDBFragment && "Low Tide" in rows() }
        // Road Trip is the third row of Pls; songsOf(3) below reads it by that id.
        assertEquals(listOf("Auto Play", "Evening", "Road Trip"), playlists())
        assertEquals("Add song : Albums : 4", host.showing().requireView().findViewById<TextView>(R.id.textviewTitle).text.toString())
        host.tap("Low Tide")
        host.waitFor { "[CD1]" in AppHost.texts(list()) }
        host.tap("[CD1]")
        host.waitFor { rows() == listOf("Harbour Lights", "Salt Wind", "Grey Morning") }
        // The long tap starts checking and the plain tap adds a second song; songsOf(3) below
        // shows these are songs 2 and 3 on the device.
        host.longTap("Salt Wind")
        host.tap("Grey Morning")
        host.topMenu("Add song")
        host.waitFor { songsOf(3) == listOf(2, 3) }
        host.topMenu("Close")
        host.waitFor { host.showing() is PlayListFragment && rows() == listOf("Auto Play", "Evening", "Road Trip") }
        open("Road Trip", listOf("Salt Wind", "Grey Morning"))
    }

    @Test
    fun playlistsAreRenamedAndDeletedButTheAutoPlayOneStays() {
        openPlaylists()
        // The auto-play playlist's own menu offers no Rename and no Delete.
        assertEquals(listOf("Clear and play", "Play now", "Play next", "Play last", "Export"), menuOf("Auto Play"))
        rowMenu("Evening", "Rename")
        type("Late Evening")
        host.tap("Rename")
        host.waitFor { rows() == listOf("Auto Play", "Late Evening") }
        assertEquals(listOf("Auto Play", "Late Evening"), playlists())
        // both checked: the auto-play playlist leaves the selection before the dialog asks
        host.longTap("Auto Play")
        host.tap("Late Evening")
        host.topMenu("Delete playlist")
        // The dialog names only Late Evening, so Auto Play was dropped from the selection.
        assertEquals(listOf("Delete", "Late Evening", "Cancel", "Confirm"), AppHost.texts(AppHost.windows().last()))
        host.tap("Confirm")
        host.waitFor { rows() == listOf("Auto Play") }
        assertEquals(listOf("Auto Play"), playlists())
        // Evening was playlist 2; once deleted, that id holds no songs.
        assertEquals(emptyList<Int>(), songsOf(2))
    }

    @Test
    fun checkedPlaylistsAndOneFromItsMenuPlayWhereAsked() {
        device.library.update("insert into Pls (Name) values (?)", "Breakfast")
        device.library.addToPlaylist(3, listOf(12, 13))
        openPlaylists()
        host.longTap("Breakfast")
        host.tap("Evening")
        host.topMenu("Clear and play")
        // Breakfast's songs 12 and 13 come before Evening's 2, 6 and 10.
        host.waitFor { queue() == listOf(12, 13, 2, 6, 10) }
        host.waitFor { host.activity.findViewById<TextView>(R.id.bottomMusicBarTitle).text == "Sketch No. 1" }
        rowMenu("Evening", "Play next")
        // Play next puts Evening's three songs right after the playing song 12, ahead of 13 and
        // the rest of the queue.
        host.waitFor { queue() == listOf(12, 2, 6, 10, 13, 2, 6, 10) }
        // the device refuses an empty playlist and says why
        rowMenu("Auto Play", "Play now")
        host.waitFor { toast() == "the playlist has no songs" }
        assertEquals(8, queue().size)
    }

    @Test
    fun anOpenPlaylistPlaysRemovesAndReordersItsSongs() {
        openPlaylists()
        open("Evening", listOf("Salt Wind", "Glass Orchard", "Northern Line"))
        // Dragging the first row onto the last moves it to the end: [2, 6, 10] becomes [6, 10, 2],
        // on the device as well as on screen.
        host.hold("Salt Wind", "Northern Line")
        host.waitFor { songsOf(2) == listOf(6, 10, 2) && rows() == listOf("Glass Orchard", "Northern Line", "Salt Wind") }
        // the rows the app read back after the swap
        settle()
        host.tap("Northern Line")
        // Tapping a song plays just that song: the queue, empty before, holds only song 10.
        host.waitFor { queue() == listOf(10) }
        rowMenu("Glass Orchard", "Delete song")
        host.tap("Confirm")
        host.waitFor { songsOf(2) == listOf(10, 2) && rows() == listOf("Northern Line", "Salt Wind") }
        // nothing checked: the whole playlist
        host.topMenu("Play last")
        // Appends the playlist's [10, 2] behind the 10 already queued.
        host.waitFor { queue() == listOf(10, 10, 2) }
    }

    @Test
    fun heldSongsAreCheckedForPlayAndRemovalAndOneDraggedUpTakesThePlaceAbove() {
        openPlaylists()
        open("Evening", listOf("Salt Wind", "Glass Orchard", "Northern Line"))
        // Dragging up takes the target's place: [2, 6, 10] becomes [2, 10, 6].
        host.hold("Northern Line", "Glass Orchard")
        host.waitFor { songsOf(2) == listOf(2, 10, 6) && rows() == listOf("Salt Wind", "Northern Line", "Glass Orchard") }
        settle()
        // a hold that moves nothing checks the song; then a tap checks another
        host.hold("Glass Orchard")
        host.tap("Salt Wind")
        host.topMenu("Play now")
        host.waitFor { queue().sorted() == listOf(2, 6) }
        host.hold("Northern Line")
        host.topMenu("Delete song")
        host.tap("Confirm")
        // Only Northern Line goes, so the two songs checked for the play above are no longer
        // checked.
        host.waitFor { songsOf(2) == listOf(2, 6) && rows() == listOf("Salt Wind", "Glass Orchard") }
    }

    @Test
    fun checkedSongsOfAPlaylistAndWholePlaylistsExportIntoAFolderOfTheBrowser() {
        openPlaylists()
        open("Evening", listOf("Salt Wind", "Glass Orchard", "Northern Line"))
        host.hold("Northern Line")
        host.topMenu("Export")
        exportIntoExports()
        // The file name carries the song's track number, and once the export is done the open
        // playlist shows again.
        host.waitFor { exported() == listOf("02 Northern Line.flac") && host.showing() is PlaylistSubFragment }
        host.activity.onBackPressed()
        host.waitFor { host.showing() is PlayListFragment && "Evening" in rows() }
        rowMenu("Evening", "Export")
        exportIntoExports()
        // The whole-playlist export writes its three songs plus an m3u; the Northern Line file
        // from before has the same name, so the folder holds four entries.
        host.waitFor { exported().size == 4 }
        // The m3u lists the exported file names in playlist order, one per line.
        assertEquals("02 Salt Wind.flac\n01 Glass Orchard.flac\n02 Northern Line.flac\n", device.storage.file("HDD1/Music/Exports/Evening.m3u").readText())
        assertEquals(listOf("01 Glass Orchard.flac", "02 Northern Line.flac", "02 Salt Wind.flac", "Evening.m3u"), exported())
    }

    @Test
    fun aSongsOwnMenuExportsThatSong() {
        openPlaylists()
        open("Evening", listOf("Salt Wind", "Glass Orchard", "Northern Line"))
        rowMenu("Glass Orchard", "Export")
        exportIntoExports()
        host.waitFor { exported() == listOf("01 Glass Orchard.flac") && host.showing() is PlaylistSubFragment }
    }
}
