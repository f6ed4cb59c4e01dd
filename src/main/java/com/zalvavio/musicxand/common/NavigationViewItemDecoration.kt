/*
 * Draws horizontal dividers between RecyclerView rows, each a thin rectangle along a row's bottom
 * edge, inset by fixed left and right margins. Rows whose preceding index is listed in
 * accentItemIndices get a thicker divider in the accent color when one was given.
 * setAccentAtMenuId turns a set of menu item ids into those indices by walking the visible menu
 * items. onDraw reads the indices on every pass, so a change shows at the next redraw. Sizes are
 * given in dp and converted to pixels once, at construction.
 */
package com.zalvavio.musicxand.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.view.Menu
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

class NavigationViewItemDecoration(
    private val context: Context,
    orientation: Int,
    defaultColor: Int,
    private val drawLastDivider: Boolean,
    accentColor: Int? = null,
    private val accentItemIndices: ArrayList<Int> = ArrayList(),
    private val forceAccentLastItem: Boolean = false
): DividerItemDecoration(context, orientation) {
    companion object {
        const val dividerHeight = 1.5f
        const val accentDividerHeight = 2f
        const val deviderLeftMargin = 10f
        const val deviderRightMargin =10f

        /**
         * The shape gets its area only from the setBounds calls made in onDraw.
         */
        fun generateRectangleDrawable(color: Int): ShapeDrawable {
            val mDrawable = ShapeDrawable(RectShape())
            mDrawable.paint.color = color
            return mDrawable
        }
    }

    private val mDrawable: Drawable = generateRectangleDrawable(defaultColor)
    /**
     * Null when no accent color is given, which turns off every accent divider, including the one
     * from forceAccentLastItem.
     */
    private val mAccentDrawable: Drawable? = accentColor?.let { generateRectangleDrawable(it) }
    private val deviderHeightPx = Util.dpToPx(context, dividerHeight)
    private val accentDividerHeightPx = Util.dpToPx(context, accentDividerHeight)
    private val deviderLeftMarginPx = Util.dpToPx(context, deviderLeftMargin)
    private val deviderRightMarginPx = Util.dpToPx(context, deviderRightMargin)

    /**
     * For each visible item whose id is in menuIds, except the first visible one, records the
     * visible index of the visible item before it. Example: visible items at 0, 1, 2 with menuIds
     * holding the id of the item at 2 gives [1]. Hidden items are skipped in the count.
     */
    fun setAccentAtMenuId(menuIds: IntArray, menu: Menu) {
        val indices = ArrayList<Int>()
        val count = menu.size()
        if (count > 0) {
            // visibleIdx counts visible items; lastIdx is the index of the previous visible item
            var visibleIdx = -1
            var lastIdx = -1
            var accent = false
            var i = 0
            do {
                val m = menu.getItem(i)
                if (m.isVisible) visibleIdx++
                if (m.isVisible && menuIds.contains(m.itemId) && visibleIdx > 0) accent = true
                if (accent && lastIdx >= 0) {
                    // The contains check keeps an index from being added twice.
                    if (!indices.contains(lastIdx)) indices.add(lastIdx)
                    accent = false
                }
                if (m.isVisible) lastIdx = visibleIdx
                i++
            } while (i < count)
        }

        setAccentItemIndices(indices)
    }
    
    /**
     * Clears and refills the same list object passed to the constructor, so a caller that supplied
     * its own list sees it change.
     */
    fun setAccentItemIndices(indices: ArrayList<Int>) {
        accentItemIndices.clear()
        accentItemIndices.addAll(indices)
    }

    /**
     * Does not call super, so only these dividers are drawn. Position 0 gets none, and the last
     * adapter item gets one only when drawLastDivider is set.
     */
    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        var lastIdx = parent.childCount
        if(lastIdx > 0)
        {
            var i = -1
            do {
                val child: View = parent.getChildAt(++i)
                val index: Int = parent.getChildAdapterPosition(child)
                // parent.adapter!! throws if no adapter is attached.
                val needDraw = index != parent.adapter!!.itemCount - 1
                var accent = false
                if (child != null && index != 0 && (needDraw || (drawLastDivider && !needDraw))) {
                    // The child's position minus one is the key into accentItemIndices, matching
                    // the previous-item indices stored by setAccentAtMenuId.
                    val index = index - 1
                    val params = child.layoutParams as RecyclerView.LayoutParams
                    val leftPos = parent.left + deviderLeftMarginPx
                    val rightPos = parent.width - deviderRightMarginPx
                    if (mAccentDrawable != null &&
                        (forceAccentLastItem && !needDraw || accentItemIndices.contains(index))) {
                        val bottom1 = child.bottom + params.bottomMargin
                        // Both divider kinds end at the child's bottom plus its bottom margin and
                        // extend upward by their own height.
                        val top1 = bottom1 - accentDividerHeightPx
                        mAccentDrawable.setBounds(leftPos, top1, rightPos, bottom1)
                        mAccentDrawable.draw(canvas)
                        accent = true
                    }
                    if (!accent) {
                        val bottom2 = child.bottom + params.bottomMargin
                        val top2 = bottom2 - deviderHeightPx
                        mDrawable.setBounds(leftPos, top2, rightPos, bottom2)
                        mDrawable.draw(canvas)
                    }
                }
            } while (i < lastIdx-1)
        }
    }
}
