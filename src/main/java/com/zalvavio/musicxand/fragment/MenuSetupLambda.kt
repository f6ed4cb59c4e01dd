/*
 * Menu setup callback used as a function value that asks the navigation item decoration to accent
 * one menu item, R.id.titles.
 */
package com.zalvavio.musicxand.fragment

import android.view.Menu
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.NavigationViewItemDecoration

internal object MenuSetupLambda : (Menu, NavigationViewItemDecoration) -> Unit {
    override fun invoke(menu: Menu, itemDecoration: NavigationViewItemDecoration) {
        itemDecoration.setAccentAtMenuId(intArrayOf(R.id.titles), menu)
    }
}
