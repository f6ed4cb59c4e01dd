/*
 * Binds a fixed list of strings to text rows for PopupList, showing each value through
 * Util.getTranslatedText.
 */
package com.zalvavio.musicxand.fragment.setup

import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Util

class PopupListAdapter(private val valueList: ArrayList<String>, private val rightAligned: Boolean) :
    RecyclerView.Adapter<PopupListViewHolder>() {

    override fun getItemCount(): Int {
        return valueList.size
    }

    override fun onBindViewHolder(holder: PopupListViewHolder, position: Int) {
        // Only the left-aligned case sets gravity; when rightAligned is true, the row keeps the
        // gravity from its layout. The flag is fixed per adapter, so recycled rows never need it
        // reset.
        if (!rightAligned)
            holder.textView.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
        holder.textView.text = Util.getTranslatedText(holder.textView.context, valueList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PopupListViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_setup_select_item, parent, false)
        return PopupListViewHolder(view)
    }
}
