/*
 * Shows a list of device triples, copied and sorted by name when the adapter is built. In each
 * triple, first is compared with the saved "dev_macaddr" preference and passed to the listener,
 * second is the shown name and the sort key, and third adds an " - App" suffix. Binding shows the
 * connected device in red and ignores clicks on it. Other rows send taps to the listener, and on
 * long press they ask for confirmation in a FormDialog, then remove the row, notify the
 * RecyclerView and save the remaining list through the main activity. The devices list is the
 * source for both binding and item count.
 */
package com.zalvavio.musicxand.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.FormDialog

class WOLDeviceListAdapter(wolDevList: ArrayList<Triple<String, String, Boolean>>) : RecyclerView.Adapter<ViewHolderWolDeviceList>() {
    /**
     * A separate list, so removing rows never changes the list passed to the constructor.
     */
    val devices: ArrayList<Triple<String, String, Boolean>> = ArrayList()
    interface Listener {
        fun onItemClicked(position: Int, macAddr: String, caName: String)
    }
    var listener: Listener? = null

    init {
        // keep the devices sorted by name
        devices.addAll(wolDevList.sortedBy{it.second})
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            ViewHolderWolDeviceList {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_device_layout, parent, false)
        return ViewHolderWolDeviceList(itemView)
    }

    override fun getItemCount() = devices.size

    override fun onBindViewHolder(holder: ViewHolderWolDeviceList, position: Int) {
        val device = devices[position]
        val ctxt = holder.deviceName.context

        // Both tests must hold: if the address matches but "urlcheck" is "false", the row is drawn
        // black and can be clicked.
        holder.connected = device.first == Util.loadSharedPreferences(ctxt, "dev_macaddr")
                && Util.loadSharedPreferences(ctxt, "urlcheck") == "true"
        if (holder.connected) {
            holder.deviceName.text = device.second
            holder.deviceName.setTextColor(ctxt.getColor(R.color.more_red))
        }
        else {
            if (device.third) {
                holder.deviceName.text = device.second + " - App"
            }
            else {
                holder.deviceName.text = device.second
            }
            holder.deviceName.setTextColor(ctxt.getColor(android.R.color.black))
        }
        // With no listener set, a tap does nothing.
        holder.deviceName.setOnClickListener{
            // connected device is not clickable; the row's position now, as a removal above it moves it
            if (!holder.connected && holder.adapterPosition >= 0 && holder.adapterPosition < devices.size) {
                listener?.onItemClicked(holder.adapterPosition, device.first, device.second)
            }
        }
        holder.deviceName.setOnLongClickListener{
            // ask for confirmation, then remove the device and save the list
            val currentPosition = holder.adapterPosition
            if (!holder.connected && currentPosition >= 0 && currentPosition < devices.size) {
                val title: String = holder.deviceName.context.getString(R.string.Delete_Confirm_Title)
                val okStr: String = holder.deviceName.context.getString(R.string.Ok)
                val cancelStr: String = holder.deviceName.context.getString(R.string.Cancel)
                val dialog = FormDialog(ctxt, title, okStr, cancelStr)
                dialog.getFormView().addText("msg", holder.deviceName.context.getString(R.string.Delete_Confirm_Msg))
                dialog.getFormView().addText("name", holder.deviceName.text.toString())
                dialog.show {
                    devices.removeAt(currentPosition)
                    notifyItemRemoved(currentPosition)

                    // save device list
                    val activity = Util.getMainActivity(ctxt)!!
                    activity.saveWolDevices(devices)
                    true
                }
            }
            true
        }
    }

    // direct access to the attached recyclerview
    lateinit var myRecyclerView: RecyclerView

    /**
     * Fills myRecyclerView, so reading it before the adapter is attached throws
     * UninitializedPropertyAccessException.
     */
    override fun onAttachedToRecyclerView(recyclerView:RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        myRecyclerView = recyclerView
    }
}
