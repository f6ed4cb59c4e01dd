/*
 * Holds the views of one setup row and greys them out or enables them from a bit-flag type and the
 * current play state. The adapter sets type, then calls updateEnableState, which asks isClickable
 * for the answer.
 */
package com.zalvavio.musicxand.adapter

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxand.R

class ViewHolderSetupItem(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val contentLayout: LinearLayout = itemView.findViewById(R.id.setupItemContentLayout)
    val textTitle: TextView = itemView.findViewById(R.id.textTitle)
    val textContent: TextView = itemView.findViewById(R.id.textContent)
    /**
     * Bit flags read by isClickable; the default 0 sets no flag, so the row is clickable in every
     * play state.
     */
    var type = 0

    /**
     * For example, type 0x180 always gives false, and type 0x80 gives true only when playState is
     * exactly "Stop", so "stop" or "Play" gives false.
     */
    fun isClickable(playState: String): Boolean {
        // flag 0x100 is never clickable, flag 0x80 only while playback is stopped
        return when {
            type and 0x100 != 0 -> false
            type and 0x80 != 0 && playState != "Stop" -> false
            else -> true
        }
    }

    /**
     * The play state is not stored, so this has to be called again whenever the state changes or
     * the row keeps its old look.
     */
    fun updateEnableState(playState: String) {
        val clickable = isClickable(playState)

        contentLayout.isEnabled = clickable
        textTitle.isEnabled = clickable
        textContent.isEnabled = clickable

        if (clickable) {
            textTitle.setTextColor(Color.parseColor("#000000"))
            textContent.setTextColor(Color.parseColor("#000000"))
        } else {
            textTitle.setTextColor(Color.parseColor("#B9B9B9"))
            textContent.setTextColor(Color.parseColor("#B9B9B9"))
        }

    }
}
