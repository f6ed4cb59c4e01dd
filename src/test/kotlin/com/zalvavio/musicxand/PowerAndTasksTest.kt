/*
 * Checks, through Robolectric and stub music servers, how the app powers a device off, saves and
 * wakes it with Wake on LAN, and follows the device's long-running tasks. Those tasks appear in
 * the background-task list and the progress dialog. Every step of a stub task blocks on a
 * Semaphore, so each test releases permits to move a task forward step by step, then checks the
 * app's views and the stub's followers. Hosts, devices and gates are kept in lists so tearDown can
 * free blocked steps, dismiss dialogs, close hosts and stop devices. TaskManager is global, so its
 * tasks are cleared before and after each test.
 */
package com.zalvavio.musicxand

import android.view.View
import android.widget.ProgressBar
import android.widget.Switch
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.zalvavio.musicxand.common.TaskManager
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.BaseDialog
import com.zalvavio.musicxand.dialog.ProgressDialog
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
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore

@RunWith(RobolectricTestRunner::class)
class PowerAndTasksTest {
    private val hosts = ArrayList<AppHost>()
    private val devices = ArrayList<MusicServerStub>()
    /**
     * Each gate gets 1000 permits in tearDown so any step still blocked in acquire returns and the
     * stub's task can end.
     */
    private val gates = ArrayList<Semaphore>()

    private fun device(name: String = "Living Room", sigma: Boolean = false) =
        MusicServerStub(name = name, ssdpPort = SsdpListenerThread.port, sigma = sigma).start().also { devices.add(it) }

    /**
     * Each call adds a new AppHost connected to the given device, so a test can hold several apps.
     */
    private fun connected(d: MusicServerStub) = AppHost().also { hosts.add(it) }.launch().also { it.connect(d) }

    /** A device task whose steps each wait for a permit of gate; done records the steps it worked. */
    private fun task(d: MusicServerStub, name: String, desc: String, total: Int, gate: Semaphore, done: MutableList<Int> = ArrayList(),
                     back: Boolean = false, skip: Boolean = true) =
        d.runTask(name, desc, total, back, skip = skip) { gate.acquire(); done.add(it); "$name ${it + 1}" }.also { gates.add(gate) }

    /**
     * TaskManager keeps its tasks across tests, so each test starts with none; tearDown calls this
     * again.
     */
    @Before
    fun setUp() = TaskManager.getAllTask().forEach { TaskManager.removeTask(it.taskID) }

    @After
    fun tearDown() {
        gates.forEach { it.release(1000) }
        // the dialogs close, as they would with the app's process, and stop listening to tasks
        BaseDialog.dismissAll(false)
        try {
            hosts.forEach { it.close() }
        } finally {
            devices.forEach { it.stop() }
            // Clears TaskManager again even when closing a host threw.
            setUp()
        }
    }

    @Test
    fun powerOffWithWakeOnLanTurnsTheDeviceOffAndSavesItForWaking() {
        val d = device()
        val h = connected(d)
        // Nothing is saved for waking yet, so the drawer has no Wake on LAN entry.
        assertFalse("Wake on LAN" in h.drawer())
        h.drawerTap("Power off")
        // The switch sits in the same parent view as the Wake on LAN label.
        AppHost.find(h.view("Wake on LAN")!!.parent as View) { it is Switch }!!.performClick()
        h.tap("Power off")
        h.waitFor { h.deviceList() != null && h.deviceNames().isEmpty() && h.pref("wol")!!.contains("\"App\":true") }
        assertFalse(d.poweredOn)
        assertTrue(d.wakeOnLan)
        // The app no longer observes the device once it is off.
        assertEquals(0, d.observerCount)
        assertEquals("""{"Devices":[{"MacAddr":"02:00:00:00:00:01","CaName":"Living Room","App":true}]}""", h.pref("wol"))
    }

