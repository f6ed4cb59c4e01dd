/*
 * Robolectric tests drive the app's setup screens against a MusicServerStub that offers the listed
 * setup groups. setUp starts the device, launches and connects, then waits for the device's first
 * event before any test acts. Most tests open a group from the drawer, act on a row or on the
 * window it opens (top), and then check three things: the shown rows, the Setup/Set requests the
 * stub received, and the values it keeps (kept). Two tests build a PopupForm and a FormDialog
 * directly, with no device screen. They check how each input type draws and what values it
 * returns.
 */
package com.zalvavio.musicxand

import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.data.cmd.common.Category
import com.zalvavio.musicxand.dialog.FormDialog
import com.zalvavio.musicxand.dialog.ProgressDialog
import com.zalvavio.musicxand.fragment.BaseFragment
import com.zalvavio.musicxand.fragment.SetupFragment
import com.zalvavio.musicxand.fragment.setup.PopupForm
import com.zalvavio.musicxand.fragment.view.FormView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.MusicServerStub
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    /**
     * The group ids the stub offers, in drawer order. The Group request check in the first test
     * expects them in this order.
     */
    private val groups = listOf("MUSICDB", "CDRIPPING", "AUDIO", "NETWORK", "SERVICE", "INTERNET", "SYSTEM", "TIME", "FIRMWARE", "BLUETOOTH", "LICENCE")
    /**
     * Unlike the radio tests, the device is started in setUp rather than here.
     */
    private val d = MusicServerStub(name = "Living Room", ssdpPort = SsdpListenerThread.port, setup = groups)
    private val h = AppHost()
    /**
     * The stub's stored setup values, keyed by item id and, for form items, by id and field, as in
     * "NW_IP.Mode".
     */
    private val kept get() = d.setupGroups.values
    /**
     * The colour that marks a selector's current choice.
     */
    private val red get() = h.app.getColor(android.R.color.holo_red_light)

    @Before
    fun setUp() {
        d.start()
        h.launch()
        h.connect(d)
        // the device's Dev event, which names its setup groups, has been handled
        h.waitFor { h.pref("eventid") != null }
    }

    @After
    fun tearDown() {
        // the saved maximum volume is kept in a static as well: back to its default for the next test
        Global.saveMaxVolume(h.app, 30)
        // The finally stops the device even if closing the host throws.
        try { h.close() } finally { d.stop() }
    }

    /**
     * Empty unless a SetupFragment with a view is showing, so waits can poll while screens change.
     */
    private fun rows(): List<String> = (h.showing() as? SetupFragment)?.view?.findViewById<RecyclerView>(R.id.setupRecyclerView)
        ?.let { AppHost.texts(it) } ?: emptyList()

    /** Opens a setup group from the drawer and waits for its rows; returns what they show. */
    private fun open(group: String, firstRow: String): List<String> {
        // When the drawer still shows the Setup entry, it is tapped first to list the groups. When
        // the groups are already listed, this step is skipped.
        if ("Setup" in h.drawer()) h.drawerTap("Setup")
        h.drawerTap(group)
        h.waitFor { firstRow in rows() }
        return rows()
    }

    /**
     * The newest window, such as a dialog over the activity.
     */
    private fun top() = AppHost.windows().last()

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> all(root: View = top(), type: Class<T>): List<T> =
        ArrayList<T>().also { l -> AppHost.find(root) { if (type.isInstance(it)) l.add(it as T); false } }

    private fun <T : View> inTop(type: Class<T>) = all(top(), type).first()

    /**
     * Null unless the latest dialog is a ProgressDialog that is still showing, so a wait can tell
     * when a task's progress ends.
     */
    private fun progress() = (ShadowDialog.getLatestDialog() as? ProgressDialog)?.takeIf { it.isShowing }

    /** The user moves a slider by steps of its key increment, as the arrow keys do. */
    private fun nudge(bar: SeekBar, steps: Int) = repeat(Math.abs(steps)) {
        val key = if (steps > 0) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
        // Each simulated arrow press moves the bar by its key increment, the same amount a user's
        // press would.
        bar.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))
    }

    private fun setRequests() = d.requests.filter { it.optString("Cmd0") == "Setup" && it.optString("Cmd1") == "Set" }

    @Test
    fun eachSetupItemOfTheDrawerOpensItsGroup() {
        h.drawerTap("Setup")
        assertEquals(listOf("Music DB", "CD ripping", "Audio", "Network", "Network service", "Internet service", "System", "Time",
            "Firmware", "Bluetooth", "License"), h.drawer())
        val firstRows = listOf("Music DB" to "Music DB location, Internal disk", "CD ripping" to "Rip format, FLAC",
            "Audio" to "Volume, 20/30", "Network" to "Network information, IP setup", "Network service" to "Samba server, On",
            "Internet service" to "Radio region, Europe", "System" to "Device name, Living Room", "Time" to "Date and time, Internet",
            "Firmware" to "Firmware version, 1.2.0", "Bluetooth" to "Bluetooth, On", "License" to "Open source licences")
        for ((group, first) in firstRows) {
            // Each group is opened by the label before the comma, then the first texts are
            // compared. "Volume, 20/30" checks two texts and "Open source licences" checks one.
            val shown = open(group, first.substringBefore(","))
            assertEquals(first, shown.take(first.split(", ").size).joinToString())
            assertEquals("Setup : $group", h.showing().requireView().findViewById<TextView>(R.id.textviewTitle).text.toString())
        }
        assertEquals(listOf("Rip format", "FLAC", "Auto rip", "Off", "Encoder", "libFLAC 1.4"), open("CD ripping", "Rip format"))
        // Each group is fetched once in order. Reopening CD ripping fetches it again.
        assertEquals(groups + "CDRIPPING", d.requests.filter { it.optString("Cmd1") == "Group" }.map { it.getString("ID") })
    }

    @Test
    fun aSelectorSetsItsValueAndMarksTheCurrentOne() {
        open("Music DB", "Music DB location")
        h.tap("Music DB location")
        assertEquals(listOf("Internal disk", "USB disk"), AppHost.texts(top()))
        assertEquals(red, (h.view("Internal disk") as TextView).currentTextColor)
        assertFalse(red == (h.view("USB disk") as TextView).currentTextColor)
        h.tap("USB disk")
        h.waitFor { "USB disk" in rows() }
        // Choosing sends the option's key, "USB", rather than its label.
        assertEquals("USB", setRequests().last().getString("Value"))
        assertEquals("USB", kept["MD_LOCATION"])
    }

    @Test
    fun aListItemShowsTheDevicesResult() {
        open("Music DB", "Music DB information")
        h.tap("Music DB information")
        h.waitFor { h.view("Song: 13") != null }
        assertEquals(listOf("Song: 13", "Album: 4", "Artist: 4"), AppHost.texts(top()))
    }

    @Test
    fun anActionItemRunsWithItsProgressDialog() {
        open("Music DB", "Rescan music DB")
        h.tap("Rescan music DB")
        // The progress text counts up to the 13 songs of the stub's library. The title at that
        // moment must be one of their names.
        h.waitFor { progress()?.findViewById<TextView>(R.id.progressText)?.text?.endsWith("/13") == true }
        val title = progress()!!.findViewById<TextView>(R.id.progressTitle).text.toString()
        assertTrue(title, d.library.query("select Name from Song").toString().contains("\"$title\""))
        h.waitFor { progress() == null }
        assertEquals("13 songs", kept["MD_SCAN"])
    }

    @Test
    fun aFormItemOpensItsFormAndOkSendsItsValues() {
        open("Network", "IP setup")
        h.tap("IP setup")
        h.waitFor { h.view("MAC address: 02:00:00:00:00:01") != null }
        // The IP and gateway each draw as four fields with "." between them.
        assertEquals(listOf("IP setup", "Mode", "DHCP", "127", ".", "0", ".", "0", ".", "1", "127", ".", "0", ".", "0", ".", "254",
            "MAC address: 02:00:00:00:00:01", "Cancel", "OK"), AppHost.texts(top()))
        h.tap("DHCP")
        h.tap("Static")
        // text_ip4 is the fourth field, so the IP becomes 127.0.0.50.
        top().findViewById<EditText>(R.id.text_ip4).setText("50")
        h.tap("OK")
        h.waitFor { "127.0.0.50" in rows() }
        // A selector value is sent as its index together with its key.
        assertEquals(JSONObject().put("Index", 1).put("Value", "static").toString(), setRequests().last().getJSONObject("Mode").toString())
        assertEquals(listOf("static", "127.0.0.50", "127.0.0.254"), listOf("Mode", "IP", "Gateway").map { kept["NW_IP.$it"] })
    }

    @Test
    fun theClockFormIsChosenByItsTitleAndItsDateKeepsTheMonthShown() {
        open("Time", "Date and time")
        h.tap("Date and time")
        // The Time item first asks for a mode. Manual opens the date and time form.
        assertEquals(listOf("Manual", "Internet"), AppHost.texts(top()))
        assertEquals(red, (h.view("Internet") as TextView).currentTextColor)
        h.tap("Manual")
        // DatePicker months count from zero, so month 2 is stored as "2024-03-05".
        inTop(DatePicker::class.java).updateDate(2024, 2, 5)
        inTop(TimePicker::class.java).apply { hour = 7; minute = 45 }
        h.tap("OK")
        h.waitFor { "Manual" in rows() }
        assertEquals(listOf("Manual", "2024-03-05", "07:45"), listOf("Mode", "Date", "Time").map { kept["TM_CLOCK.$it"] })
    }

    @Test
    fun anEmptyDeviceNameIsRefusedWithTheDevicesMessage() {
        open("System", "Device name")
        h.tap("Device name")
        top().findViewById<EditText>(R.id.text_edit).setText("")
        h.tap("OK")
        // The device refuses the empty name and its message is shown. The stored name and the row
        // stay unchanged.
        h.waitFor { ShadowToast.getTextOfLatestToast() == "Name is required" }
        assertEquals("Living Room", kept["SY_NAME.Name"])
        assertTrue("Living Room" in rows())
    }

    @Test
    fun aFormWithActionTwoWaitsForTheDevicesTaskThenReloadsTheGroup() {
        // The stored language is changed before opening, so the row shows the German name and the
        // reset is seen to restore English.
        kept["SY_LANG"] = "de"
        assertTrue("Deutsch" in open("System", "Language"))
        h.tap("Factory reset")
        h.waitFor { h.view("Reset") != null }
        h.tap("Reset")
        h.waitFor { progress() != null }
        // The group is reloaded once the task's progress closes, so the row shows the reset
        // language.
        h.waitFor { progress() == null && "English" in rows() }
        assertEquals("en", kept["SY_LANG"])
    }

    @Test
    fun theVolumeItemSetsTheVolumeAndTheSavedMaximum() {
        assertTrue("20/30" in open("Audio", "Volume"))
        h.tap("Volume")
        // The first bar is the maximum volume and the second is the volume.
        val (max, volume) = all(top(), SeekBar::class.java)
        nudge(max, 2)
        nudge(volume, 5)
        // Two steps raise the maximum from 30 to 40, and the volume ends at the new maximum of 40.
        assertEquals(listOf("Max volume", "Max volume", "40", "Volume", "40", "Cancel", "OK"), AppHost.texts(top()))
        h.tap("OK")
        h.waitFor { "40/40" in rows() }
        assertEquals(40, d.volume)
        // The maximum is also saved in preferences. tearDown puts the static copy back to 30.
        assertEquals(40, Util.loadSharedPreferencesInt(h.app, "maxvol", 0))
    }

    @Test
    fun aFirmwareUpdateWaitsForTheDeviceToComeBackAndReconnects() {
        assertEquals(listOf("Firmware version", "1.2.0", "Update firmware", "1.3.0 available"), open("Firmware", "Update firmware"))
        h.tap("Update firmware")
        h.waitFor { h.view("Update") != null }
        assertEquals(listOf("Update firmware", "The device restarts after the update.", "Installed", "1.2.0", "Available", "1.3.0",
            "Cancel", "Update"), AppHost.texts(top()))
        // AppInfo requests are counted before the update so that the reconnection can be told
        // apart from the first connection.
        val appInfos = h.commands(d).count { it == "Etc/AppInfo" }
        h.tap("Update")
        h.waitFor { progress()?.findViewById<TextView>(R.id.progressText)?.text == "Please wait while we update the firmware." }
        // The wait ends once the device is back: one observer, no dialog left, and the library
        // screen showing again.
        h.waitFor { d.observerCount == 1 && AppHost.windows().size == 1 && "Low Tide" in AppHost.texts(top()) }
        // The reconnection asks for the app info exactly once.
        assertEquals(appInfos + 1, h.commands(d).count { it == "Etc/AppInfo" })
        assertEquals("1.3.0", d.setupGroups.firmware)
        // the wait's own progress ended with it
        assertFalse("Background tasks" in h.drawer())
        assertEquals(listOf("Firmware version", "1.3.0", "Update firmware"), open("Firmware", "Firmware version"))
        h.tap("Update firmware")
        h.waitFor { ShadowToast.getTextOfLatestToast() == "The firmware is up to date (1.3.0)" }
    }

    @Test
    fun rowsFollowTheirTypeBits() {
        open("CD ripping", "Encoder")
        assertFalse((h.view("Encoder") as TextView).isEnabled)
        h.tap("Encoder")
        // A disabled row opens no window when tapped.
        assertEquals(1, AppHost.windows().size)
        h.tap("Rip format")
        h.tap("AAC")
        // Tapping AAC leaves the selector open, and nothing is sent for it.
        assertEquals(2, AppHost.windows().size)
        h.tap("WAV")
        h.waitFor { "WAV" in rows() }
        assertEquals(listOf("wav"), setRequests().map { it.getString("Value") })
        open("System", "Auto power off")
        // This row is drawn indented by 50 dp.
        assertEquals(Util.dpToPx(h.app, 50f), (h.view("Auto power off") as TextView).paddingLeft)
        open("Firmware", "Update firmware")
        assertTrue((h.view("Update firmware") as TextView).isEnabled)
        d.play(listOf(1))
        // Starting playback disables the firmware row, and tapping it then opens nothing and sends
        // nothing.
        h.waitFor { !(h.view("Update firmware") as TextView).isEnabled }
        h.tap("Update firmware")
        assertEquals(1, AppHost.windows().size)
        // The only Set request in this test is the WAV choice.
        assertEquals(1, setRequests().size)
    }

    @Test
    fun aPopupFormDrawsEachInputTypeAndSendsItsValues() {
        val form = JSONObject("""{"Title":"All inputs","Ok":{"Name":"Ok","Action":2},"Cancel":{"Name":"Cancel"},"Inputs":[
            {"Type":1,"Value":"Shown"},{"Type":2,"Key":"Label","Value":"v1"},{"Type":3,"Key":"Hidden","Value":"h"},
            {"Type":4,"Key":"Level","Min":10,"Max":50,"Value":30,"ShowLabel":true},
            {"Type":5,"Key":"Pick","Values":["A","B"],"Keys":["a","b"],"Value":0},{"Type":6,"Key":"IP","Value":"10.0.0.1"},
            {"Type":7,"Key":"Pass","Value":"p"},{"Type":8,"Key":"Text","Value":"t"},{"Type":9,"Key":"At","Value":"25:61"},
            {"Type":10,"Key":"On","Value":"on"},{"Type":11,"Key":"Day"},{"Type":12,"Key":"Now","Value":"06:07"}]}""")
        var sent: JSONObject? = null
        var okAction = 0
        // The id given here comes back as "ID" in the sent values.
        val popup = PopupForm(h.activity, "X_ALL", form)
        popup.setFormOkListener(object : PopupForm.OnFormOkListener {
            override fun onOk(formData: JSONObject, action: Int) { sent = formData; okAction = action }
        })
        popup.show()
        h.idle()
        // The hidden input draws nothing. The label input shows its value, and the IP shows as
        // four fields.
        assertEquals(listOf("All inputs", "Shown", "Label", "v1", "Level", "30", "Pick", "A", "10", ".", "0", ".", "0", ".", "1",
            "Pass", "p", "Text", "t"), AppHost.texts(top()).take(19))
        // Index 4 is the password field, because the four IP fields come first.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, all(top(), EditText::class.java)[4].inputType)
        assertFalse(inTop(Switch::class.java).isChecked)
        // One key step moves the level from 30 to the sent "32".
        nudge(inTop(SeekBar::class.java), 1)
        // Picking index 1 sends that index with its key, "b", not the label "B".
        inTop(Spinner::class.java).setSelection(1)
        h.idle()
        top().findViewById<EditText>(R.id.text_ip2).setText("5")
        // Index 5 is the plain text input, after the password.
        all(top(), EditText::class.java)[5].setText("typed")
        // The switch starts unchecked, and one click makes it send "On".
        inTop(Switch::class.java).performClick()
        // The date input has no value, so it sends today's date in "yyyy-MM-dd" form.
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        // Only the first TimePicker is set. That is the At input, so its value is sent as "08:09"
        // and Now keeps "06:07".
        inTop(TimePicker::class.java).apply { hour = 8; minute = 9 }
        h.tap("OK")
        // The action number comes from the form's Ok entry, which is 2.
        assertEquals(2, okAction)
        val values = sent!!
        assertEquals(listOf("X_ALL", true, "h", "32", """{"Index":1,"Value":"b"}""", "10.5.0.1", "p", "typed", "08:09", "On", today, "06:07"),
            listOf("ID", "Ok", "Hidden", "Level", "Pick", "IP", "Pass", "Text", "At", "On", "Day", "Now").map { values.get(it).toString().let { v -> if (it == "Ok") values.getBoolean(it) else v } })
        // The label input is display only and sends nothing.
        assertFalse(values.has("Label"))
    }

    @Test
    fun formViewEntriesKeepWhatTheUserEnters() {
        val dialog = FormDialog(h.activity, "Form", "OK")
        val f = dialog.getFormView()
        f.addText("Msg", "Hello")
        f.addHidden("Hidden", "h1")
        f.addSeekBar("Level", "Level", true, 10, 50, 30)
        f.addSpinner("Pick", "Pick", arrayListOf("A", "B", "C"), 1)
        f.addIpAddress("IP", "10.0.0.1")
        f.addTextInput("Name", "Name", "x", FormView.TextInputType.Normal)
        val year = f.addTextInput("Year", "Year", "1999", FormView.TextInputType.Digits)
        f.addTimePicker("Time", "07:05", true)
        f.addDatePicker("Date", "2023-11-30")
        f.addSwitch("Active", "Active", "On")
        f.addImage("Art", "Art", "http://127.0.0.1:50006/Song/1")
        val artist = f.addCategorySelector("Artist", "Artist", "Mira Vale", Category.Artist, "ArtistID")
        // The custom selector gets its choices from this callback when its button is pressed.
        val share = f.addCustomSelector("Share", "Share", "", false, { _, choices -> choices(arrayListOf("Music", "Photos")) })
        // The stepper starts at 8750 and moves by 10 per tap, so +, + and - end at 8760.
        f.addFreqStepper("Freq", "MHz", "Freq", 8750, 8750, 10800, 10, 100)
        var result: List<String> = emptyList()
        dialog.show {
            // Each entry is read both as text and as a number. A side with no value of that kind
            // reads null.
            result = f.getAllFormEntries().map { "${dialog.getStringValue(it.key)}/${dialog.getIntValue(it.key)}" }
            // Returning true closes the dialog, which the final assert checks.
            true
        }
        h.idle()
        assertEquals(listOf("Form", "Hello", "Level", "30", "Pick", "B", "10", ".", "0", ".", "0", ".", "1", "Name", "x", "Year", "1999"),
            AppHost.texts(top()).take(17))
        // One step down moves the level from 30 to 28, which reads only as a number.
        nudge(inTop(SeekBar::class.java), -1)
        inTop(Spinner::class.java).setSelection(2)
        top().findViewById<EditText>(R.id.text_ip3).setText("7")
        // The returned entry gives access to its own EditText, so the Year input can be set
        // without searching the window.
        year.childView!!.findViewById<EditText>(R.id.text_edit).setText("2001")
        inTop(TimePicker::class.java).apply { hour = 21; minute = 30 }
        // Month 0 is January, so the date reads "2024-01-31".
        inTop(DatePicker::class.java).updateDate(2024, 0, 31)
        inTop(Switch::class.java).performClick()
        h.tap("+")
        h.tap("+")
        h.tap("-")
        share.childView!!.findViewById<View>(R.id.btn_selector).performClick()
        h.idle()
        h.tap("Photos")
        artist.childView!!.findViewById<View>(R.id.btn_selector).performClick()
        // the artist shows in the Music DB's albums under the dialog too: wait for the selector's own row
        h.waitFor { (h.showing() as? BaseFragment)?.selectorMode == true && h.view("Northbound Trio") != null }
        h.tap("Northbound Trio")
        h.tap("OK")
        // The switch turned to Off reads as 0. The artist reads as the chosen name with its id, 3.
        assertEquals(listOf("Hello/null", "h1/null", "null/28", "C/2", "10.0.7.1/null", "x/null", "2001/null", "21:30/null",
            "2024-01-31/null", "Off/0", "http://127.0.0.1:50006/Song/1/null", "Northbound Trio/3", "Photos/null", "null/8760"), result)
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
    }

    @Test
    fun aFileItemTakesAPathFromTheFileSelector() {
        open("Audio", "Startup sound")
        h.tap("Startup sound")
        // The file selector's title names the wanted type, flac. Its first level lists the
        // device's disks.
        h.waitFor { h.view("Select file - flac : Browser") != null && h.view("HDD1") != null }
        h.tapInTurn("HDD1", "Music", "Low Tide", "02 Salt Wind.flac")
        h.waitFor { "HDD1/Music/Low Tide/02 Salt Wind.flac" in rows() }
        // The chosen path is shown in the row and stored as the item's value.
        assertEquals("HDD1/Music/Low Tide/02 Salt Wind.flac", kept["AU_BOOTSOUND"])
    }
}
