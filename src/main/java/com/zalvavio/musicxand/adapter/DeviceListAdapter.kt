/*
 * Lists the devices found by the discovery service, kept sorted by caName, and passes row taps to
 * an optional Listener. The list is filled from the service when the adapter is built.
 * refreshDevices replaces it, and addDevice and removeDevice change one device at a time; each
 * sends the matching RecyclerView notification. If the service is not connected, the list starts
 * empty, or becomes empty on refresh.
 */
package com.zalvavio.musicxand.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Device

class DeviceListAdapter(private val context : Context, private val discoveryServiceConn : MainActivity.DiscoveryServiceConnection)
    : RecyclerView.Adapter<ViewHolderDeviceList>() {
    /**
     * Set when the adapter is attached; reading it earlier throws because it is lateinit.
     */
    lateinit var myRecyclerView: RecyclerView
    private val devices = arrayListOf<Device>()
    interface Listener {
        fun onItemClicked(position : Int)
    }

    var listener : Listener? = null

    init {
        val devs = discoveryServiceConn.discoveryService?.getDeviceList()
        devices.addAll(devs?.sortedWith(compareBy {it.caName}) ?: emptyList())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderDeviceList {
        return ViewHolderDeviceList(LayoutInflater.from(parent.context).inflate(R.layout.row_device_layout,parent,false))
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    override fun onBindViewHolder(holder: ViewHolderDeviceList, position: Int) {
        val device = devices[position]

        holder.deviceName.text = device.caName
        // The position is read from the holder at click time, so taps still match rows that later
        // inserts or removals have shifted; NO_POSITION is skipped.
        holder.deviceName.setOnClickListener{ val pos = holder.adapterPosition; if (pos != RecyclerView.NO_POSITION) listener?.onItemClicked(pos) }
    }

    fun addDevice(dev : Device) {
        devices.add(dev)
        devices.sortWith(compareBy {it.caName})
        // The index is looked up after sorting, so the insert is reported at the device's sorted
        // place.
        notifyItemInserted(devices.indexOf(dev))
    }

    fun removeDevice(dev : Device) {
        // Devices are matched by macAddr, so a different Device object with the same address still
        // removes the entry.
        val index = devices.indexOfFirst { it.macAddr == dev.macAddr }
        if (index >= 0) {
            devices.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    fun getDeviceAt(position: Int) :Device? {
        // Returns null for any out-of-range position instead of throwing.
        if (position < 0 || position >= devices.size)
            return null
        return devices[position]
    }

    fun refreshDevices() {
        val devs = discoveryServiceConn.discoveryService?.getDeviceList()
        devices.clear()
        devices.addAll(devs?.sortedWith(compareBy {it.caName}) ?: emptyList())
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        myRecyclerView = recyclerView
    }
}
