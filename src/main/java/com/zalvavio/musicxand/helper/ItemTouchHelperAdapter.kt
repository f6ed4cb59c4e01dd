package com.zalvavio.musicxand.helper

/**
 * Callbacks an adapter implements so drag moves and swipe dismissals reach its data.
 */
interface ItemTouchHelperAdapter {

    // Called when an item has been dragged far enough to trigger a move.
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean

    // Called when an item has been dismissed by a swipe.
    fun onItemDismiss(position: Int)

}
