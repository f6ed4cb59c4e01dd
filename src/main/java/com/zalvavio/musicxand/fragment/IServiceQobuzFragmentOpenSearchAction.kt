/*
 * Submit action for the search overlay: it checks the form, closes the overlay and opens a submenu
 * one level deeper for the keyword.
 */
package com.zalvavio.musicxand.fragment

import android.view.View
import android.widget.FrameLayout
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.fragment.view.OverlayFormView

class IServiceQobuzFragmentOpenSearchAction(private val view: OverlayFormView, private val fragment: IServiceQobuzFragment) : () -> Unit {
    override fun invoke() {
        val category = view.getIntValue("Category")!!
        val keyword = view.getStringValue("Keyword")!!
        // Only categories 0 to 3 pass; each maps to type 16 + 2^category, for example category 2
        // gives 16 + 4 = 20.
        if (keyword.isNotBlank() && category >= 0 && category < 4) {
            fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
            fragment.openSubMenu(fragment.menuDepth + 1, 16 + (1 shl category), keyword, null)
        }
    }
}
