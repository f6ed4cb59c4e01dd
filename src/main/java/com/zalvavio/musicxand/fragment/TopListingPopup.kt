/*
 * Forwards the item id of a top listing menu click to the fragment and always reports the click as
 * handled.
 */
package com.zalvavio.musicxand.fragment

import android.view.MenuItem

class TopListingPopup(
    private val fragment : MusicDBFragment
) : (MenuItem)-> Boolean {
    override fun invoke(item: MenuItem): Boolean {
        fragment.onTopListingMenuClicked(item.itemId)
        return true
    }
}
