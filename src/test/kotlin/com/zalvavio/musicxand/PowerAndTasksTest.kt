package com.zalvavio.musicxand

import android.view.View
import android.widget.Switch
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
import stubs.MusicServerStub
import java.util.concurrent.Semaphore

@RunWith(RobolectricTestRunner::class)
class PowerAndTasksTest {
    private val hosts = ArrayList<AppHost>()
    private val devices = ArrayList<MusicServerStub>()
    private val gates = ArrayList<Semaphore>()

    private fun device(name: String = "Living Room", sigma: Boolean = false) =
        MusicServerStub(name = name, ssdpPort = SsdpListenerThread.port, sigma = sigma).start().also { devices.add(it) }

    private fun connected(d: MusicServerStub) = AppHost().also { hosts.add(it) }.launch().also { it.connect(d) }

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
            setUp()
        }
    }

    @Test
    fun powerOffWithWakeOnLanTurnsTheDeviceOffAndSavesItForWaking() {
        val d = device()
        val h = connected(d)
        assertFalse("Wake on LAN" in h.drawer())
        h.drawerTap("Power off")
        AppHost.find(h.view("Wake on LAN")!!.parent as View) { it is Switch }!!.performClick()
        h.tap("Power off")
        h.waitFor { h.deviceList() != null && h.deviceNames().isEmpty() && h.pref("wol")!!.contains("\"App\":true") }
        assertFalse(d.poweredOn)
        assertTrue(d.wakeOnLan)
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
        d.powerOff(true)
        h.waitFor { h.deviceList() != null && h.deviceNames().isEmpty() }
        h.tap("Cancel")
        h.drawerTap("Wake on LAN")
        assertTrue(h.view("Kitchen - App") != null && h.view("Living Room") != null)
        h.longTap("Kitchen - App")
        h.tap("OK")
        assertNull(h.view("Kitchen - App"))
        assertEquals("""{"Devices":[{"MacAddr":"02:00:00:00:00:01","CaName":"Living Room","App":false}]}""", h.pref("wol"))
        h.tap("Living Room")
        h.waitFor { d.poweredOn && d.observerCount == 1 && h.deviceList() == null }
        h.waitFor { "Glass Orchard" in AppHost.texts(h.activity.window.decorView) }
        assertEquals("true", h.pref("urlcheck"))
    }

    @Test
    fun aSigmaDeviceTurnsOffWithoutWakeOnLanAndIsNotSaved() {
        val d = device(sigma = true)
        val h = connected(d)
        h.drawerTap("Power off")
        assertNull(h.view("Wake on LAN"))
        h.tap("Power off")
        h.waitFor { !d.poweredOn && h.deviceList() != null }
        assertFalse(d.wakeOnLan)
        assertNull(h.pref("wol"))
    }
}
