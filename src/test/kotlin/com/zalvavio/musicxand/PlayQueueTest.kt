/*
 * Checks the play-queue screen against a device whose queue each test fills through openQueue,
 * which connects, starts a song and opens the screen from the drawer. The row helpers read only
 * the rows laid out. loaded reads what the view has fetched, and onDevice reads the device's own
 * queue, so a test can compare what is shown, what is loaded and what the device holds. Gestures
 * are built as MotionEvents on the list, with the main looper idled for set times so that holds,
 * drags and swipes resolve. Menus are reached through the title's or a row's button, and
 * drop-downs through their Spinner.
 */
package com.zalvavio.musicxand

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.CoverArtSearchFragment
import com.zalvavio.musicxand.fragment.PlayListFragment
import com.zalvavio.musicxand.fragment.view.FormView
import com.zalvavio.musicxand.view.PlayQueueView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.MusicServerStub
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayQueueTest {
    private val device = MusicServerStub(name = "Living Room", ssdpPort = SsdpListenerThread.port).start()
    private val host = AppHost()
    /**
     * The library's first five songs in order, the queue openQueue builds by default.
     */
    private val album = listOf("Harbour Lights", "Salt Wind", "Grey Morning", "Ebb", "Driftwood Song")

    @After
    fun tearDown() {
        try { host.close() } finally { device.stop() }
    }

    /** The device plays these songs (from the one at [playing]); the user connects and opens the play queue from the drawer. */
    private fun openQueue(songs: List<Int> = (1..5).toList(), playing: Int = 0, loaded: Int = songs.size) {
        host.launch()
        host.connect(device)
        device.enqueue(device.songTracks(songs), 3)
        device.playIndex(playing)
        // the play bar shows the song playing once the device's event is in
        host.waitFor { host.activity.findViewById<TextView>(R.id.bottomMusicBarTitle).text == device.playQueue[playing].top }
        host.drawerTap("Play queue")
        // nothing draws here, so the host ends the drawer's slide the app started
        host.activity.findViewById<DrawerLayout>(R.id.drawerLayout)!!.closeDrawer(GravityCompat.START, false)
        host.waitFor { list().adapter!!.itemCount == loaded && rows().isNotEmpty() }
    }

    private fun queue() = host.activity.findViewById<PlayQueueView>(R.id.includePlayList)!!
    private fun list() = queue().findViewById<RecyclerView>(R.id.mRecyclerView)!!
    private fun rowViews() = (0 until list().childCount).map { list().getChildAt(it) }
    private fun rows() = rowViews().map { it.findViewById<TextView>(R.id.title).text.toString() }
    private fun row(title: String) = rowViews().first { it.findViewById<TextView>(R.id.title).text == title }
    private fun marked(id: Int) = rowViews().filter { it.findViewById<View>(id).visibility == View.VISIBLE }
        .map { it.findViewById<TextView>(R.id.title).text.toString() }
    private fun playing() = marked(R.id.imagePlaying)
    private fun checked() = marked(R.id.checkCover)
    private fun onDevice() = device.playQueue.map { it.top }
    /**
     * The items the queue view has fetched, by their Top field, as against the rows laid out.
     */
    private fun loaded() = queue().arrayList.map { it.getString("Top") }
    /**
     * The Play/List requests the device received: the queue's page loads.
     */
    private fun listings() = device.requests.filter { it.optString("Cmd0") == "Play" && it.optString("Cmd1") == "List" }
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun touch(action: Int, down: Long, x: Float, y: Float) {
        // Every event carries its gesture's down time, and each is recycled after dispatch.
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        list().dispatchTouchEvent(e)
        e.recycle()
    }

    /** The user's finger pressed on a row until it is held, moved by dy, and lifted. */
    private fun hold(title: String, dy: Float = 0f) {
        val v = row(title)
        val x = v.width / 2f
        val y = v.top + v.height / 2f
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, down, x, y)
        // Held past the long-press timeout plus 100 ms, so the press becomes a hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        // Ten steps of dy/10, 50 ms apart, so the drag is followed step by step; a dy of 0 holds
        // in place.
        for (i in 1..10) {
            touch(MotionEvent.ACTION_MOVE, down, x, y + dy * i / 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        touch(MotionEvent.ACTION_UP, down, x, y + dy)
        // A second for the drop and any reply that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** An item of the queue's top menu (the button at the title's end). */
    private fun topMenu(item: String) {
        queue().findViewById<View>(R.id.topContextMenu).performClick()
        host.idle()
        host.tap(item)
    }

    /** An item of a row's own menu (the button at the row's end). */
    private fun rowMenu(title: String, item: String) {
        row(title).findViewById<View>(R.id.more_o).performClick()
        host.idle()
        host.tap(item)
    }

    private fun menuOf(title: String): List<String> {
        row(title).findViewById<View>(R.id.more_o).performClick()
        host.idle()
        val popup = AppHost.windows().last()
        // The popup's texts are read before Back closes it, so the next menu opens on a clean
        // screen.
        return AppHost.texts(popup).also {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) popup.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
            host.idle()
        }
    }

    /** The user's pick in a drop-down list: a tap on the list showing [shown], then on [item]. */
    private fun choose(shown: String, item: String) {
        var v: View? = host.view(shown)
        // Climbs from the shown text to its Spinner; the !! below fails the test if there is none.
        while (v != null && v !is Spinner) v = v.parent as? View
        v!!.performClick()
        host.idle()
        var entry: View = host.view(item)!!
        while (entry.parent !is ListView) entry = entry.parent as View
        val popup = entry.parent as ListView
        // The entry is clicked through its ListView, at its position there.
        popup.performItemClick(entry, popup.getPositionForView(entry), 0)
        host.idle()
    }

    @Test
    fun theQueueListsTheDevicesSongsMarksThePlayingOneAndFollowsItsChanges() {
        openQueue(listOf(1, 2, 3), playing = 1)
        assertEquals(album.take(3), rows())
        assertEquals(listOf("Salt Wind"), playing())
        // The title names the queue's source.
        assertTrue(host.view("Play queue : Music DB") != null)
        // another controller adds a song: the device's new stamp reloads the list
        device.enqueue(device.songTracks(listOf(7)), 1)
        host.waitFor { rows() == album.take(3) + "Paper Birds" }
    }

    @Test
    fun tappingASongPlaysIt() {
        openQueue()
        host.tap("Ebb")
        host.waitFor { playing() == listOf("Ebb") }
        // Ebb is index 3 of the five.
        assertEquals(3, device.currPlay)
        assertEquals("Play", device.playState)
    }

    @Test
    fun draggingASongMovesItInTheDevicesQueue() {
        openQueue()
        // A drag of 2.2 row heights moves Harbour Lights from first to third.
        hold("Harbour Lights", row("Salt Wind").height * 2.2f)
        val moved = listOf("Salt Wind", "Grey Morning", "Harbour Lights", "Ebb", "Driftwood Song")
        host.waitFor { onDevice() == moved }
        host.waitFor { rows() == moved && playing() == listOf("Harbour Lights") }
        // Harbour Lights still plays, now at index 2.
        assertEquals(2, device.currPlay)
    }

    @Test
    fun checkedSongsAreRemovedFromTheDevicesQueue() {
        openQueue()
        hold("Salt Wind")
        host.tap("Ebb")
        // A hold checks Salt Wind and starts selection; a tap then checks Ebb.
        assertEquals(listOf("Salt Wind", "Ebb"), checked())
        topMenu("Remove selected")
        host.waitFor { rows() == listOf("Harbour Lights", "Grey Morning", "Driftwood Song") }
        assertEquals(rows(), onDevice())
        assertEquals("Removed 2 Songs", toast())
    }

    @Test
    fun checkedSongsAreAddedToThePlaylistPicked() {
        openQueue()
        hold("Salt Wind")
        host.tap("Grey Morning")
        topMenu("Add to playlist")
        host.waitFor { host.showing() is PlayListFragment && host.view("Evening") != null }
        host.tap("Evening")
        host.waitFor { toast() == "Added 2 Songs" }
        val evening = device.library.query("select SongID from PlsSong where PlsID=2 order by Seq")
        // Evening's songs 2, 6 and 10 are followed by Salt Wind and Grey Morning, songs 2 and 3.
        assertEquals(listOf(2, 6, 10, 2, 3), (0 until evening.length()).map { evening.getJSONObject(it).getInt("SongID") })
        host.waitFor { queue().isShown && host.showing() !is PlayListFragment }
    }

    @Test
    fun theTopMenuSelectsAllAndLoadsPartially() {
        // The 60 entries cycle through songs 1 to 13: entry 13 is song 1 again.
        openQueue((0 until 60).map { it % 13 + 1 })
        topMenu("Select all")
        assertEquals(rows(), checked())
        // the song playing is among them: the device keeps it and says why
        topMenu("Remove selected")
        host.waitFor { toast() == "the song playing can't be removed" }
        // The device refuses, and all 60 entries stay.
        assertEquals(60, device.playQueue.size)
        topMenu("Clear all")
        // Load all opens the load dialog, where a partial count of 25 is set.
        topMenu("Load all")
        (AppHost.find(AppHost.windows().last()) { it is RadioButton && it.text == "Load config" } as RadioButton).performClick()
        (AppHost.find(AppHost.windows().last()) { it is EditText } as EditText).setText("25")
        host.tap("OK")
        // pages of 25 while fewer than 30 rows lie below the last one shown
        host.waitFor { loaded().size == 50 }
        assertEquals(onDevice().take(50), loaded())
        // The count is saved under loadcount_playqueue and sent as PageCnt, with LoadAll false.
        assertEquals(25, Util.loadSharedPreferencesInt(host.app, "loadcount_playqueue"))
        assertTrue(listings().last().let { it.getInt("PageCnt") == 25 && !it.getBoolean("LoadAll") })
        list().scrollToPosition(49)
        // Scrolling to the last loaded row brings in the rest of the 60.
        host.waitFor { loaded() == onDevice() }
        list().scrollToPosition(59)
        host.idle()
        // The last row laid out is the device's last entry.
        assertEquals(onDevice().last(), rows().last())
    }

    @Test
    fun relatedMusicPlaysTheCategoryChosen() {
        openQueue(listOf(11, 12, 7))
        rowMenu("Snowfield", "Related music")
        host.waitFor { host.view("Same artist : 3 Tracks") != null && host.view("Play now") != null }
        choose("Same artist : 3 Tracks", "Same genre : 5 Tracks")
        choose("Play now", "Play last")
        host.tap("Play")
        // Play last appends the five songs of the same genre after the three.
        val after = listOf("Snowfield", "Sketch No. 1", "Paper Birds", "Grey Morning", "Ebb", "Snowfield", "Sketch No. 1", "Sketch No. 2")
        host.waitFor { onDevice() == after }
        host.waitFor { loaded() == after }
        // Index 0 still plays.
        assertEquals(0, device.currPlay)
    }

    @Test
    fun aPictureFoundBecomesTheSongsCoverArt() {
        openQueue()
        rowMenu("Ebb", "Song info")
        host.waitFor { host.view("Cover art") != null }
        host.tap("Edit")
        (host.view("Cover art")!!.parent as View).findViewById<View>(R.id.form_image).performClick()
        host.idle()
        host.tap("Google")
        host.tap("Search")
        host.waitFor { host.showing() is CoverArtSearchFragment && host.view("Google : Ebb & The Quiet Harbour") != null }
        AppHost.waitFor(10000) { AppHost.find(host.showing().requireView()) { it.id == R.id.coverartView } != null }
        AppHost.find(host.showing().requireView()) { it.id == R.id.coverartView }!!.performClick()
        host.tap("OK")
        // back to the queue's song info, with the picture as its cover art
        host.waitFor { queue().isShown && host.view("Save") != null }
        val art = "http://127.0.0.1:${device.imagePort}/CoverArt/Google/Harbour_Lights/1"
        val entry = queue().findViewById<FormView>(R.id.formScrollView).getAllFormEntries().first { it.key == "CoverArt" }
        // The entry holds the thumbnail URL and the full-size URL, one per line.
        assertEquals("$art/Thum.jpg\n$art.jpg", entry.strValue)
        host.tap("Save")
        // Saving sets the art of the fourth entry, index 3.
        host.waitFor { device.playQueue[3].art == "$art.jpg" }
        host.waitFor { host.view("Cover art") == null }
    }

    @Test
    fun tagsEditedInTheSongInfoGoToTheLibraryAndEachOfTheSongsEntries() {
        // Song 4 twice, with the first of its two entries playing.
        openQueue(listOf(1, 4, 4), playing = 1)
        rowMenu("Ebb", "Song info")
        host.waitFor { host.view("Edit")?.isEnabled == true }
        host.tap("Edit")
        (AppHost.find(queue()) { it is EditText && it.text.toString() == "Ebb" } as EditText).setText("Ebb Tide")
        host.tap("Save")
        // Both Ebb rows change, and so does the bar, since that song plays.
        host.waitFor { rows() == listOf("Harbour Lights", "Ebb Tide", "Ebb Tide") && host.view("Save") == null }
        host.waitFor { host.activity.findViewById<TextView>(R.id.bottomMusicBarTitle).text == "Ebb Tide" }
        assertEquals("Ebb Tide", device.library.song(4)!!.getString("Title"))
    }

    @Test
    fun pagesFollowUntilThePlayingSongIsLoadedAndJumpToPlayingShowsIt() {
        // 25 per page: pages follow until the playing entry 70 is in, so 3 × 25 = 75 load.
        Util.saveSharedPreferences_int(host.app, "loadcount_playqueue", 25)
        openQueue((0 until 80).map { it % 13 + 1 }, playing = 70, loaded = 75)
        assertEquals(onDevice().take(75), loaded())
        topMenu("Jump to playing")
        host.waitFor { list().adapter!!.itemCount == 80 }
        // Entry 70 is song 70 % 13 + 1 = 6, Glass Orchard.
        assertEquals(listOf("Glass Orchard"), playing())
        // After the jump the row at adapter position 70 is laid out.
        assertEquals(70, list().getChildAdapterPosition(row("Glass Orchard")))
    }

    @Test
    fun aSwipeRemovesNothingAndRowMenusOfferWhatTheSongAllows() {
        openQueue()
        val v = row("Salt Wind")
        val down = SystemClock.uptimeMillis()
        // A swipe across more than the row's width leaves both the rows and the device's queue as
        // they were.
        for (i in 0..10) touch(if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, down, 20f + i * v.width / 8, v.top + 10f)
        touch(MotionEvent.ACTION_UP, down, 20f + v.width * 10 / 8, v.top + 10f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(album, rows())
        assertEquals(album, onDevice())
        // the song playing can't be removed; songs of the Music DB lead to related music and playlists
        assertEquals(listOf("Play now", "Song info", "Add to playlist", "Related music"), menuOf("Harbour Lights"))
        assertEquals(listOf("Play now", "Song info", "Add to playlist", "Related music", "Remove selected"), menuOf("Ebb"))
        device.enqueue(listOf(MusicServerStub.Track("Morning Show", "Radio One", "", 0, src = "Internet Radio")), 3)
        host.waitFor { rows() == listOf("Morning Show") }
        // Once the queue holds only the radio track, that track's menu offers just Play now and
        // Song info.
        assertEquals(listOf("Play now", "Song info"), menuOf("Morning Show"))
    }
}
