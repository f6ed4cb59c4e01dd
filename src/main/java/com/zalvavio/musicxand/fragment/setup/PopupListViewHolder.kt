/*
 * Holds the single text view of a row_setup_select_item row, looked up once when the holder is
 * created.
 */
package com.zalvavio.musicxand.fragment.setup

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.R

class PopupListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val textView: TextView = itemView.findViewById(R.id.itemtext)
}
