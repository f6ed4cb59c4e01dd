/*
 * Lets a RecyclerView reorder rows by long-press drag and passes each move to the adapter, while
 * swiping stays off. Moves reach onItemMove as adapter positions, and its Boolean tells
 * ItemTouchHelper whether the move was accepted. Row holders that implement
 * ItemTouchHelperViewHolder are told when a drag starts, through onSelectedChanged, and when it
 * ends, through clearView.
 */
package com.zalvavio.musicxand.helper

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class SimpleItemTouchHelperCallback(private val mAdapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    // Rows are removed through the device (Play/Del), never by a swipe on the phone alone.
    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

    /**
     * Grids allow dragging in all four directions, because neighbours sit beside a row as well as
     * above and below it; lists allow only up and down. The second argument, 0, grants no swipe
     * directions.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (recyclerView.layoutManager is GridLayoutManager) {
            val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            return makeMovementFlags(dragFlags, 0)
        }
        return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
    }

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return mAdapter.onItemMove(source.adapterPosition, target.adapterPosition)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        mAdapter.onItemDismiss(viewHolder.adapterPosition)
    }

    /**
     * Only non-idle states, here a drag starting, notify the holder. The idle call does not notify
     * it; the end of a drag reaches the holder through clearView instead.
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder is ItemTouchHelperViewHolder) {
                viewHolder.onItemSelected()
            }
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    /**
     * The base class first restores the view's elevation and translation, and only then is the
     * holder told that the interaction is over.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        if (viewHolder is ItemTouchHelperViewHolder) {
            viewHolder.onItemClear()
        }
    }
}
