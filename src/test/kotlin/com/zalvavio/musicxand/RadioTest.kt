/*
 * Robolectric tests drive the app's FM and DAB radio screens against a started MusicServerStub
 * with an FM radio, checking both what the screens show and what the stub then holds: play queue,
 * stations, schedules and the requests it received. Each test gets its own device and AppHost from
 * the fields, reaches a radio screen through open(), then acts as a user would through the
 * helpers: menu for the top menu, rowMenu for a row's menu, setRecording for the recording form in
 * the screen's overlay. Rows are compared as text, often against fm, so the screen and the
 * device's own list must agree.
 */
package com.zalvavio.musicxand

import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxand.fragment.view.FmDabRadioListView
import com.zalvavio.musicxand.fragment.FmDabRadioFragment
import com.zalvavio.musicxand.fragment.RecordingSchedulesFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.MusicServerStub
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RadioTest {
    /**
     * Started at construction, so each test instance owns a running stub. It uses the same port as
     * SsdpListenerThread, and tearDown stops it.
     */
    private val device = MusicServerStub(name = "Living Room", ssdpPort = SsdpListenerThread.port, fmRadio = true).start()
    private val host = AppHost()
    /**
     * Re-read on each access, so it follows adds and deletes. Frequencies are kept in hundredths
     * of a MHz: 9450 formats as "94.50 Classic Air", the same text a row shows.
     */
    private val fm get() = device.radio.fm.stations.map { "%.2f %s".format(it.freq / 100.0, it.name) }

    @After
    fun tearDown() {
        // The finally stops the device even when closing the host throws, so no stub outlives its
        // test.
        try { host.close() } finally { device.stop() }
    }

    private fun open(screen: String, first: String) {
        host.launch()
        host.connect(device)
        host.drawerTap(screen)
        // Stations arrive from the device after the fragment shows, so the wait needs both the
        // right fragment and the expected first row.
        host.waitFor { host.showing() is FmDabRadioFragment && first in rows() }
    }

    private fun title() = host.showing().requireView().findViewById<TextView>(R.id.textviewTitle).text.toString()

    /** The rows the showing screen lists, each as its texts joined by spaces. */
    private fun rows(): List<String> {
        // Returns an empty list while the fragment has no view yet, so waitFor predicates can poll
        // during screen changes without throwing.
        val list = host.showing().view?.findViewById<ViewGroup>(R.id.mRecyclerView) ?: return emptyList()
        // Only the attached children are read, so rows scrolled out of the list are not included.
        return (0 until list.childCount).map { AppHost.texts(list.getChildAt(it)).joinToString(" ") }
    }

    /**
     * Takes the first attached row whose texts contain the text. It throws when none matches,
     * which fails the test at that step.
     */
    private fun row(text: String): View = host.showing().requireView().findViewById<ViewGroup>(R.id.mRecyclerView).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in AppHost.texts(it) }
    }

    /** The user's tap on the screen's top menu button, then on the item. */
    private fun menu(item: String) {
        val layout = host.activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        val nav = host.activity.findViewById<View>(R.id.navigationViewRight)
        // The assert makes a hidden menu button fail the test instead of being clicked through.
        host.showing().requireView().findViewById<View>(R.id.topContextMenu).let { assertTrue(it.isShown); it.performClick() }
        // nothing draws here, so the host ends the drawer's slides the app starts
        layout.openDrawer(nav, false)
        host.idle()
        // The drawer is opened and closed without animation around the tap, and idle runs the
        // posted work, so the next step sees a settled screen.
        host.tap(item)
        layout.closeDrawer(nav, false)
        host.idle()
    }

    /** The user's tap on a row's menu button, then on the item. */
    private fun rowMenu(text: String, item: String) {
        // Opens the row's own menu button; the item is tapped in the window it opens.
        row(text).findViewById<View>(R.id.more_o).performClick()
        host.idle()
        host.tap(item)
    }

    /** The items the top menu offers now, as the user sees them on opening it. */
    private fun topMenu(): List<String> {
        // Opening the top menu fills the right-hand navigation menu. It is read and the drawers
        // are closed again before returning, so later taps are not covered by the drawer.
        host.showing().requireView().findViewById<View>(R.id.topContextMenu).performClick()
        host.idle()
        val menu = host.activity.findViewById<NavigationView>(R.id.navigationViewRight).menu
        host.activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
        // Hidden items are dropped, so the list shows which items the band and the scan state
        // leave visible.
        return (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
    }

    private fun overlay() = host.showing().requireView().findViewById<ViewGroup>(R.id.overlayWindow)

    /**
     * Depth-first, parent before children, so views come in layout order. Callers rely on this
     * when they destructure, as in (name, freq) or (time, length).
     */
    private fun <T : View> inOverlay(type: Class<T>): List<T> = ArrayList<T>().also { out ->
        fun walk(v: View) { if (type.isInstance(v)) out.add(type.cast(v)); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(overlay())
    }

    /** Tomorrow at this time, as the form's pickers take it and the device keeps it. */
    private fun tomorrow(hour: Int, minute: Int) = Calendar.getInstance().apply { add(Calendar.DATE, 1); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute) }

    /** The user's settings in the recording form: its switch, start and length. */
    private fun setRecording(active: Boolean, start: Calendar, hours: Int, minutes: Int) {
        // performClick toggles the switch, so it is clicked only when its state differs from the
        // wanted one.
        inOverlay(Switch::class.java).single().let { if (it.isChecked != active) it.performClick() }
        // Calendar.MONTH counts from zero, as DatePicker.updateDate's month does, so the value
        // passes through unchanged.
        inOverlay(DatePicker::class.java).single().updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE))
        // The first TimePicker in layout order is the start time and the second is the length.
        // Destructuring needs at least two.
        val (time, length) = inOverlay(TimePicker::class.java)
        time.hour = start.get(Calendar.HOUR_OF_DAY)
        time.minute = start.get(Calendar.MINUTE)
        length.hour = hours
        length.minute = minutes
    }

    @Test
    fun theRadioScreensListTheStationsAndATapPlaysOne() {
        open("FM radio", "94.50 Classic Air")
        assertEquals(listOf("89.10 Harbour FM", "94.50 Classic Air"), rows())
        host.tap("Classic Air")
        host.waitFor { "94.50 MHz" in AppHost.texts(host.activity.findViewById(R.id.includeNowplay)) }
        // The queue entry of the current play position carries the station name in bot and the
        // band in src. fmFreq 9450 is 94.50 MHz in hundredths.
        assertEquals(listOf("Classic Air", "FM Radio"), device.playQueue[device.currPlay].let { listOf(it.bot, it.src) })
        assertEquals(9450, device.fmFreq)
        host.drawerTap("DAB radio")
        host.waitFor { rows() == listOf("Ensemble One", "Folk Nation") }
        host.tap("Folk Nation")
        host.waitFor { device.playQueue[device.currPlay].let { it.top == "Folk Nation" && it.src == "DAB Radio" } }
        // Exactly one play command per band, in the order they were tapped.
        assertEquals(listOf("Play/FmRadio", "Play/Dab"), host.commands(device).filter { it.startsWith("Play/") })
    }

    @Test
    fun aScanFillsTheListAsTheDeviceFindsStationsAndStopsWhenAsked() {
        // a slow tuner, so that the user sees each step and can stop it
        device.radio.scanStepMillis = 400
        // The slow step is set before the screen opens, so the scan that follows uses it.
        open("FM radio", "94.50 Classic Air")
        menu("Seek all")
        // The title shows "Seeking : " while the scan runs and returns to the band name when it
        // ends.
        host.waitFor { title().startsWith("Seeking : ") }
        host.waitFor { title() == "FM radio" }
        assertEquals("Found : 104.20 - Night Talk", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("89.10 Harbour FM", "94.50 Classic Air", "98.50 City Jazz", "104.20 Night Talk"), rows())
        assertEquals(fm, rows())
        menu("Clear and seek all")
        host.waitFor { title().startsWith("Seeking") }
        menu("Stop seek")
        host.waitFor { title() == "FM radio" }
        // Clearing emptied the list, and stopping early leaves fewer than the four stations a full
        // scan finds.
        assertTrue(fm.size < 4)
        assertEquals(fm, rows())
        // Exactly two Seek requests: Seek all sent Clear false and Clear and seek all sent Clear
        // true.
        assertEquals(listOf(false, true), device.requests.filter { it.optString("Cmd1") == "Seek" }.map { it.getBoolean("Clear") })
    }

    @Test
    fun stationsAreAddedEditedRenamedAndDeleted() {
        open("FM radio", "94.50 Classic Air")
        menu("Add station")
        // The overlay's EditTexts in layout order are the name, then the frequency.
        inOverlay(EditText::class.java).let { (name, freq) -> name.setText("Lake FM"); freq.setText("101.30") }
        host.tap("Add")
        host.waitFor { "101.30 Lake FM" in rows() }
        rowMenu("Harbour FM", "Edit")
        inOverlay(EditText::class.java).let { (name, freq) -> name.setText("Harbour Radio"); freq.setText("89.20") }
        host.tap("Edit")
        host.waitFor { rows().first() == "89.20 Harbour Radio" }
        rowMenu("Classic Air", "Delete")
        host.waitFor { rows() == listOf("89.20 Harbour Radio", "101.30 Lake FM") }
        assertEquals(rows(), fm)
        // A long tap starts selection and the plain tap adds Lake FM to it, so Delete station
        // removes both stations at once.
        host.longTap("Harbour Radio")
        host.tap("Lake FM")
        menu("Delete station")
        host.waitFor { rows().isEmpty() }
        assertEquals(emptyList<String>(), fm)
        host.drawerTap("DAB radio")
        host.waitFor { "Folk Nation" in rows() }
        rowMenu("Folk Nation", "Rename")
        // Tapping the name field focuses it, so findFocus on the newest window returns the
        // EditText that is then filled in.
        host.tap("Folk Nation")
        (AppHost.windows().last().findFocus() as EditText).setText("Folk Now")
        host.tap("Rename")
        host.waitFor { rows() == listOf("Ensemble One", "Folk Now") }
        assertEquals(listOf("Ensemble One", "Folk Now"), device.radio.dab.stations.map { it.name })
    }

    @Test
    fun aStationsRecordingIsScheduled() {
        open("FM radio", "94.50 Classic Air")
        rowMenu("Classic Air", "Reserved record set")
        val start = tomorrow(20, 15)
        setRecording(true, start, 1, 30)
        host.tap("Save")
        host.waitFor { device.radio.schedules.size == 1 }
        host.waitFor { overlay().visibility == View.GONE }
        device.radio.schedules.single().let {
            // Start 20:15 tomorrow in the device's "yyyy-MM-dd HH:mm" form, and a length of 1 hour
            // 30 kept as 90 minutes.
            assertEquals(listOf("Classic Air", 9450, SimpleDateFormat("yyyy-MM-dd HH:mm").format(start.time), 90, true),
                listOf(it.name, it.freq, it.time, it.duration, it.active))
        }
    }

    @Test
    fun theSchedulesAreListedEditedSwitchedAndDeleted() {
        val radio = device.radio
        radio.addSchedule(radio.fm, radio.fm.stations[0], "2031-03-04 07:30", 60, true)
        radio.addSchedule(radio.fm, radio.fm.stations[1], "2031-03-05 18:00", 30, false)
        radio.addSchedule(radio.fm, radio.fm.stations[1], "2031-03-06 18:00", 45, true)
        radio.addSchedule(radio.dab, radio.dab.stations[0], "2031-03-06 09:00", 45, true)
        // Converts the stub's time text into the long date and short time form the list shows in
        // the default locale.
        val shown = { time: String -> DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time)!!) }
        open("FM radio", "94.50 Classic Air")
        menu("Reserved record")
        // The FM screen's schedule list holds only the three FM schedules.
        host.waitFor { host.showing() is RecordingSchedulesFragment && rows().size == 3 }
        assertEquals("Reserved record : FM radio", title())
        assertEquals(listOf("Harbour FM ${shown("2031-03-04 07:30")} On", "Classic Air ${shown("2031-03-05 18:00")} Off",
            "Classic Air ${shown("2031-03-06 18:00")} On"), rows())
        host.tap("Harbour FM")
        assertTrue(inOverlay(Switch::class.java).single().isChecked)
        // Switching off and setting 2 hours 0 minutes is stored as active false and duration 120.
        setRecording(false, tomorrow(6, 45), 2, 0)
        host.tap("Save")
        host.waitFor { rows().first().endsWith("Off") }
        radio.schedules.first().let { assertEquals(listOf(false, 120), listOf(it.active, it.duration)) }
        // row() takes the first Classic Air row, so this deletes schedule 2 and keeps schedule 3.
        rowMenu("Classic Air", "Delete")
        host.waitFor { rows().size == 2 }
        host.longTap("Harbour FM")
        menu("Delete")
        host.waitFor { rows() == listOf("Classic Air ${shown("2031-03-06 18:00")} On") }
        assertEquals(listOf(3, 4), radio.schedules.map { it.id })
        // Deleting the last FM schedule leaves the list empty. The app then returns to the radio
        // screen, toasts "not found" and keeps the DAB schedule.
        host.longTap("Classic Air")
        menu("Delete")
        host.waitFor { host.showing() is FmDabRadioFragment }
        assertEquals("not found", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Ensemble One"), radio.schedules.map { it.name })
    }

    @Test
    fun theFormsKeepWhatTheCodeOrTheDeviceRefusesAndSayWhy() {
        open("FM radio", "94.50 Classic Air")
        menu("Add station")
        // A blank name is held back by the app: nothing is sent and the form stays open, so its
        // EditTexts can be filled again.
        inOverlay(EditText::class.java).let { (name, freq) -> name.setText(" "); freq.setText("101.30") }
        host.tap("Add")
        inOverlay(EditText::class.java).first().setText("Lake FM")
        inOverlay(EditText::class.java).last().setText("101.33")
        host.tap("Add")
        // 101.33 passes the app's check but the device refuses it, and its reason is shown while
        // the form stays open.
        host.waitFor { ShadowToast.getTextOfLatestToast() == "101.33 MHz is not a frequency of the band" }
        assertTrue(overlay().isShown)
        host.tap("Cancel")
        rowMenu("Classic Air", "Reserved record set")
        // A start only two minutes ahead is refused in the app, so no RecordSet request is sent.
        setRecording(true, Calendar.getInstance().apply { add(Calendar.MINUTE, 2) }, 0, 30)
        host.tap("Save")
        assertEquals("Invalid recording time", ShadowToast.getTextOfLatestToast())
        assertTrue(overlay().isShown)
        // The one Add is the one the device refused. No recording request was sent at all.
        assertEquals(listOf("FmRadio/Add"), host.commands(device).filter { it == "FmRadio/Add" || it.endsWith("RecordSet") })
        assertEquals(2, fm.size)
        assertTrue(device.radio.schedules.isEmpty())
    }

    @Test
    fun theMenusFollowTheBandAndTheScanAndDabSchedulesByPlace() {
        open("DAB radio", "Folk Nation")
        // With nothing selected the DAB top menu offers no Delete station.
        assertEquals(listOf("Clear and seek all", "Seek all", "Reserved record"), topMenu())
        host.longTap("Folk Nation")
        assertEquals(listOf("Clear and seek all", "Seek all", "Delete station", "Reserved record"), topMenu())
        // The second long tap on the same row undoes the selection before the row menu is opened.
        host.longTap("Folk Nation")
        row("Folk Nation").findViewById<View>(R.id.more_o).performClick()
        host.idle()
        assertEquals(listOf("Play", "Delete", "Rename", "Reserved record set"), AppHost.texts(AppHost.windows().last()))
        host.tap("Reserved record set")
        setRecording(false, tomorrow(9, 0), 0, 45)
        host.tap("Save")
        host.waitFor { device.radio.schedules.size == 1 }
        // Index 1 is Folk Nation's place in the DAB list, counted from zero after Ensemble One.
        assertEquals(1, device.requests.last { it.optString("Cmd1") == "RecordSet" }.getInt("Index"))
        assertEquals("Folk Nation", device.radio.schedules.single().name)
        device.radio.scanStepMillis = 500
        menu("Seek all")
        host.waitFor { title().startsWith("Seeking") }
        // While a scan runs, Stop seek is the only visible top menu item.
        assertEquals(listOf("Stop seek"), topMenu())
        menu("Stop seek")
        host.waitFor { title() == "DAB radio" }
    }

    @Test
    fun theNowPlayingPanelListsThePlayingBandFollowsItAndPlaysFromIt() {
        open("FM radio", "94.50 Classic Air")
        host.tap("Harbour FM")
        val panel = host.activity.findViewById<FmDabRadioListView>(R.id.fmDabRadioViewNowPlay)
        // The now playing panel lists the stations of the band that is playing, as frequency and
        // name pairs.
        host.waitFor { panel.isShown && AppHost.texts(panel) == listOf("89.10", "Harbour FM", "94.50", "Classic Air") }
        rowMenu("Harbour FM", "Delete")
        host.waitFor { AppHost.texts(panel) == listOf("94.50", "Classic Air") }
        // The name's TextView has no click listener of its own, so the walk climbs parents to the
        // first view that has one and clicks that.
        AppHost.find(panel) { it is TextView && it.text == "Classic Air" }!!.let { var v = it; while (!v.hasOnClickListeners()) v = v.parent as View; v.performClick() }
        host.waitFor { device.playQueue[device.currPlay].bot == "Classic Air" }
    }
}
