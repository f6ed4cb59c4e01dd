/*
 * Builds and places a context popup holding a NavigationView menu for a list row, and counts or
 * toggles menu items. A caller first gets a popup from buildItemContextPopupNavView, which returns
 * null when no item is visible, then passes it to showItemContextPopupWindow. That method shows
 * the popup at an estimated spot beside the row, then moves and resizes it once its real height is
 * known.
 */
package com.zalvavio.musicxand.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.PopupWindow

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.NavigationViewItemDecoration
import com.zalvavio.musicxand.common.Util

import kotlin.math.min

open class BaseView : FrameLayout {

    /**
     * Each shorter constructor fills in null or zero and chains down to the four-argument super
     * constructor.
     */
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    fun countVisibleMenuItem(menu: Menu): Int {
        var cnt = 0
        with (menu) {
            repeat (size()) { idx ->
                if (getItem(idx).isVisible) cnt++
            }
        }
        return cnt
    }

    /**
     * menuSetup runs after the menu is inflated and before the visibility check, so hiding every
     * item there makes this return null.
     */
    fun buildItemContextPopupNavView(menuResourceId: Int, menuSetup: (Menu, NavigationViewItemDecoration) -> Unit, itemSelectedListener: (MenuItem) -> Boolean): PopupWindow? {
        val viewContext = LayoutInflater.from(context).inflate(R.layout.popup_navigation, null)
        val popup = PopupWindow(viewContext)
        popup.setBackgroundDrawable(null)
        popup.isOutsideTouchable = true
        popup.isFocusable = true
        val pNavView = viewContext.findViewById<NavigationView>(R.id.popupNavigationView)
        val decoration = NavigationViewItemDecoration(context, LinearLayoutManager(context).orientation, context.resources.getColor(R.color.bgcolor_gray, null), false, context.resources.getColor(R.color.more_red, null))
        with (pNavView) {
            menu.clear()
            itemTextColor = context.getColorStateList(R.color.nav_view_item_textcolor)
            itemIconTintList = null
            (getChildAt(0) as RecyclerView).addItemDecoration(decoration)
            inflateMenu(menuResourceId)
            val menu = menu
            menuSetup(menu, decoration)
            // The listener always reports the item as handled, but the popup closes only when
            // itemSelectedListener returns true.
            setNavigationItemSelectedListener { menuItem ->
                if (itemSelectedListener(menuItem))
                    popup.dismiss()
                true
            }
        }
        popup.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        with (pNavView.menu) {
            if (countVisibleMenuItem(this) == 0)
                return null
        }
        return popup
    }

    fun showItemContextPopupWindow(listView: RecyclerView, pos: Int, popup: PopupWindow) {
        val activity = Util.getMainActivity(context)!!
        // Returns without showing anything when the row at pos has no view holder, for example
        // when it is scrolled off screen.
        val viewHolder = listView.findViewHolderForAdapterPosition(pos) ?: return
        val rowView = viewHolder.itemView
        val itemLoc = IntArray(2)
        rowView.getLocationOnScreen(itemLoc)
        val itemTop = itemLoc[1]
        val w = Util.getDisplayWidth(activity)
        val h = Util.getDisplayHeight(activity)
        val maxH = h - Util.dpToPx(activity, 80F)
        val paddingY = Util.dpToPx(activity, 20F)
        val maxBot = h - Util.dpToPx(activity, 40F)
        val popupWidth = Util.dpToPx(activity, 240F)
        // The content height is unknown until layout, so this one-shot listener removes itself and
        // then fits the popup.
        popup.contentView.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    popup.contentView.viewTreeObserver.removeOnPreDrawListener(this)
                    val popupHeight = min(maxH, popup.contentView.height)
                    var top = itemTop - paddingY
                    val bot = top + popupHeight
                    // With maxBot 1900, itemTop 1800, paddingY 50 and popupHeight 300, top is 1750
                    // and bot is 2050, so top moves up by 150 to 1600.
                    if (bot > maxBot)
                        top -= (bot - maxBot)
                    val x = w - Util.dpToPx(activity, 48F) - (popupWidth)
                    popup.update(x, top, popupWidth, popupHeight, true)
                    // Returning false cancels the current draw pass, so the next draw uses the
                    // updated size and position.
                    return false
                }
            }
        )
        popup.showAtLocation(rowView, 0, w - popupWidth - Util.dpToPx(activity, 64F), itemTop - paddingY)
    }

    // Show/Hide menu items
    fun setMenuVisible(menus: ArrayList<Int>, menu: Menu, visible: Boolean = true) {

        for (id in menus) {
            menu.findItem(id).isVisible = visible
        }

    }

}
