package com.zalvavio.musicxand.helper

import androidx.recyclerview.widget.RecyclerView

/**
 * Lets a row ask the owner of the touch helper to start a drag.
 */
interface OnStartDragListener {

    // Called when a view is requesting a start of a drag.
    // viewHolder  The holder of the view to drag.
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)

}
