/*
 * Function object that forwards the top context menu and its item decoration to the play queue
 * view for setup.
 */
package com.zalvavio.musicxand.view

import android.view.Menu

import com.zalvavio.musicxand.common.NavigationViewItemDecoration

internal class MenuSetupHandler(val playQueueView: PlayQueueView) : (Menu, NavigationViewItemDecoration) -> Unit {
    override fun invoke(menu: Menu, itemDecoration: NavigationViewItemDecoration) {
        playQueueView.setupTopContextMenu(menu, itemDecoration)
    }
}
