/*
 * Holds the name view of one device row and a connected flag that the adapter resets on every
 * bind.
 */
package com.zalvavio.musicxand.adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxand.R

class ViewHolderWolDeviceList(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val deviceName = itemView.findViewById<TextView>(R.id.device_name)
    var connected: Boolean = false
}
