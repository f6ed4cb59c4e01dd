/*
 * Exercises BrowserFragment against a MusicServerStub device: browsing, the folder, image and file
 * selectors, copy, move, delete, rename and new folder, queueing songs, tag edits, DB import and
 * scan, conversion and ReplayGain, cover art, ISO mounts and network shares. Each test calls
 * browser() first, which starts the device, launches and connects the app and opens the Browser
 * root. The helpers read the showing fragment's arrayList and myPath and the texts of all windows.
 * Several of them first wait until HttpRequestPostJson has no request in progress, since the app
 * ignores taps and Back until then.
 */
package com.zalvavio.musicxand

import android.graphics.Color
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.BrowserFragment
import com.zalvavio.musicxand.fragment.BrowserFragment.SelectorAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.MusicServerStub
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    private val host = AppHost()
    /**
     * Set only in browser(). Every test calls browser() first, so the field is set by the time
     * tearDown stops it.
     */
    private lateinit var device: MusicServerStub

    @After
    fun tearDown() {
        // The finally block stops the device even when closing the host throws.
        try { host.close() } finally { device.stop() }
    }

    /** The app connected to a stand-in, showing the Browser's root. */
    private fun browser(scanDB: Boolean = false) {
        // scanDB is passed through to the device, and only the scan and set-tag tests turn it on.
        device = MusicServerStub(name = "Living Room", ssdpPort = SsdpListenerThread.port, scanDB = scanDB).start()
        host.launch()
        host.connect(device)
        host.drawerTap("Browser")
        // Shuts the navigation drawer left open by drawerTap, without animation.
        drawers().closeDrawer(GravityCompat.START, false)
        // "USB1" among the texts marks the Browser root as loaded.
        host.waitFor { "USB1" in shown() }
    }

    /**
     * The size in bytes of the device's stored file at this path, used to build the expected
     * "length / size B" text.
     */
    private fun size(path: String) = device.storage.resolve(path)!!.length()

    /**
     * The cast fails the test if the showing fragment is not the Browser.
     */
    private fun page() = host.showing() as BrowserFragment

    /**
     * Entry names relative to the open folder, in the fragment's order, for example "Music" and
     * "Pictures" under HDD1.
     */
    private fun listed() = page().arrayList.map { it.getString("Path") }

    private fun drawers() = host.activity.findViewById<DrawerLayout>(R.id.drawerLayout)

    /** The user's scroll of the listing to this row. */
    private fun scrollTo(row: String) {
        // Scrolls to the row's index in arrayList, so its view is bound before itemMenu searches
        // for it.
        page().requireView().findViewById<RecyclerView>(R.id.mRecyclerView).scrollToPosition(page().arrayList.indexOfFirst { it.getString("Path") == row })
        host.idle()
    }

    /** The user's tap on the row's more button, then on this item of its menu. */
    private fun itemMenu(row: String, title: String) {
        scrollTo(row)
        // Only a shown title with exactly this text matches, which skips recycled views that are
        // bound but hidden.
        var v = AppHost.find(page().requireView()) { it.id == R.id.title && (it as TextView).text.toString() == row && it.isShown }!!
        // Climbs to the row container span1, so the more button found next belongs to this row.
        while (v.id != R.id.span1) v = v.parent as View
        v.findViewById<View>(R.id.more_o).performClick()
        host.idle()
        // The popup menu is the topmost window.
        menuTap(AppHost.windows().last().findViewById(R.id.popupNavigationView), title)
    }

    /** The user's tap on a menu item, scrolled into view, once the app's requests are answered (it ignores taps till then). */
    private fun menuTap(nav: NavigationView, title: String) {
        host.waitFor { !HttpRequestPostJson.isAnyInProgress() }
        // Only visible items count. The item's position in the navigation list is taken as its
        // index among them plus one.
        val items = (0 until nav.menu.size()).map { nav.menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
        (nav.getChildAt(0) as RecyclerView).scrollToPosition(items.indexOf(title) + 1)
        host.idle()
        host.tap(title)
    }

    /**
     * Texts of every window, dialogs and popups included, in window order.
     */
    private fun shown() = AppHost.windows().flatMap { AppHost.texts(it) }

    /** Waits for a selector's root listing, titled so. */
    private fun selectorShown(title: String) = host.waitFor { "$title : Browser" in shown() && "USB1" in shown() }

    /** The user's Back, once the app's requests are answered (it ignores Back till then), to the folder above. */
    private fun back(to: String) {
        host.waitFor { !HttpRequestPostJson.isAnyInProgress() }
        host.activity.onBackPressed()
        // The wait holds until the fragment has moved to the folder above.
        host.waitFor { page().myPath == to }
    }

    /**
     * Each name is tapped in turn. For example, "HDD1", "Music", "Low Tide" end with myPath
     * "HDD1/Music/Low Tide".
     */
    private fun open(vararg names: String) {
        for (n in names) {
            host.tap(n)
            // Waiting for the path and the end of requests makes the next tap land on the newly
            // loaded listing.
            host.waitFor { page().myPath.endsWith(n) && !HttpRequestPostJson.isAnyInProgress() }
        }
    }

    @Test
    fun browsingOpensFoldersAndShowsEachSongsLengthAndArtist() {
        browser()
        assertTrue(shown().containsAll(listOf("HDD1", "USB1", "Network")))
        open("HDD1", "Music", "Low Tide")
        // The row text joins the song's length with its file size in bytes.
        host.waitFor { "3:34 / ${size("HDD1/Music/Low Tide/01 Harbour Lights.flac")} B" in shown() }
        assertTrue(shown().containsAll(listOf("HDD1/Music/Low Tide", "01 Harbour Lights.flac", "The Quiet Harbour")))
        back("HDD1/Music")
        assertTrue(shown().containsAll(listOf("Evening.m3u", "Winter Roads")))
    }

    @Test
    fun selectorsOtherScreensOpenReturnTheFolderImageOrFilePicked() {
        browser()
        val picks = ArrayList<String>()
        // Records "folder:entry". The entry is null when the folder itself is chosen from the top
        // menu. Removing the selector returns to the plain Browser.
        val pick = { path: String, entry: Dictionary? ->
            picks += path + ":" + entry?.getString("Path")
            host.activity.removeSelector()
        }
        host.activity.addAndShowFragment(BrowserFragment.newDirSelector(host.activity, SelectorAction.ExportInto, pick))
        selectorShown("Select folder")
        open("HDD1")
        // The folder selector lists only folders.
        assertEquals(listOf("Music", "Pictures"), listed())
        // The top menu picks the open folder itself, which gives "HDD1:null".
        host.topMenu("Export into")
        host.waitFor { !page().selectorMode }
        host.activity.addAndShowFragment(BrowserFragment.newDirSelector(host.activity, SelectorAction.ExportInto, pick))
        selectorShown("Select folder")
        open("HDD1")
        // The item menu picks the subfolder instead, which gives "HDD1:Pictures".
        itemMenu("Pictures", "Export into")
        assertEquals(listOf("HDD1:null", "HDD1:Pictures"), picks)
        host.waitFor { !page().selectorMode }

        host.activity.addAndShowFragment(BrowserFragment.newImageSelector(host.activity, pick))
        selectorShown("Select cover art")
        open("HDD1", "Pictures")
        // In the image selector a plain tap on an image picks it.
        host.tap("harbour.jpg")
        host.waitFor { !page().selectorMode }

        host.activity.addAndShowFragment(BrowserFragment.newFileSelector(host.activity, "m3u", pick))
        selectorShown("Select file - m3u")
        open("HDD1", "Music")
        // The m3u filter still lists folders. The playlist is the last entry.
        assertEquals("Evening.m3u", page().arrayList.last().getString("Path"))
        itemMenu("Evening.m3u", "Select file")
        assertEquals(listOf("HDD1:null", "HDD1:Pictures", "HDD1/Pictures:harbour.jpg", "HDD1/Music:Evening.m3u"), picks)
    }

    @Test
    fun copyMoveAndDeleteActOnTheDevicesFilesAndTheListingReloads() {
        browser()
        open("HDD1", "Music", "Low Tide")
        // The long tap checks the first file, and the plain tap that follows adds the second.
        host.longTap("01 Harbour Lights.flac")
        host.tap("02 Salt Wind.flac")
        host.topMenu("Copy into")
        selectorShown("Select folder")
        open("USB1")
        host.topMenu("Copy into")
        // Copying ends with only the main window left and the selector gone.
        host.waitFor { AppHost.windows().size == 1 && !page().selectorMode }
        assertTrue(listOf("01 Harbour Lights.flac", "02 Salt Wind.flac").all { device.storage.resolve("USB1/$it")!!.isFile })

        itemMenu("03 Grey Morning.flac", "Move into")
        selectorShown("Select folder")
        open("USB1", "Ada Brook")
        host.topMenu("Move into")
        // The Browser is back in Low Tide, which no longer lists the moved file.
        host.waitFor { listed() == listOf("01 Ebb.flac", "01 Harbour Lights.flac", "02 Driftwood Song.flac", "02 Salt Wind.flac") }
        assertTrue(device.storage.resolve("USB1/Ada Brook/03 Grey Morning.flac")!!.exists())

        itemMenu("01 Ebb.flac", "Delete")
        host.tap("Confirm")
        host.waitFor { listed() == listOf("01 Harbour Lights.flac", "02 Driftwood Song.flac", "02 Salt Wind.flac") }
        assertTrue(!device.storage.resolve("HDD1/Music/Low Tide/01 Ebb.flac")!!.exists())
    }

    /**
     * The top field of each queue entry, in queue order.
     */
    private fun queue() = device.playQueue.map { it.top }

    /** The title the player bar shows. */
    private fun nowPlaying() = host.activity.findViewById<TextView>(R.id.bottomMusicBarTitle).text.toString()

    @Test
    fun playingAFileAFolderCheckedEntriesOrAPlaylistFillsTheDevicesQueue() {
        browser()
        open("HDD1", "Music", "Low Tide")
        host.tap("01 Harbour Lights.flac")
        // Tapping a file plays it as the only queue entry.
        host.waitFor { queue() == listOf("Harbour Lights") && nowPlaying() == "Harbour Lights" }
        host.longTap("01 Ebb.flac")
        host.tap("02 Salt Wind.flac")
        host.topMenu("Play last")
        // Play last appends the checked songs in their listing order.
        host.waitFor { queue() == listOf("Harbour Lights", "Ebb", "Salt Wind") }
        back("HDD1/Music")
        itemMenu("Winter Roads", "Play next")
        // Play next on a folder puts its three songs right after the one playing.
        host.waitFor { queue() == listOf("Harbour Lights", "Winter Roads", "Northern Line", "Snowfield", "Ebb", "Salt Wind") }
        itemMenu("Evening.m3u", "Clear and play")
        // Clear and play on a playlist replaces the queue with its three songs and starts the
        // first.
        host.waitFor { queue() == listOf("Salt Wind", "Glass Orchard", "Northern Line") && nowPlaying() == "Salt Wind" }
        open("Evening.m3u")
        host.longTap("01 Glass Orchard.flac")
        host.tap("02 Northern Line.flac")
        // Play now adds the two checked songs and starts Glass Orchard.
        host.topMenu("Play now")
        host.waitFor { queue() == listOf("Salt Wind", "Glass Orchard", "Northern Line", "Glass Orchard", "Northern Line") &&
            nowPlaying() == "Glass Orchard" }
    }

    @Test
    fun aFoldersSubFoldersPlayOnlyWithPlaySubFoldersOn() {
        browser()
        open("HDD1")
        host.topMenu("Clear and play")
        // HDD1 holds no songs directly, so with sub folders off there is nothing to play.
        host.waitFor { ShadowToast.getTextOfLatestToast() == "No songs to play" }
        // The item's label shows the current state, so tapping "off" saves browser_playsubfolder
        // as true.
        host.topMenu("Play sub folders: off")
        assertTrue(Util.loadSharedPreferencesBoolean(host.app, "browser_playsubfolder"))
        host.topMenu("Clear and play")
        // With sub folders on, all 13 songs below HDD1 are queued.
        host.waitFor { queue().size == 13 && nowPlaying() == "Glass Orchard" }
        assertEquals(listOf("Glass Orchard", "Paper Birds", "Open Window", "Ebb"), queue().take(4))
    }

    /** The user's typing into the topmost dialog's field (replacing what it shows), then the tap on its apply button. */
    private fun typeAndApply(text: String): String {
        val dialog = AppHost.windows().last()
        val field = dialog.findViewById<EditText>(R.id.text_editable)
        val shownBefore = field.text.toString()
        field.setText(text)
        dialog.findViewById<View>(R.id.dialog_apply_btn).performClick()
        host.idle()
        return shownBefore
    }

    @Test
    fun renamingAnEntryAndCreatingAFolderChangeTheDevicesTree() {
        browser()
        open("HDD1", "Music", "Low Tide")
        itemMenu("02 Salt Wind.flac", "Rename")
        // Rename offers the name without its extension and keeps ".flac" on the new name.
        assertEquals("02 Salt Wind", typeAndApply("02 Salt Breeze"))
        host.waitFor { "02 Salt Breeze.flac" in shown() }
        assertTrue(device.storage.resolve("HDD1/Music/Low Tide/02 Salt Breeze.flac")!!.isFile)
        itemMenu("01 Ebb.flac", "Rename")
        typeAndApply("02 Salt Breeze")
        // Renaming Ebb to the same name collides with the file just renamed. The device refuses,
        // and Ebb's file stays as it was.
        host.waitFor { ShadowToast.getTextOfLatestToast() == "02 Salt Breeze.flac already exists" }
        assertTrue(device.storage.resolve("HDD1/Music/Low Tide/01 Ebb.flac")!!.isFile)

        host.topMenu("New folder")
        // The new-folder dialog starts with "New folder" filled in.
        assertEquals("New folder", typeAndApply("Live"))
        host.waitFor { "Live" in shown() }
        assertTrue(device.storage.resolve("HDD1/Music/Low Tide/Live")!!.isDirectory)
    }

    /** The form field labelled so in the page's overlay. */
    private fun field(label: String): EditText? = AppHost.find(page().requireView()) {
        it.id == R.id.text_label && it.isShown && (it as TextView).text.toString() == label
    }?.let { (it.parent as View).findViewById(R.id.text_edit) }

    private fun overlayButton(id: Int) {
        // The button is looked up inside the overlay, not in any dialog window.
        page().requireView().findViewById<View>(R.id.overlayWindow).findViewById<View>(id).performClick()
        host.idle()
    }

    /**
     * The tag JSON the device holds for the file at this path.
     */
    private fun tags(path: String) = device.storage.tagsOf(device.storage.resolve(path)!!)

    @Test
    fun folderInfoCountsTheSongsAndSongInfoEditsTheFilesTags() {
        browser()
        open("HDD1")
        itemMenu("Music", "Folder info")
        // Splits the files below HDD1/Music into flac songs and all others.
        val music = device.storage.resolve("HDD1/Music")!!.walkTopDown().filter { it.isFile }.partition { it.extension == "flac" }
        // The total size of the songs in KB with one decimal place. Locale.US keeps the decimal
        // point, so 2048 bytes give "2.0 KB".
        host.waitFor { "13 Songs/${String.format(Locale.US, "%.1f KB", music.first.sumOf { it.length() } / 1024.0)}" in shown() }
        // The single non-flac file is counted as a file with its size in bytes.
        assertTrue("1 Files/${music.second.single().length()} B" in shown())

        open("Music", "Low Tide")
        itemMenu("01 Harbour Lights.flac", "Song info")
        host.waitFor { field("Title")?.text?.toString() == "Harbour Lights" }
        assertTrue(shown().containsAll(listOf("3:34", "HDD1/Music/Low Tide/01 Harbour Lights.flac", "FLAC")))
        // Apply is pressed once before any field is changed and again after the edits, and the
        // file is checked only after the second press.
        overlayButton(R.id.dialog_apply_btn)
        field("Title")!!.setText("Harbour Lights at Dusk")
        field("Artist")!!.setText("Mira Vale")
        overlayButton(R.id.dialog_apply_btn)
        host.waitFor { "Song info" !in shown() && "Mira Vale" in shown() }
        assertEquals("Harbour Lights at Dusk", tags("HDD1/Music/Low Tide/01 Harbour Lights.flac").getString("Title"))
    }

    @Test
    fun setTagWritesTheCheckedSongsTagsWhereTheDeviceScansItsDb() {
        browser(scanDB = true)
        open("USB1", "Ada Brook")
        host.longTap("01 Morning Call.flac")
        host.tap("02 Rain on Tin.flac")
        host.topMenu("Set tag")
        host.waitFor { field("Album") != null }
        field("Album")!!.setText("Tin Roof")
        field("Artist")!!.setText("Ada Brook")
        field("Year")!!.setText("2025")
        overlayButton(R.id.dialog_apply_btn)
        // The edit is done when the form is gone and both checked rows show the new artist.
        host.waitFor { "Set tag" !in shown() && shown().count { it == "Ada Brook" } == 2 }
        for (song in listOf("01 Morning Call.flac", "02 Rain on Tin.flac"))
            // Year comes back as the number 2025, while Album and Artist come back as strings.
            assertEquals(listOf("Tin Roof", "Ada Brook", 2025), tags("USB1/Ada Brook/$song").let { listOf(it["Album"], it["Artist"], it["Year"]) })
    }

    /**
     * Returns "title / artist" for each library song whose Path starts with the given prefix,
     * sorted by track. The % appended to the prefix makes the LIKE a prefix match.
     */
    private fun librarySongs(path: String) = device.library.select(
        "select Song.Name as T, Artist.Name as A from Song join Artist on ArtistID=Artist.rowid where Path like ? order by Track", "$path%").let { r ->
        (0 until r.length()).map { r.getJSONObject(it).getString("T") + " / " + r.getJSONObject(it).getString("A") }
    }

    @Test
    fun importingAFolderCopiesItsSongsIntoTheDbWithTheOptionsChosen() {
        browser()
        open("USB1")
        itemMenu("Ada Brook", "Import")
        // The switch on the import dialog is flipped before the import starts.
        AppHost.windows().last().findViewById<CompoundButton>(R.id.switch_folder).performClick()
        host.tap("Import")
        // With that switch on, the songs land in the DB under /Music/Field Notes/ with the
        // folder's name as their artist.
        host.waitFor { librarySongs("/Music/Field Notes/") == listOf("Morning Call / Ada Brook", "Rain on Tin / Ada Brook") }
        assertTrue(device.storage.resolve("HDD1/Music/Field Notes/02 Rain on Tin.flac")!!.isFile)
        host.waitFor { AppHost.windows().size == 1 && !HttpRequestPostJson.isAnyInProgress() }
        host.drawerTap("Music DB")
        // The Music DB now counts five albums. Scrolling to position 4 binds the fifth row.
        host.waitFor { "Albums : 5" in shown() }
        host.showing().requireView().findViewById<RecyclerView>(R.id.mRecyclerView).scrollToPosition(4)
        host.waitFor { shown().containsAll(listOf("Field Notes", "Ada Brook")) }
    }

    @Test
    fun scanningAFolderAddsItToTheDbAndRemovingItTakesItOut() {
        browser(scanDB = true)
        open("USB1")
        itemMenu("Ada Brook", "Scan DB")
        // The text color of the folder's title row, or null while that row is not found.
        val row = { (AppHost.find(page().requireView()) { it.id == R.id.title && (it as TextView).text.toString() == "Ada Brook" } as TextView?)?.currentTextColor }
        host.waitFor { row() == Color.parseColor("#003EFF") }
        // The scanned songs have no artist tag, so the DB lists them as Unknown.
        assertEquals(listOf("Morning Call / Unknown", "Rain on Tin / Unknown"), librarySongs("/USB1/Ada Brook/"))
        itemMenu("Ada Brook", "Remove from DB")
        // Removing the folder from the DB puts its title back to black and leaves no library song
        // under /USB1/.
        host.waitFor { row() == Color.BLACK }
        assertEquals(emptyList<String>(), librarySongs("/USB1/"))
    }

    @Test
    fun convertingWritesTheChosenFormatAndReplayGainIsSetAndCleared() {
        browser()
        open("USB1", "Ada Brook")
        itemMenu("01 Morning Call.flac", "Convert")
        // Picking the format in the dialog starts the conversion, and the dialog closes.
        host.tap("MP3 - MPEG Audio Layer III")
        host.waitFor { AppHost.windows().size == 1 }
        // Reload is needed before the new .mp3 file appears in the listing.
        host.topMenu("Reload")
        host.waitFor { "01 Morning Call.mp3" in shown() }
        assertEquals("MP3", tags("USB1/Ada Brook/01 Morning Call.mp3").getString("Format"))

        host.topMenu("ReplayGain")
        // ReplayGain from the top menu acts on the whole folder, so a file that was never checked
        // gets the tag too.
        host.waitFor { AppHost.windows().size == 1 && tags("USB1/Ada Brook/02 Rain on Tin.flac").has("Replaygain") }
        itemMenu("01 Morning Call.flac", "Song info")
        host.waitFor { "-5.1 dB" in shown() }
        overlayButton(R.id.dialog_cancel_btn)
        host.topMenu("Clear ReplayGain")
        host.waitFor { AppHost.windows().size == 1 }
        // Clearing removes the tag from every file in the folder, the converted mp3 included.
        assertTrue(listOf("01 Morning Call.flac", "01 Morning Call.mp3", "02 Rain on Tin.flac").none { tags("USB1/Ada Brook/$it").has("Replaygain") })
    }

    @Test
    fun coverArtPickedInTheBrowserIsSetOnTheFilesAndShown() {
        browser()
        open("USB1", "Ada Brook")
        itemMenu("02 Rain on Tin.flac", "Search cover art")
        // Chooses the Browser as the cover source, which opens the image selector.
        host.tap("Browser")
        selectorShown("Select cover art")
        open("HDD1", "Pictures")
        host.tap("harbour.jpg")
        host.waitFor { "Confirm cover art" in shown() }
        AppHost.windows().last().findViewById<View>(R.id.dialog_apply_btn).performClick()
        val art = "http://127.0.0.1:50006/Image/HDD1/Pictures/harbour.jpg"
        host.waitFor { page().arrayList.any { it.getString("Art") == art } }
        assertEquals(art, tags("USB1/Ada Brook/02 Rain on Tin.flac").getString("Art"))
        // Only the file whose menu was used gets the cover.
        assertTrue(!tags("USB1/Ada Brook/01 Morning Call.flac").has("Art"))
    }

    @Test
    fun anIsoFileMountedOpensAsAFolderUntilUnmounted() {
        browser()
        open("USB1")
        // True when the ISO entry's item type has the given bit set.
        val iso = { bit: Int -> page().arrayList.any { it.getString("Path") == "Live at the Pier.iso" && it.getItemType() and bit != 0 } }
        itemMenu("Live at the Pier.iso", "Mount ISO")
        // Mounting gives the entry the IsoRoot bit, so it opens as a folder.
        host.waitFor { iso(BrowserFragment.fTypeMask_IsoRoot) }
        open("Live at the Pier.iso")
        host.waitFor { shown().containsAll(listOf("01 Opening.flac", "02 Tide Song.flac", "The Quiet Harbour")) }
        back("USB1")
        itemMenu("Live at the Pier.iso", "Unmount ISO")
        host.waitFor { iso(BrowserFragment.fTypeMask_IsoFile) }
        host.tap("Live at the Pier.iso")
        // Once unmounted, a tap on the ISO file opens nothing, and the path stays at USB1.
        assertEquals("USB1", page().myPath)
    }

    /** The user's pick in the list the form's selector opens. */
    private fun choose(label: String, item: String) {
        // Tapping the field opens its choice list, and the wait lets that list load before the
        // item is tapped.
        field(label)!!.performClick()
        host.waitFor { host.view(item) != null }
        host.tap(item)
    }

    /**
     * Reads the value beside the "Path" label, which the form fills itself and the user does not
     * type.
     */
    private fun pathShown() = AppHost.find(page().requireView()) { it.id == R.id.text_label && (it as TextView).text.toString() == "Path" }!!
        .let { (it.parent as View).findViewById<TextView>(R.id.text_view).text.toString() }

    @Test
    fun aShareAddedFromTheDevicesListsCanBeEditedAndRemoved() {
        browser()
        open("Network")
        host.topMenu("Add share")
        choose("Workgroup", "WORKGROUP")
        choose("Server", "NAS")
        choose("Share", "music")
        // The path shown is built from the chosen server and share.
        assertEquals("\\\\192.0.2.10\\music", pathShown())
        field("Nickname")!!.setText("NAS music")
        overlayButton(R.id.dialog_apply_btn)
        host.waitFor { listed() == listOf("NAS music") }
        // The device keeps each share under its nickname.
        assertEquals("\\\\192.0.2.10\\music", device.storage.shares.added.getValue("NAS music").getString("Path"))

        itemMenu("NAS music", "Edit share")
        host.waitFor { field("Nickname")?.text?.toString() == "NAS music" }
        // The edit form reloads all three earlier picks.
        assertEquals(listOf("WORKGROUP", "NAS", "music"), listOf("Workgroup", "Server", "Share").map { field(it)!!.text.toString() })
        field("Nickname")!!.setText("Music on NAS")
        overlayButton(R.id.dialog_apply_btn)
        host.waitFor { listed() == listOf("Music on NAS") }
        // Saving a new nickname replaces the old key rather than adding a second share.
        assertEquals(listOf("Music on NAS"), device.storage.shares.added.keys.toList())

        itemMenu("Music on NAS", "Remove share")
        host.tap("Confirm")
        host.waitFor { listed().isEmpty() && "Music on NAS" !in shown() }
        assertTrue(device.storage.shares.added.isEmpty())
    }

    @Test
    fun theShareFormSaysWhatIsMissingAndWhatTheServerRefuses() {
        browser()
        open("Network")
        host.topMenu("Add share")
        field("Server")!!.performClick()
        // Each check runs at once when the field is tapped, so the toast is read without a wait.
        assertEquals("Workgroup is empty", ShadowToast.getTextOfLatestToast())
        choose("Workgroup", "WORKGROUP")
        overlayButton(R.id.dialog_apply_btn)
        assertEquals("Server is empty", ShadowToast.getTextOfLatestToast())
        choose("Server", "STUDIO-PC")
        field("Share")!!.performClick()
        // Listing this server's shares without credentials gets the device's refusal.
        host.waitFor { ShadowToast.getTextOfLatestToast() == "Access denied" }
        field("User name")!!.setText("mira")
        field("Password")!!.setText("harbour")
        choose("Share", "mixes")
        overlayButton(R.id.dialog_apply_btn)
        // A form complete except for the nickname is still refused, and no share is saved.
        assertEquals("Nickname is empty", ShadowToast.getTextOfLatestToast())
        assertTrue(device.storage.shares.added.isEmpty())
    }

    @Test
    fun copyKeepsAFileOfTheSameNameUnlessOverwriteIsOn() {
        browser()
        // The file's text is the tag JSON that tagsOf reads Title from, so Old Wind marks the copy
        // that was already there.
        device.storage.resolve("USB1/02 Salt Wind.flac")!!.writeText("{\"Title\":\"Old Wind\"}")
        open("HDD1", "Music", "Low Tide")
        host.longTap("02 Salt Wind.flac")
        // The first pass copies with overwrite off, and the second turns it on before copying
        // again.
        for (overwrite in listOf(false, true)) {
            if (overwrite) host.topMenu("Overwrite: off")
            host.topMenu("Copy into")
            selectorShown("Select folder")
            open("USB1")
            host.topMenu("Copy into")
            host.waitFor { AppHost.windows().size == 1 && !page().selectorMode }
            assertEquals(if (overwrite) "Salt Wind" else "Old Wind", tags("USB1/02 Salt Wind.flac").getString("Title"))
        }
        // The overwrite choice is saved as browser_overwrite.
        assertTrue(Util.loadSharedPreferencesBoolean(host.app, "browser_overwrite"))
    }
}
