/*
 * Holds one device-list row and finds its device_name text view once.
 */
package com.zalvavio.musicxand.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.R

class ViewHolderDeviceList(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val deviceName: TextView = itemView.findViewById(R.id.device_name)
}
