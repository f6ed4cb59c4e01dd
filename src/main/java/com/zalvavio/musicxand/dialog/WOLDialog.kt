/*
 * Shows the saved Wake-on-LAN devices loaded from MainActivity in a list, with a custom divider
 * under each row but the last. Tapping a row closes the dialog, starts a background thread that
 * sends three magic packets for that MAC address, and calls onDeviceSelected at once, without
 * waiting for the sends to finish. Each packet is six 0xFF bytes followed by the six MAC bytes
 * repeated sixteen times. It goes by UDP to an address from a system property, or else to the
 * broadcast address found on the local interfaces, on port 9 unless a property overrides it.
 */
package com.zalvavio.musicxand.dialog

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.adapter.WOLDeviceListAdapter
import com.zalvavio.musicxand.common.Device
import com.zalvavio.musicxand.common.Util
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

class WOLDialog(context: Context, private val onDeviceSelected: () -> Unit) : BaseDialog(context, R.layout.dialog_select_device,
    context.getString(R.string.Select_WOL_Device), false, -1, ViewGroup.LayoutParams.WRAP_CONTENT, false
    ) {

    /**
     * Assigned once in init from the dialog layout, before the decoration and adapter are attached
     * to it.
     */
    private val deviceListView: RecyclerView

    init {
        // find the list view
        deviceListView = findViewById(com.zalvavio.musicxand.R.id.avail_device_list)
        // hide the apply button
        applyBtn.visibility = View.GONE

        val applicationContext = context.applicationContext

        // set the item decoration
        val linearLayoutManager = LinearLayoutManager(context)
        // The layout manager here only supplies the orientation for the divider decoration.
        val dividerItemDecoration = DeviceItemDecoration(
            applicationContext,
            linearLayoutManager.orientation,
            R.drawable.divider_1dp_gray
        )
        deviceListView.addItemDecoration(dividerItemDecoration)

        // The adapter is built from the saved devices, and its click listener carries the whole
        // send flow.
        deviceListView.adapter = createDeviceListAdapter().also { adapter ->
            adapter.listener = object : WOLDeviceListAdapter.Listener {
                override fun onItemClicked(position: Int, macAddr: String, caName: String) {
                    // The dialog is closed before the packets go out, so sending does not depend
                    // on the dialog still being shown.
                    dismiss()
                    // Network I/O runs on a new thread because Android forbids socket work on the
                    // main thread.
                    Thread(object : Runnable {

                        // Send WOL Packet
                        fun sendWolPacket(macStr: String) {

                            // A system property can pin the target address; otherwise the
                            // broadcast address found below is used.
                            val ipStr = System.getProperty("musicxand.wol.address") ?: this.broadcast
                            // Integer.getInteger returns 9 when the property is missing or not a
                            // number.
                            val port = Integer.getInteger("musicxand.wol.port", 9)

                            try {
                                val macBytes = getMacBytes(macStr)
                                // With a 6-byte MAC this is 6 + 16 * 6 = 102 bytes.
                                val bytes = ByteArray(ByteArray(6).size + 16 * macBytes.size)
                                var i = 0
                                while (i < 6) {
                                    i+=1
                                    bytes[i - 1] = 0xff.toByte()
                                }
                                i = 6
                                // Starting at offset 6 and stepping by 6 copies the MAC exactly
                                // sixteen times, filling offsets 6 to 101.
                                while (i < bytes.size) {
                                    System.arraycopy(macBytes, 0, bytes, i, macBytes.size)
                                    i += macBytes.size
                                }
                                val address = InetAddress.getByName(ipStr)
                                val packet = DatagramPacket(bytes, bytes.size, address, port)
                                // A new socket is opened for each packet and closed by use once
                                // the send returns.
                                DatagramSocket().use { socket ->
                                    socket.send(packet)
                                }
                            } catch (e: Exception) {
                                // Every failure is logged rather than rethrown, including a bad
                                // MAC, so the later attempts in run still happen.
                                WLog.a(e, "exception sending wol packet")
                            }
                        }

                        // Get the network broadcast; the first IPv4 address of the last
                        // non-loopback interface that has one decides the result
                        val broadcast: String
                            get() {
                                System.setProperty("java.net.preferIPv4Stack", "true")
                                var result: String? = null
                                for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                                    if (!networkInterface.isLoopback) {
                                        for (interfaceAddress in networkInterface.interfaceAddresses) {
                                            if (interfaceAddress.address is Inet4Address) {
                                                result = interfaceAddress.broadcast?.toString()?.substring(1)
                                                break
                                            }
                                        }
                                    }
                                }
                                // The limited broadcast address is the fallback when no usable
                                // interface broadcast was found.
                                return result ?: "255.255.255.255"
                            }

                        // Runs three times and sleeps 333 ms before each send, so the last packet
                        // goes out about one second after the tap.
                        override fun run() {
                            var i = 0
                            do {
                                i+=1
                                Thread.sleep(333)
                                sendWolPacket(macAddr)
                            } while (i < 3)
                        }
                    }).start()
                    // This runs on the calling thread right after start(), not when the packets
                    // have been sent.
                    onDeviceSelected()
                }
            }
        }
    }

    // Get mac address bytes
    fun getMacBytes(macStr: String): ByteArray {
        val bytes = ByteArray(6)
        // Groups may be split by ':' or '-', even mixed, so "AA:BB-CC:DD:EE:FF" still yields six
        // parts.
        val hex = macStr.split("(\\:|\\-)".toRegex()).toTypedArray()
        if (hex.size != 6) {
            throw IllegalArgumentException("Invalid MAC address.")
        }
        var i = 0
        try {
            while (i < 6) {
                i+=1
                // Each group is read as hex and narrowed to a byte; for example "AA" is 170,
                // stored as the signed byte -86.
                bytes[i - 1] = Integer.parseInt(hex[i - 1], 16).toByte()
            }
        } catch (e: NumberFormatException) {
            // Parse errors are rethrown as IllegalArgumentException, so a bad MAC fails with one
            // exception type whatever the cause.
            throw IllegalArgumentException("Invalid hex digit in MAC address.")
        }
        return bytes
    }

    override fun onCancelBtnClicked() {
        dismiss()
    }

    /**
     * The apply button is hidden in init, so this handler has nothing to do.
     */
    override fun onApplyBtnClicked() {
    }

    private fun createDeviceListAdapter(): WOLDeviceListAdapter {
        // Throws if the dialog's context does not resolve to MainActivity.
        val mainActivity: MainActivity = Util.getMainActivity(context)!!
        return WOLDeviceListAdapter(mainActivity.loadWolDevices())
    }

    interface Callback {
        fun OnDeviceSelected(device: Device)
    }

    inner class DeviceItemDecoration(applicationContext: Context, orientation: Int, @DrawableRes dividerId: Int) : DividerItemDecoration(applicationContext, orientation) {

        private val mDrawable: Drawable = applicationContext.getDrawable(dividerId)!!
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // The last child is left out of the loop, so no divider is drawn below the final row,
            // and a single-row list gets no divider at all.
            val childCount = parent.childCount - 1
            if (childCount > 0) {
                for (i in 0 until childCount) {
                    val child: View? = parent.getChildAt(i)
                    if (child != null) {
                        (child.layoutParams as RecyclerView.LayoutParams).let { params ->
                            val top : Int = child.bottom + params.bottomMargin
                            val bottom : Int = top + mDrawable.intrinsicHeight
                            val left : Int = params.leftMargin
                            // The divider spans from the left margin to the width minus both
                            // margins; with a width of 1080 and margins of 16 it runs from 16 to
                            // 1048.
                            val right = (parent.width - params.leftMargin) - params.rightMargin
                            mDrawable.setBounds(left, top, right, bottom)
                            mDrawable.draw(c)
                        }
                    }
                }
            }
        }
    }
}
