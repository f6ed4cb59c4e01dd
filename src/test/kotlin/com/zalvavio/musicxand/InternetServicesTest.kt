package com.zalvavio.musicxand

import android.view.View
import android.view.ViewGroup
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
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxand.adapter.IServiceAdapter
import com.zalvavio.musicxand.fragment.IServiceFragment
import com.zalvavio.musicxand.fragment.IServiceQobuzFragment
import com.zalvavio.musicxand.fragment.MusicDBFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.MusicServerStub
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class InternetServicesTest {
    private lateinit var d: MusicServerStub
    private val hosts = arrayListOf(AppHost())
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
        try { hosts.forEach { it.close() } } finally { d.stop() }
    }

    private fun screen(): View = h.showing().requireView()

    private fun list() = screen().findViewById<RecyclerView>(R.id.mRecyclerView)

    /** The list's rows as the user scrolls through them: each row's texts. */
    private fun rows(): List<String> = list().let { rv ->
        (0 until rv.adapter!!.itemCount).flatMap { i -> row(i)?.let { AppHost.texts(it) } ?: emptyList() }
    }

    /** The row at this position, scrolled into view. */
    private fun row(pos: Int): View? {
        list().scrollToPosition(pos)
        h.idle()
        return list().findViewHolderForAdapterPosition(pos)?.itemView
    }

    /** The view showing this title in the list, scrolled into view. */
    private fun inList(title: String): View = AppHost.find(row((0 until list().adapter!!.itemCount).first {
        (list().adapter as IServiceAdapter).getItem(it)!!.top == title })!!) { it is TextView && it.text == title }!!

    private fun title() = AppHost.texts(screen().findViewById(R.id.textviewTitle)).single()

    private fun requests(cmd: String) = d.requests.filter { listOf("Cmd0", "Cmd1", "Cmd2").map { k -> it.optString(k) }.filter { c -> c.isNotEmpty() }.joinToString("/") == cmd }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun open(service: String, first: String) {
        h.drawerTap("Internet service")
        h.drawerTap(service)
        h.activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START, false)
        h.waitFor { first in rows() || h.view("User ID") != null }
    }

    /** The user's tap (or long press) on the row showing this title. */
    private fun tapRow(title: String, long: Boolean = false) {
        var v: View? = inList(title)
        while (v != null && !(if (long) v.isLongClickable else v.hasOnClickListeners())) v = v.parent as? View
        if (long) v!!.performLongClick() else v!!.performClick()
        h.idle()
    }

    private fun openFolder(name: String, first: String) {
        tapRow(name)
        h.waitFor { title() == name && first in rows() }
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
        open(service, "")
        type("User ID", user)
        type("Password", pass)
        h.tap("Login")
        h.waitFor { first in rows() }
    }

    /** The user's tap on the row's more button, which opens its menu. */
    private fun more(title: String) {
        var row: View = inList(title)
        while (row.id != R.id.span1) row = row.parent as View
        listOf(R.id.imageMore, R.id.imageMoreP).map { row.findViewById<View>(it) }.single { it.isShown }.performClick()
        h.idle()
    }

    /** The user's tap on the screen's top menu, then on its item with this title. */
    private fun topMenu(title: String) {
        screen().findViewById<View>(R.id.topContextMenu).performClick()
        h.activity.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(h.activity.findViewById<NavigationView>(R.id.navigationViewRight), false)
        h.idle()
        h.tap(title)
    }

    private fun queue() = d.playQueue.map { it.top }

    @Test
    fun pickingAServiceAuthenticatesOpensItsRootAndIsKeptForTheNextLaunch() {
        h.drawerTap("Internet service")
        assertEquals(listOf("Internet Radio", "Streaming Music", "Qobuz"), h.drawer())
        h.drawerTap("Internet Radio")
        h.waitFor { rows() == listOf("Stations", "Favourites", "Reserved recordings", "Search") }
        assertEquals("Internet Radio", title())
        assertEquals(2, requests("Airable/Auth").single().getInt("Type"))
        h.close()
        hosts.add(AppHost().launch())
        h.waitFor { h.activity.supportFragmentManager.fragments.single().childFragmentManager.fragments.any { it is IServiceFragment } }
        h.waitFor { "Reserved recordings" in rows() }
        assertEquals(2, requests("Airable/Auth").size)
    }

    @Test
    fun browsingPagesThroughAFolderOpensItemsByTheirTypeBitsAndBacksUp() {
        open("Internet Radio", "Stations")
        openFolder("Stations", "Harbour FM")
        h.waitFor { rows().containsAll(d.services.stations.map { it.first }) }
        assertEquals(listOf("stations?page=2"), requests("Airable/Url").map { it.optString("Url") }.filter { "page" in it })
        tapRow("Cedar Beats")
        h.waitFor { d.nowPlaying().optString("Top") == "Cedar Beats" }
        assertEquals("Internet Radio", d.nowPlaying().optString("Src"))
        h.activity.onBackPressed()
        h.waitFor { title() == "Internet Radio" && "Reserved recordings" in rows() }
    }

    @Test
    fun signingInThroughTheLoginPopupAndOutThroughTheLogoutItem() {
        open("Streaming Music", "Albums")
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
        h.waitFor { d.nowPlaying().optString("Top") == "Lamplight" }
        topMenu("Clear and play")
        h.waitFor { queue() == listOf("Morning Ferry", "Lamplight", "Tidewater") }
        tapRow("Morning Ferry", long = true)
        tapRow("Tidewater")
        topMenu("Play last")
        h.waitFor { queue().size == 5 }
        assertEquals(listOf("Morning Ferry", "Lamplight", "Tidewater", "Morning Ferry", "Tidewater"), queue())
        more("Lamplight")
        h.tap("Play next")
        h.waitFor { queue().size == 6 }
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
        h.activity.onBackPressed()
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
        val at = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 2); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        reserveAt(at, 1, 30)
        h.tap("Save")
        h.waitFor { d.services.recordings.isNotEmpty() }
        val r = d.services.recordings.single()
        assertEquals(listOf("Night Owl Radio", "%tF %<tR".format(at), "90", "true"), listOf(r.name, r.time, r.duration.toString(), r.active.toString()))
        h.activity.onBackPressed()
        h.waitFor { "Reserved recordings" in rows() }
        openFolder("Reserved recordings", "Night Owl Radio")
        assertEquals("On", rows().last())
    }

    @Test
    fun aSecondKindOfServiceSignsInSearchesByCategoryAndPlaysATrack() {
        h.drawerTap("Internet service")
        h.drawerTap("Qobuz")
        h.activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START, false)
        h.waitFor { h.view("User ID") != null }
        type("User ID", "member")
        type("Password", "hifi-pass")
        h.tap("Login")
        h.waitFor { toast() == "Signed in as member" }
        assertTrue(d.services.qobuzAccount.signedIn)
        assertEquals(listOf("Search", "Recommendations", "Favorites", "Playlists"), rows().take(4))
        tapRow("Search")
        choose("", "Track")
        type("", "rain")
        h.tap("Search")
        h.waitFor { h.showing() is IServiceQobuzFragment && "Slow Rain" in rows() }
        assertEquals("Track: rain", title())
        assertEquals(JSONObject().put("Str", "rain").put("Type", 0x14).toString(),
            requests("Qobuz/Search").single().let { JSONObject().put("Str", it.get("Str")).put("Type", it.get("Type")).toString() })
        tapRow("Slow Rain")
        h.waitFor { d.nowPlaying().optString("Top") == "Slow Rain" }
        assertEquals(listOf("Qobuz", "Mara Quill", "Blue Hours"), d.playQueue.single().let { listOf(it.src, it.bot, it.album) })
    }
}
