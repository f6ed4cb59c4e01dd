/*
 * Stateless singleton that prepares the top listing menu by having the item decoration accent only
 * the item with id R.id.titles.
 */
package com.zalvavio.musicxand.fragment

import android.view.Menu
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.NavigationViewItemDecoration

object TopListingMenuSetup : (Menu, NavigationViewItemDecoration)-> Unit {
    override fun invoke(menu: Menu, itemDecoration : NavigationViewItemDecoration){
        itemDecoration.setAccentAtMenuId(intArrayOf(
            R.id.titles),
            menu
        )
    }
}
