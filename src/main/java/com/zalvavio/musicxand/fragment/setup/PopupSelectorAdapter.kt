/*
 * Binds selector choices to rows, coloring each by its state. Every click is reported to the
 * owner's handler with its value, key, position and disabled flag.
 */
package com.zalvavio.musicxand.fragment.setup

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Util

class PopupSelectorAdapter(
    private val value: String,
    private val valueList: ArrayList<String>,
    private val disableList: ArrayList<Int>,
    private val keyList: ArrayList<String>,
    private val onClickHandler: OnItemClickedHandler
) : RecyclerView.Adapter<PopupSelectorViewHolder>() {
    override fun getItemCount(): Int {
        return valueList.size
    }

    override fun onBindViewHolder(holder: PopupSelectorViewHolder, position: Int) {
        holder.textView.text = Util.getTranslatedText(holder.textView.context, valueList[position]);
        //disable ?
        if (disableList.contains(position)) {
            holder.textView.isEnabled = false
            holder.textView.setTextColor(holder.textView.context.getColor(R.color.bgcolor_gray))
        } else {
            holder.textView.isEnabled = true
        }
        //current ?
        if (value == valueList[position])
            holder.textView.setTextColor(holder.textView.context.getColor(android.R.color.holo_red_light))
        else if (!disableList.contains(position))
            holder.textView.setTextColor(holder.textView.context.getColor(android.R.color.black))
        //event
        holder.textView.setOnClickListener(View.OnClickListener {
            // keyList may be shorter than valueList. With a keyList of size 2 and position 2, the
            // key passed is empty.
            val key = if (keyList.size >= position + 1) keyList[position] else ""
            val value = valueList[position]
            // The disabled flag is passed along rather than filtered here; PopupSelector decides
            // what to do with it.
            onClickHandler.onClick(value, disableList.contains(position), key, position)
        })

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PopupSelectorViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_setup_select_item, parent, false)
        return PopupSelectorViewHolder(view)
    }

    interface OnItemClickedHandler {
        fun onClick(value: String, disabled: Boolean, key: String, position: Int)
    }
}
