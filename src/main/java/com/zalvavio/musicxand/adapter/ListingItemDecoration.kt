/*
 * Draws a horizontal divider under each row of a grid that has only one span, indented to start
 * where the row's text block begins. The decoration gets its orientation from the grid layout
 * manager and its drawable from a resource id. onDraw moves that single drawable under each
 * attached child in turn and draws it onto the RecyclerView canvas.
 */
package com.zalvavio.musicxand.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.widget.LinearLayout

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Util

class ListingItemDecoration(private val context: Context, private val gridLayoutManager: GridLayoutManager, dividerId: Int) : DividerItemDecoration(context, gridLayoutManager.orientation) {
    /**
     * The !! throws at construction if the resource id yields no drawable.
     */
    private val mDrawable: Drawable = context.getDrawable(dividerId)!!

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // With 5 attached children this is 4 and the loop draws for indices 0 to 3, so the last
        // child gets no divider; with one child nothing is drawn.
        val childCount = parent.childCount - 1
        if (childCount > 0) {
            var i = 0
            while (true) {
                parent.getChildAt(i)?.let {
                    // Checks the layout's span count, not each item's, so a grid with more than
                    // one span gets no dividers at all.
                    if (gridLayoutManager.spanCount <= 1) { // only display decoration on single span items
                        val childLocation = IntArray(2)
                        it.getLocationInWindow(childLocation)
                        val rv = it.findViewById<LinearLayout>(R.id.row_textviews)

                        val rowLocation = IntArray(2)
                        rv.getLocationInWindow(rowLocation)

                        // Horizontal offset of the text block inside the row, found from window
                        // positions so that padding and the icon are skipped.
                        val left = rowLocation[0] - childLocation[0]

                        val lp = it.layoutParams as RecyclerView.LayoutParams
                        val top = it.bottom + lp.bottomMargin
                        val bottom = top + mDrawable.intrinsicHeight
                        // The divider sits just below the row's bottom margin, is as tall as the
                        // drawable, and stops 5dp short of the right margin.
                        val right = parent.width - lp.rightMargin - Util.dpToPx(context, 5f)

                        mDrawable.setBounds(left, top, right, bottom)
                        mDrawable.draw(c)
                    }
                }

                if (i >= childCount - 1) {
                    break
                }

                i++
            }
        }
    }
}
