/*
 * Popup menu click handler that forwards the item id to SubFragment and always reports the click
 * as handled.
 */
package com.zalvavio.musicxand.fragment

import android.view.MenuItem

internal class PopupItemClickListener(private val fragment: SubFragment
) : (MenuItem) -> Boolean {
    override fun invoke(item: MenuItem): Boolean {
        fragment.onTopListingMenuClicked(item.itemId)
        return true
    }
}
