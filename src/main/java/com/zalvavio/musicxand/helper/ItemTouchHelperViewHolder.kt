package com.zalvavio.musicxand.helper

/**
 * Lets a row change its look while it is being dragged or swiped.
 */
interface ItemTouchHelperViewHolder {

    // Called when an item starts being moved or swiped.
    fun onItemSelected()

    // Called when the move or swipe has completed and the active item state should be cleared.
    fun onItemClear()

}