    @Test
    fun wakeOnLanFromTheDrawerWakesTheSavedDeviceAndReconnects() {
        val d = device()
        val h = AppHost().also { hosts.add(it) }
        Util.saveSharedPreferences_string(h.app, "wol", """{"Devices":[{"MacAddr":"02:00:00:00:00:07","CaName":"Kitchen","App":true}]}""")
        h.launch()
        h.connect(d)
        // The device goes off from its own side, and the app falls back to its empty device list,
        // which Cancel closes.
        d.powerOff(true)
        h.waitFor { h.deviceList() != null && h.deviceNames().isEmpty() }
        h.tap("Cancel")
        h.drawerTap("Wake on LAN")
        assertTrue(h.view("Kitchen - App") != null && h.view("Living Room") != null)
        h.longTap("Kitchen - App")
        h.tap("OK")
        assertNull(h.view("Kitchen - App"))
        // Removing Kitchen leaves only Living Room saved, with App false.
        assertEquals("""{"Devices":[{"MacAddr":"02:00:00:00:00:01","CaName":"Living Room","App":false}]}""", h.pref("wol"))
        h.tap("Living Room")
        // Waking powers the device back on, and the app reconnects with one observer and closes
        // the device list.
        h.waitFor { d.poweredOn && d.observerCount == 1 && h.deviceList() == null }
        h.waitFor { "Glass Orchard" in AppHost.texts(h.activity.window.decorView) }
        assertEquals("true", h.pref("urlcheck"))
    }

    @Test
    fun aSigmaDeviceTurnsOffWithoutWakeOnLanAndIsNotSaved() {
        val d = device(sigma = true)
        val h = connected(d)
        h.drawerTap("Power off")
        // A sigma device offers no Wake on LAN switch, and the wol preference stays unset.
        assertNull(h.view("Wake on LAN"))
        h.tap("Power off")
        h.waitFor { !d.poweredOn && h.deviceList() != null }
        assertFalse(d.wakeOnLan)
        assertNull(h.pref("wol"))
    }

    /**
     * Reads the progress bar that sits in the same row as the task's name.
     */
    private fun rowProgress(h: AppHost, name: String) = (h.view(name)!!.parent as View).findViewById<ProgressBar>(R.id.progress_task)!!.progress

    @Test
    fun backgroundTasksListTheDevicesTasksWithTheirProgressWhileJoined() {
        val d = device()
        val importing = Semaphore(0)
        val import = task(d, "Import", "Import to Music DB", 20, importing)
        val h = connected(d)
        val me = h.pref("eventid")!!.toInt()
        // the app came after the task started: it follows it only once it joins
        assertFalse(me in d.followers(import))
        h.drawerTap("Background tasks")
        assertTrue(h.view("Import to Music DB") != null)
        // Opening the list is what makes the app join the running task.
        h.waitFor { me in d.followers(import) }
        importing.release(3)
        // Three permits let three of the twenty steps run, and the row's bar shows 3.
        h.waitFor { rowProgress(h, "Import") == 3 }
        val ripping = Semaphore(0)
        task(d, "Rip", "Rip the Audio CD", 2, ripping)
        h.waitFor { h.view("Rip the Audio CD") != null }
        ripping.release(2)
        // A finished task drops out of the open list by itself.
        h.waitFor { h.view("Rip the Audio CD") == null }
        h.tap("Close")
        // Closing the list stops following the task, which still runs.
        h.waitFor { me !in d.followers(import) }
    }

