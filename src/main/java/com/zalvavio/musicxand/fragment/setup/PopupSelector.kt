/*
 * Shows a popup list of choices in which one entry is marked as current and some positions can be
 * disabled. The constructor builds the RecyclerView, a PopupSelectorAdapter fed with the given
 * lists, and a divider decoration. Clicks travel from the adapter to onItemClickedHandler, which
 * drops disabled rows and forwards the rest to the listener set through setOnSelectListener. The
 * popup does not dismiss itself on a selection.
 */
package com.zalvavio.musicxand.fragment.setup

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.R

class PopupSelector(
    context: Context,
    defaultValue: String,
    valueList: ArrayList<String>,
    disableList: ArrayList<Int>,
    keyList: ArrayList<String>
) :
    PopupWindow(context) {
    private val recyclerView: RecyclerView
    private val adapter: PopupSelectorAdapter
    /**
     * Stays null until setOnSelectListener is called; clicks before then are ignored.
     */
    private var onSelectListener: OnSelectListener? = null

    interface OnSelectListener {
        fun onSelect(value: String, key: String, position: Int)
    }

    /**
     * Declared above init because Kotlin runs initializers in text order, so this handler already
     * exists when init passes it to the adapter.
     */
    private val onItemClickedHandler = object : PopupSelectorAdapter.OnItemClickedHandler {
        override fun onClick(value: String, disabled: Boolean, key: String, position: Int) {
            // Disabled rows can arrive here as clicks but produce no selection.
            if (!disabled)
                onSelectListener?.onSelect(value, key, position)
        }
    }

    fun setOnSelectListener(onSelectListener: OnSelectListener) {
        this.onSelectListener = onSelectListener
    }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.setup_popup_select, null)
        setContentView(view)
        recyclerView = view.findViewById<View>(R.id.setup_select_recyclerview) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // The lists are handed over as given; disableList holds row positions, not values.
        adapter = PopupSelectorAdapter(defaultValue, valueList, disableList, keyList, onItemClickedHandler)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(
            MyItemDecoration(
                context.applicationContext,
                LinearLayoutManager(context).orientation,
                R.drawable.divider_1dp_lightgray
            )
        )
    }

    private inner class MyItemDecoration(context: Context, orientation: Int, dividerId: Int) :
        DividerItemDecoration(context, orientation) {
        /**
         * Loaded once when the decoration is built. It replaces the base class's own drawing in
         * onDraw, while item offsets still come from DividerItemDecoration.
         */
        private var mDrawable: Drawable = context.getDrawable(dividerId)!!
        // Draws a divider below every child except the last one
        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.childCount
            val lastIndex = childCount - 1
            // With zero or one child there is nothing to separate.
            if (lastIndex <= 0) return
            var i = 0
            val len = lastIndex
            while (true) {
                val view = parent.getChildAt(i)
                if (view != null)
                {
                    val childLayoutParams: RecyclerView.LayoutParams = view.layoutParams as RecyclerView.LayoutParams
                    // Each divider starts under the child's bottom margin, is as tall as the
                    // drawable's intrinsic height, and spans the child's left to right edges.
                    val top = view.bottom + childLayoutParams.bottomMargin
                    val bottom = top + mDrawable.intrinsicHeight
                    val left = view.left
                    val right = view.right
                    mDrawable.setBounds(left, top, right, bottom)
                    mDrawable.draw(canvas)
                }
                // The loop stops at len, which is childCount - 1, so with four children dividers
                // are drawn under indices 0 to 2 only.
                i++
                if (i < len) {
                    continue
                } else {
                    break
                }
            }
        }
    }
}
