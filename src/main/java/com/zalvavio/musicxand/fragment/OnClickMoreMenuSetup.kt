/*
 * Fills a row's overflow menu by choosing one of three callbacks setups according to the
 * fragment's mode flags.
 */
package com.zalvavio.musicxand.fragment

import android.view.Menu
import com.zalvavio.musicxand.common.NavigationViewItemDecoration

class OnClickMoreMenuSetup(
    private val fragment : MusicDBFragment,
    private val callbacks:MusicDBItemMenuCallbacks
) : (Menu, NavigationViewItemDecoration)-> Unit {
    override fun invoke(menu: Menu, itemDecoration : NavigationViewItemDecoration){
        // Selector mode wins when both flags are set, and the normal context menu is used only
        // when neither flag is set.
        if (fragment.selectorMode) {
            callbacks.setupSelectorModeMenu(menu,itemDecoration)
        } else if (fragment.playlistAddSongMode) {
            callbacks.setupPlaylistAddSongModeMenu(menu,itemDecoration)
        } else {
            callbacks.setupItemContextMenu(menu, itemDecoration)
        }
    }
}