    @Test
    fun theProgressDialogSkipsAStepAndStopsTheTask() {
        val d = device()
        val h = connected(d)
        ProgressDialog(h.activity, null).show() // as a long job opens it before the device starts its task
        val copying = Semaphore(0)
        val copied = CopyOnWriteArrayList<Int>()
        val copy = task(d, "Copy", "Copy files", 5, copying, copied)
        copying.release(1)
        // After one step the dialog shows the count and the step's message, which task() builds
        // from the name and the step number.
        h.waitFor { h.view("1/5") != null && h.view("Copy 1") != null }
        h.tap("Skip")
        h.waitFor { h.view("Skip") == null }
        copying.release(5)
        h.waitFor { copy !in d.taskIds && TaskManager.getTaskCount() == 0 }
        // One of the five steps was skipped, so four ran.
        assertEquals(4, copied.size)

        ProgressDialog(h.activity, null).show()
        val moving = Semaphore(0)
        val moved = CopyOnWriteArrayList<Int>()
        val move = task(d, "Move", "Move files", 5, moving, moved)
        moving.release(1)
        h.waitFor { h.view("Stop") != null }
        h.tap("Stop")
        h.waitFor { h.view("Stop") == null }
        moving.release(5)
        h.waitFor { move !in d.taskIds }
        // Stop ends the task before all five steps run.
        assertTrue(moved.size < 5)
        // With no task left, the drawer has no Background tasks entry.
        assertFalse("Background tasks" in h.drawer())
    }

    @Test
    fun backgroundQuitsFollowingTheTaskFromAJobButOnlyHidesItFromTheList() {
        val d = device()
        val h = connected(d)
        val me = h.pref("eventid")!!.toInt()
        ProgressDialog(h.activity, null).show()
        val scanning = Semaphore(0)
        val scan = task(d, "Scan", "Scan the library", 10, scanning, back = true, skip = false)
        scanning.release(1)
        h.waitFor { h.view("Background") != null }
        h.tap("Background")
        // Background only stops the app following; the task goes on in the device.
        h.waitFor { me !in d.followers(scan) && h.view("Background") == null }
        assertTrue(scan in d.taskIds)
        h.drawerTap("Background tasks")
        h.waitFor { me in d.followers(scan) }
        h.tap("Scan the library")
        scanning.release(1)
        h.waitFor { h.view("Background") != null }
        h.tap("Background")
        // Opened from the list, the dialog's Background closes it, yet the app keeps following and
        // the row stays.
        assertNull(h.view("Background"))
        assertTrue(me in d.followers(scan))
        assertTrue(h.view("Scan the library") != null)
    }

    @Test
    fun aRescanSentToTheBackgroundRunsOnInTheDeviceAndIsListedUntilItEnds() {
        val d = device()
        // a library large enough for its rescan to run for seconds
        repeat(40) { d.library.addSong(JSONObject().put("Title", "Extra $it"), "/HDD1/Music/Extra/$it.flac") }
        val h = connected(d)
        h.drawerTap("Setup")
        h.drawerTap("Music DB")
        h.tapInTurn("Rescan music DB", "Background")
        // nothing draws here, so the host ends the drawer's slide the app started
        h.activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START, false)
        h.waitFor { h.view("Background") == null }
        val scan = d.taskIds.single()
        // Sent to the background, the rescan is not followed by the app.
        assertFalse(h.pref("eventid")!!.toInt() in d.followers(scan))
        h.drawerTap("Background tasks")
        val tasks = ShadowDialog.getLatestDialog()
        h.waitFor { "Rescan music DB" in AppHost.texts(tasks.window!!.decorView) }
        // its row goes, and with the last row the list, when the device ends it
        h.waitFor { scan !in d.taskIds && !tasks.isShowing }
    }

    @Test
    fun aTaskThatEndsBeforeTheAppJoinsItShowsTheDevicesMessage() {
        val d = device()
        val h = connected(d)
        val importing = Semaphore(0)
        task(d, "Import", "Import to Music DB", 2, importing)
        // The blocked Import task keeps the list holding a row, so the list stays open when Delete
        // ends.
        h.waitFor { TaskManager.getTaskCount() == 1 }
        h.drawerTap("Background tasks")
        // A task of zero steps ends at once on the device.
        val quick = d.runTask("Delete", "Delete songs", 0) { "" }
        // the device ends it before the app, which hears of it only now, asks to join it
        while (d.followers(quick).isNotEmpty()) Thread.sleep(10)
        // The app's late join gets the device's answer, shown as a toast naming the task id.
        h.waitFor { ShadowToast.getTextOfLatestToast() == "no task $quick" }
        assertNull(h.view("Delete songs"))
        assertTrue(h.view("Import to Music DB") != null)
    }
}
