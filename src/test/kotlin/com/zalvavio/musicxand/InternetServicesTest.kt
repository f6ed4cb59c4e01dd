/*
 * Drives the internet service screens of the app against a MusicServerStub offering three services
 * with type IDs 2, 5 and 1. The shown screen's RecyclerView is read by scrolling each position
 * into view, and requests are found by the Cmd path the stub recorded. A test that relaunches the
 * app adds a host to hosts, and h always means the newest one. Many steps wait for
 * HttpRequestPostJson to be idle first, since the app ignores Back and later taps while an answer
 * is pending. Assertions compare visible rows, toasts and the stub's service state, which some
 * tests preset to skip a login.
 */
package com.zalvavio.musicxand

import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TimePicker
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.adapter.IServiceAdapter
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.fragment.IServiceFragment
import com.zalvavio.musicxand.fragment.IServiceQobuzFragment
import com.zalvavio.musicxand.fragment.MusicDBFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.InternetServices
import stubs.MusicServerStub
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class InternetServicesTest {
    private lateinit var d: MusicServerStub
    private val hosts = arrayListOf(AppHost())
    /**
     * A getter, not a stored value, so after hosts.add every later h use reaches the new host.
     */
    private val h get() = hosts.last()

    @Before
    fun setUp() {
        d = MusicServerStub(name = "Living Room", ssdpPort = SsdpListenerThread.port,
            iServices = listOf(2 to "Internet Radio", 5 to "Streaming Music", 1 to "Qobuz")).start()
        h.launch()
        h.connect(d)
    }

    @After
    fun tearDown() {
        // Closes every host launched, then stops the stub even if a close throws.
        try { hosts.forEach { it.close() } } finally { d.stop() }
    }

    /**
     * The view of the fragment AppHost reports as showing; requireView throws if it has none.
     */
    private fun screen(): View = h.showing().requireView()

    private fun list() = screen().findViewById<RecyclerView>(R.id.mRecyclerView)

    /** The list's rows as the user scrolls through them: each row's texts. */
    private fun rows(): List<String> = list().let { rv ->
        (0 until rv.adapter!!.itemCount).flatMap { i -> row(i)?.let { AppHost.texts(it) } ?: emptyList() }
    }

    /** The row at this position, scrolled into view. */
    private fun row(pos: Int): View? {
        // Scrolling and then idling lets the list lay out and bind this position; the holder is
        // null if it is still not bound.
        list().scrollToPosition(pos)
        h.idle()
        return list().findViewHolderForAdapterPosition(pos)?.itemView
    }

    /** The view showing this title in the list, scrolled into view. */
    private fun inList(title: String): View = AppHost.find(row((0 until list().adapter!!.itemCount).first {
        (list().adapter as IServiceAdapter).getItem(it)!!.top == title })!!) { it is TextView && it.text == title }!!

    /**
     * single fails if the title area holds no text or more than one.
     */
    private fun title() = AppHost.texts(screen().findViewById(R.id.textviewTitle)).single()

    /**
     * Joins the non-empty Cmd0 to Cmd2 values with "/": {"Cmd0":"Airable","Cmd1":"Auth"} gives
     * "Airable/Auth". A request that also has Cmd2 makes a three-part path and so does not match a
     * two-part cmd.
     */
    private fun requests(cmd: String) = d.requests.filter { listOf("Cmd0", "Cmd1", "Cmd2").map { k -> it.optString(k) }.filter { c -> c.isNotEmpty() }.joinToString("/") == cmd }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Once the screen has its answers. */
    private fun settled() = h.waitFor { !HttpRequestPostJson.isAnyInProgress() }

    private fun open(service: String, first: String) {
        h.drawerTap("Internet service")
        h.drawerTap(service)
        // The drawer is closed without animation so its panel does not cover the list.
        h.activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START, false)
        // Either the first row appears or the login form's "User ID" label does. With first empty,
        // this waits for the login form, unless some row has empty text.
        h.waitFor { first in rows() || h.view("User ID") != null }
    }

    /** The user's tap (or long press) on the row showing this title. */
    private fun tapRow(title: String, long: Boolean = false) {
        var v: View? = inList(title)
        // Climbs from the text to the nearest ancestor that handles this kind of click; !! fails
        // if none does.
        while (v != null && !(if (long) v.isLongClickable else v.hasOnClickListeners())) v = v.parent as? View
        if (long) v!!.performLongClick() else v!!.performClick()
        h.idle()
    }

    private fun openFolder(name: String, first: String) {
        tapRow(name)
        h.waitFor { title() == name && first in rows() }
        // Waits for pending answers, so a follow-up Back or tap is not ignored.
        settled()
    }

    /** The user's Back, once the screen has its answers: the app ignores Back while it waits for one. */
    private fun back() {
        settled()
        h.activity.onBackPressed()
        h.idle()
    }

    /** The form's field beside this label; with no label, the form's first such field. */
    private fun <T : View> field(label: String, id: Int): T =
        (if (label.isEmpty()) screen().findViewById<View>(R.id.overlayWindow) else h.view(label)!!.parent as View).findViewById<T>(id)

    /** Types into the form field beside this label. */
    private fun type(label: String, text: String) = field<EditText>(label, R.id.text_edit).setText(text)

    private fun choose(label: String, item: String) {
        field<Spinner>(label, R.id.spinner_view).performClick()
        h.idle()
        val row = h.view(item)!!
        (row.parent as ListView).let { it.performItemClick(row, it.getPositionForView(row), 0) }
        h.idle()
    }

    private fun signIn(service: String, user: String, pass: String, first: String) {
        // Opens with no expected row, so it waits for the login form shown to a signed-out user.
        open(service, "")
        type("User ID", user)
        type("Password", pass)
        h.tap("Login")
        h.waitFor { first in rows() }
    }

    /** The user's tap on the row's more button, which opens its menu. */
    private fun more(title: String) {
        var row: View = inList(title)
        // Climbs to the row's span1 container, which holds both more buttons.
        while (row.id != R.id.span1) row = row.parent as View
        // single requires exactly one of the two buttons to be shown.
        listOf(R.id.imageMore, R.id.imageMoreP).map { row.findViewById<View>(it) }.single { it.isShown }.performClick()
        h.idle()
    }

    private fun queue() = d.playQueue.map { it.top }

    /** Until the device plays this and the app's play bar shows it. */
    private fun playing(top: String) = h.waitFor {
        d.nowPlaying().optString("Top") == top && h.activity.findViewById<TextView>(R.id.bottomMusicBarTitle).text == top
    }

    /** The list's titles, all pages the user scrolls through. */
    private fun titles(): List<String> {
        val adapter = list().adapter as IServiceAdapter
        (0 until adapter.itemCount).forEach { row(it) }
        // a swipe up and down past the last row, as the user asks for more
        list().scrollBy(0, -list().height)
        // Scrolling up and back down one list height after every row has been bound triggers the
        // next page load. Titles then come from the adapter, so rows that are not bound still
        // count.
        list().scrollBy(0, list().height)
        h.idle()
        return (0 until adapter.itemCount).map { adapter.getItem(it)!!.top }
    }

    @Test
    fun pickingAServiceAuthenticatesOpensItsRootAndIsKeptForTheNextLaunch() {
        h.drawerTap("Internet service")
        assertEquals(listOf("Internet Radio", "Streaming Music", "Qobuz"), h.drawer())
        h.drawerTap("Internet Radio")
        h.waitFor { rows() == listOf("Stations", "Favourites", "Reserved recordings", "Search") }
        assertEquals("Internet Radio", title())
        // Opening Internet Radio signs in with its service ID 2 as Type.
        assertEquals(2, requests("Airable/Auth").single().getInt("Type"))
        h.close()
        hosts.add(AppHost().launch())
        h.waitFor { h.activity.supportFragmentManager.fragments.single().childFragmentManager.fragments.any { it is IServiceFragment } }
        h.waitFor { "Reserved recordings" in rows() }
        // After the relaunch the app reopens the service by itself, so exactly one more Auth with
        // Type 2 is sent.
        assertEquals(listOf(2), requests("Airable/Auth").drop(1).map { it.getInt("Type") })
    }

    @Test
    fun browsingPagesThroughAFolderOpensItemsByTheirTypeBitsAndBacksUp() {
        open("Internet Radio", "Stations")
        openFolder("Stations", "Harbour FM")
        h.waitFor { rows().containsAll(d.services.stations.map { it.first }) }
        // The second page is asked for exactly once, by its own Url.
        assertEquals(listOf("stations?page=2"), requests("Airable/Url").map { it.optString("Url") }.filter { "page" in it })
        tapRow("Cedar Beats")
        playing("Cedar Beats")
        assertEquals("Internet Radio", d.nowPlaying().optString("Src"))
        back()
        h.waitFor { title() == "Internet Radio" && "Reserved recordings" in rows() }
    }

    @Test
    fun signingInThroughTheLoginPopupAndOutThroughTheLogoutItem() {
        open("Streaming Music", "Albums")
        // Signed-out, the service's rows stay hidden behind the login form.
        assertEquals(null, h.view("Albums"))
        type("User ID", "listener")
        type("Password", "tune-5")
        h.tap("Login")
        h.waitFor { rows() == listOf("Albums", "Playlists", "Search", "Sign out") }
        assertTrue(d.services.airableAccounts.getValue(5).signedIn)
        tapRow("Sign out")
        h.waitFor { h.showing() is MusicDBFragment }
        assertFalse(d.services.airableAccounts.getValue(5).signedIn)
    }

    @Test
    fun playingAnItemTheCheckedItemsOrTheWholeFolderWithThePlayOptions() {
        signIn("Streaming Music", "listener", "tune-5", "Albums")
        openFolder("Albums", "Copper Sky")
        openFolder("Copper Sky", "Morning Ferry")
        tapRow("Lamplight")
        playing("Lamplight")
        // Clear and play replaces the queue with the whole folder.
        h.topMenu("Clear and play")
        h.waitFor { queue() == listOf("Morning Ferry", "Lamplight", "Tidewater") }
        // The long press checks Morning Ferry; after that a plain tap on Tidewater checks it too,
        // and Play last appends both checked items: 3 + 2 = 5.
        tapRow("Morning Ferry", long = true)
        tapRow("Tidewater")
        h.topMenu("Play last")
        h.waitFor { queue().size == 5 }
        assertEquals(listOf("Morning Ferry", "Lamplight", "Tidewater", "Morning Ferry", "Tidewater"), queue())
        more("Lamplight")
        h.tap("Play next")
        h.waitFor { queue().size == 6 }
        // Play next inserts right after the current position d.currPlay.
        assertEquals("Lamplight", queue()[d.currPlay + 1])
        h.waitFor { "1/6" in AppHost.texts(h.activity.window.decorView) }
        assertEquals(listOf("Streaming Music", "Ada Fenwick", "Copper Sky"), d.playQueue.last().let { listOf(it.src, it.bot, it.album) })
    }

    @Test
    fun anItemsActionAndASearchFormSubmittedWithItsValues() {
        open("Internet Radio", "Stations")
        openFolder("Stations", "Harbour FM")
        more("Cedar Beats")
        h.tap("Add to favorites")
        h.waitFor { toast() == "Cedar Beats added to favourites" }
        assertEquals(setOf(4), d.services.favouriteStations)
        back()
        h.waitFor { "Search" in rows() }
        tapRow("Search")
        h.waitFor { h.view("Search stations") != null }
        type("Keyword", "radio")
        choose("Genre", "News")
        h.tap("Search")
        h.waitFor { title() == "Search: radio" && rows().isNotEmpty() }
        assertEquals(listOf("Radio Meridian", "News"), rows())
        assertEquals("search?q=radio&genre=News", requests("Airable/Url").last().getString("Url"))
    }

    /** The reserve form's date and time pickers set to this moment, and its length. */
    private fun reserveAt(at: Calendar, hours: Int, minutes: Int) {
        val form = screen().findViewById<View>(R.id.overlayWindow)
        (AppHost.find(form) { it is DatePicker } as DatePicker).updateDate(at[Calendar.YEAR], at[Calendar.MONTH], at[Calendar.DAY_OF_MONTH])
        // The predicate returns false, so no view is the match while each TimePicker is collected
        // in visit order. The first picker is the start time and the second is the length.
        val (time, length) = ArrayList<View>().also { list -> AppHost.find(form) { if (it is TimePicker) list.add(it); false } }.map { it as TimePicker }
        time.hour = at[Calendar.HOUR_OF_DAY]; time.minute = at[Calendar.MINUTE]
        length.hour = hours; length.minute = minutes
    }

    @Test
    fun reservingARecordingOfAProgrammeOnAStation() {
        open("Internet Radio", "Stations")
        openFolder("Stations", "Harbour FM")
        more("Night Owl Radio")
        h.tap("Reserved record set")
        // Two hours ahead, at whole minutes, so the stored "yyyy-MM-dd HH:mm" time compares
        // exactly. A length of 1 h 30 is stored as 90 minutes.
        val at = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 2); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        reserveAt(at, 1, 30)
        h.tap("Save")
        h.waitFor { d.services.recordings.isNotEmpty() }
        val r = d.services.recordings.single()
        assertEquals(listOf("Night Owl Radio", "%tF %<tR".format(at), "90", "true"), listOf(r.name, r.time, r.duration.toString(), r.active.toString()))
        back()
        h.waitFor { "Reserved recordings" in rows() }
        openFolder("Reserved recordings", "Night Owl Radio")
        assertEquals("On", rows().last())
    }

    @Test
    fun aSecondKindOfServiceSignsInSearchesByCategoryAndPlaysATrack() {
        open("Qobuz", "Search")
        type("User ID", "member")
        type("Password", "hifi-pass")
        h.tap("Login")
        h.waitFor { toast() == "Signed in as member" }
        assertTrue(d.services.qobuzAccount.signedIn)
        assertEquals(listOf("Search", "Recommendations", "Favorites", "Playlists"), rows().take(4))
        tapRow("Search")
        // An empty label picks the first spinner and field in the form.
        choose("", "Track")
        type("", "rain")
        h.tap("Search")
        h.waitFor { h.showing() is IServiceQobuzFragment && "Slow Rain" in rows() }
        assertEquals("Track: rain", title())
        // The Track category is sent as Type 0x14, with the keyword in Str.
        assertEquals(listOf("rain", 0x14), requests("Qobuz/Search").single().let { listOf(it.get("Str"), it.get("Type")) })
        tapRow("Slow Rain")
        playing("Slow Rain")
        assertEquals(listOf("Qobuz", "Mara Quill", "Blue Hours"), d.playQueue.single().let { listOf(it.src, it.bot, it.album) })
    }

    @Test
    fun aWrongPasswordIsRefusedWithTheDevicesMessage() {
        open("Streaming Music", "Albums")
        type("User ID", "listener")
        // The password differs from the stub's account password "tune-5".
        type("Password", "tune-6")
        h.tap("Login")
        h.waitFor { toast() == "Wrong user name or password" }
        assertFalse(d.services.airableAccounts.getValue(5).signedIn)
        assertEquals(emptyList<String>(), rows())
    }

    @Test
    fun aRecordingMustStartFiveMinutesAheadAndAReservedOneIsEdited() {
        d.services.recordings.add(InternetServices.Recording(7, "Summit Classics", "2030-01-02 20:00", 60, true, "station/7", "", "Classical"))
        open("Internet Radio", "Stations")
        openFolder("Stations", "Harbour FM")
        more("Harbour FM")
        h.tap("Reserved record set")
        // Three minutes ahead falls short of the five-minute minimum; the app refuses it with a
        // toast and sends no RecordSet request.
        reserveAt(Calendar.getInstance().apply { add(Calendar.MINUTE, 3) }, 0, 30)
        h.tap("Save")
        assertEquals("Invalid recording time", toast())
        assertTrue(requests("Airable/RecordSet").isEmpty())
        h.tap("Cancel")
        back()
        h.waitFor { "Reserved recordings" in rows() }
        openFolder("Reserved recordings", "Summit Classics")
        assertEquals("On", rows().last())
        more("Summit Classics")
        h.tap("Reserved record set")
        field<Switch>("Active", R.id.switch_view).performClick()
        h.tap("Save")
        h.waitFor { rows().last() == "Off" }
        val sent = requests("Airable/RecordSet").single()
        // The edit keeps the stored ID, time and duration, and changes only Active.
        assertEquals(listOf(7, "2030-01-02 20:00", 60, false), listOf(sent.get("ID"), sent.get("Time"), sent.get("Duration"), sent.get("Active")))
        assertFalse(d.services.recordings.single().active)
    }

    @Test
    fun anActionThatAnswersWithAFormSendsTheChoiceAndARequiredFieldMustBeFilled() {
        // Marks the account signed in on the stub, so open shows the folders without a login form.
        d.services.airableAccounts.getValue(5).signedIn = true
        open("Streaming Music", "Albums")
        openFolder("Albums", "Copper Sky")
        openFolder("Copper Sky", "Morning Ferry")
        more("Tidewater")
        h.tap("Add to playlist")
        h.waitFor { h.view("Add Tidewater to a playlist") != null }
        choose("Playlist", "Quiet Hours")
        h.tap("Add")
        h.waitFor { toast() == "Tidewater added to Quiet Hours" }
        assertEquals("addto/a1-3?list=2", requests("Airable/Url").last().getString("Url"))
        assertEquals(listOf("Tidewater"), d.services.streamPlaylists[1].songs.map { it.title })
        repeat(2) { back() }
        h.waitFor { "Search" in rows() }
        tapRow("Search")
        h.waitFor { h.view("Search music") != null }
        h.tap("Search")
        assertEquals("Keyword is required", toast())
        // The empty keyword is refused before sending, so the last Url request is still the
        // "search" that opened the form.
        assertEquals("search", requests("Airable/Url").last().getString("Url"))
    }

    private fun openQobuz() {
        // Signed in on the stub, so no login form appears.
        d.services.qobuzAccount.signedIn = true
        open("Qobuz", "Playlists")
    }

    @Test
    fun recommendationsListAChartsAlbumsAndAGenresChartsAndAnAlbumIsMadeAFavourite() {
        openQobuz()
        openFolder("Recommendations", "Albums")
        openFolder("Albums", "Genre")
        openFolder("Best sellers", "Northern Lights")
        h.waitFor { titles().size == 5 }
        assertEquals(listOf("Northern Lights", "Blue Hours", "Open Fields", "Swing Street", "Quiet Strings"), titles())
        more("Blue Hours")
        h.tap("Add to favorites")
        h.waitFor { "q1" in d.services.favourites.getValue(2) }
        back()
        openFolder("Genre", "Jazz")
        openFolder("Jazz", "Cool Jazz")
        openFolder("Cool Jazz", "Most streamed")
        openFolder("Most streamed", "Blue Hours")
        assertEquals(listOf("Blue Hours"), titles())
        openFolder("Blue Hours", "Slow Rain")
        assertEquals(listOf("Slow Rain", "Tin Roof", "Late Tram"), titles())
        val charts = requests("Qobuz/Recommend").map { listOf(it.getString("ID"), it.optString("GenreID")) }
        // Best sellers is requested twice with no genre, for the general chart and then inside
        // Genre; the genre chart sends its GenreID.
        assertEquals(listOf(listOf("best-sellers", ""), listOf("best-sellers", ""), listOf("most-streamed", "11")), charts)
    }

    @Test
    fun aFavouriteArtistsAlbumsOpenToTheirTracksAndAFavouriteTrackIsRemoved() {
        openQobuz()
        openFolder("Favorites", "Artist")
        openFolder("Artist", "Ilse Varga")
        openFolder("Ilse Varga", "Quiet Strings")
        openFolder("Quiet Strings", "Sonata in Grey")
        // The three Backs return from the album, the artist and the artists list to Favorites.
        repeat(3) { back() }
        openFolder("Track", "Tin Roof")
        more("Tin Roof")
        h.tap("Remove favorites")
        h.waitFor { d.services.favourites.getValue(4).isEmpty() }
        // Removing the favourite also returns the app to the Favorites folder.
        h.waitFor { title() == "Favorites" }
    }

    @Test
    fun theUsersPlaylistsComeInPagesAndAreMadeAndDeleted() {
        openQobuz()
        openFolder("Playlists", "Focus")
        // the app keeps the playlists it fetched while it runs: Reload fetches them again, page by page
        h.topMenu("Reload")
        settled()
        h.waitFor { titles() == listOf("Focus", "Workout", "Evening", "Dinner", "Wake Up") }
        settled()
        // The two fetch requests start at 0 and at 4 for the five playlists.
        assertEquals(listOf(0, 4), requests("Qobuz/Playlist").takeLast(2).map { it.getInt("Start") })
        h.topMenu("New playlist")
        type("Name", "Picnic")
        h.tap("Create")
        h.waitFor { "Picnic" in titles() }
        assertEquals("Picnic", d.services.userPlaylists.last().name)
        more("Workout")
        h.tap("Delete playlist")
        h.waitFor { titles() == listOf("Focus", "Evening", "Dinner", "Wake Up", "Picnic") }
        assertEquals(listOf("Focus", "Evening", "Dinner", "Wake Up", "Picnic"), d.services.userPlaylists.map { it.name })
    }

    @Test
    fun aTrackIsAddedToAPlaylistPickedFromTheUsersPlaylistsAndDeletedFromIt() {
        openQobuz()
        openFolder("Playlists", "Focus")
        h.topMenu("Reload")
        settled()
        h.waitFor { titles().size == 5 }
        back()
        openFolder("Favorites", "Track")
        openFolder("Track", "Tin Roof")
        more("Tin Roof")
        h.tap("Add to playlist")
        h.waitFor { title() == "Select playlist" && "Evening" in rows() }
        tapRow("Evening")
        h.waitFor { title() == "Track" }
        // Index 2 of the stub's playlists is Evening, after Focus and Workout.
        assertEquals(listOf("Tin Roof"), d.services.userPlaylists[2].songs.map { it.title })
        repeat(2) { back() }
        openFolder("Playlists", "Focus")
        openFolder("Evening", "Tin Roof")
        more("Tin Roof")
        h.tap("Delete track")
        h.waitFor { d.services.userPlaylists[2].songs.isEmpty() }
        // Deleting the track returns the app to the Playlists folder.
        h.waitFor { title() == "Playlists" }
    }
}
