/*
 * Launches the main activity with no device known and checks that a DeviceListDialog is the latest
 * dialog, that it is showing, and that its list of available devices is empty.
 */
package com.zalvavio.musicxand

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.dialog.DeviceListDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun newUserWithNoDeviceSeesTheDeviceList() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The dialog is posted during setup, so the main looper's queued work must run before the
        // latest dialog can be looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is DeviceListDialog)
        assertTrue(dialog.isShowing)
        assertEquals(0, dialog.findViewById<RecyclerView>(R.id.avail_device_list).adapter!!.itemCount)
    }
}
