/*
 * Lists devices found by the discovery service and reports the one the user picks through
 * Callback. While the dialog is started, it registers a discovery event listener and a
 * service-connection callback on the shared DiscoveryServiceConnection and sends SSDP queries.
 * onStop removes both and stops the queries. Device appear and disappear events, and service
 * reconnects, change the DeviceListAdapter through posts to its RecyclerView. The apply button is
 * hidden, so choosing a device or pressing cancel is the only way the dialog closes itself.
 */
package com.zalvavio.musicxand.dialog

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.IBinder
import android.view.View

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxand.DiscoveryService
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.adapter.DeviceListAdapter
import com.zalvavio.musicxand.common.Device

class DeviceListDialog (context:Context, val discoveryServiceConn: MainActivity.DiscoveryServiceConnection,
                        val callback: Callback):
                    BaseDialog(context, R.layout.dialog_select_device, context.getString(R.string.Select_Device), false, -1, -2, false) {

    interface Callback{
        fun OnDeviceSelected(device: Device)
    }

    private val deviceListView = findViewById<RecyclerView>(R.id.avail_device_list)

    init {
        // LinearLayoutManager defaults to vertical, so the divider orientation is vertical.
        applyBtn.visibility = View.GONE

        val orientation = LinearLayoutManager(context).getOrientation();
        deviceListView.addItemDecoration(DeviceItemDecoration(context.applicationContext, orientation, R.drawable.divider_1dp_gray));
    }

    inner class DeviceItemDecoration : androidx.recyclerview.widget.DividerItemDecoration {
        private val mDrawable: Drawable

        /**
         * The divider drawable must exist; the !! assertion throws if the resource cannot be
         * loaded.
         */
        constructor(context:Context, orientation:Int, dividerResId:Int) : super(context, orientation) {
            mDrawable = context.getDrawable(dividerResId)!!
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // 마지막 항목 아래에는 구분선을 그리지 않는다.
            val childCount = parent.childCount - 1
            // Loops over all visible children except the last. With 4 children the range is 0..2,
            // giving three dividers, and a single child gets none.
            if (childCount > 0) {
                for (i in 0..childCount-1) {

                    parent.getChildAt(i)?.let { child ->
                        val params = child.layoutParams as RecyclerView.LayoutParams

                        val dividerTop = child.bottom + params.bottomMargin
                        val dividerBottom = dividerTop + mDrawable.intrinsicHeight

                        // The divider sits just below the child's bottom margin and is as tall as
                        // the drawable's intrinsic height.
                        mDrawable.setBounds(params.leftMargin, dividerTop, parent.width - params.leftMargin - params.rightMargin, dividerBottom)
                        mDrawable.draw(c)
                    }
                }
            }
        }
    }


    private fun createDeviceListAdapter(): DeviceListAdapter {
        return DeviceListAdapter(context, discoveryServiceConn)
    }

    private val clickListener = object: DeviceListAdapter.Listener {
        // Only devices with a description url are selectable. The callback runs before the dialog
        // is dismissed, and taps on other devices are ignored.
        override fun onItemClicked(position: Int) {
            (deviceListView.adapter as DeviceListAdapter).getDeviceAt(position)?.let {device ->
                // 접속가능한 Device 발견 (XML에서 주소 취득 가능한 단말)
                if(device.descriptionUrl != null) {
                    callback.OnDeviceSelected(device)
                    dismiss()
                }
            }
        }
    }

    /**
     * Property initializers and init blocks run in declaration order, so clickListener is already
     * set when it is assigned here.
     */
    init {
        // Device List Adapter 생성
        val deviceListAdapter = createDeviceListAdapter()

        // List RecyclerView에 Adapter 설정
        deviceListView.adapter = deviceListAdapter;

        deviceListAdapter.listener = clickListener
    }

    private val discoveryServiceListener = object: DiscoveryService.DiscoveryEventListener{
        override fun OnDeviceAppeared(device: Device) {

            val deviceListAdapter = deviceListView.adapter as DeviceListAdapter
            // Adapter changes are posted to the RecyclerView so they run on its UI thread,
            // whatever thread delivers the discovery event.
            deviceListAdapter.myRecyclerView.post { deviceListAdapter.addDevice(device) }
        }

        override fun OnDeviceDisappeared(device: Device) {

            val deviceListAdapter = deviceListView.adapter as DeviceListAdapter
            deviceListAdapter.myRecyclerView.post { deviceListAdapter.removeDevice(device) }
        }
        override fun OnDeviceIpAddrChanged(device: Device) {
        }
    }

    private val discoveryServiceConnCb = object: ServiceConnection {
        // When the service goes away, the listener is dropped and the list is rebuilt from the
        // adapter's own refresh.
        override fun onServiceDisconnected(name: ComponentName?) {

            discoveryServiceConn.discoveryService?.removeEventListener(discoveryServiceListener)

            (deviceListView.adapter as DeviceListAdapter).let { devListAdapter ->
                devListAdapter.myRecyclerView.post { devListAdapter.refreshDevices() }
            }
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {

            (deviceListView.adapter as DeviceListAdapter).let { devListAdapter ->
                devListAdapter.myRecyclerView.post { devListAdapter.refreshDevices() }
            }

            // Refreshes the list, then subscribes to the new service instance. The !! assertion
            // expects the connection to hold the service once connected.
            discoveryServiceConn.discoveryService!!.addEventListener(discoveryServiceListener)
        }
    }

    override fun onStart() {
        super.onStart()

        // subscribe to discovery events, when the device appears or disappears
        discoveryServiceConn.discoveryService?.addEventListener(discoveryServiceListener)

        // The connection callback covers a service that binds or drops while the dialog is open,
        // which the direct subscription above cannot do.
        discoveryServiceConn.addCallback(discoveryServiceConnCb)

        // SSDP 쿼리를 보내 기기들을 탐색한다.
        discoveryServiceConn.discoveryService?.sendSsdpQueries()
    }

    override fun onStop() {
        super.onStop()

        // Undoes each registration made in onStart so that no events reach a stopped dialog.
        discoveryServiceConn.removeCallback(discoveryServiceConnCb)
        discoveryServiceConn.discoveryService?.removeEventListener(discoveryServiceListener)
        discoveryServiceConn.discoveryService?.stopSendSsdpQueries()
    }

    override fun onApplyBtnClicked() {
    }
    override fun onCancelBtnClicked() {

        dismiss()
    }

    companion object{
        private const val TAG = "DeviceListDialog"
    }
}
