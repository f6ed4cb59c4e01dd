/*
 * Callbacks an adapter reports to its host for taps, more taps, long presses and moves. Drag start
 * and stop are optional no-op hooks.
 */
package com.zalvavio.musicxand.adapter

import android.view.View

interface ListingAdapterInterface {
    fun onClick(pos: Int, it: View)
    fun onClickMore(pos: Int, it: View)
    fun onLongClick(pos: Int)
    fun onItemMoved(fromPosition: Int, toPosition: Int)

    fun onStartDragging(pos: Int) {}
    fun onStopDragging(pos: Int) {}
}
