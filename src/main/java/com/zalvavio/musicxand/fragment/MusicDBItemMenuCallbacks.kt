/*
 * Contract for filling a menu in three situations: selector mode, adding songs to a playlist, and
 * one item's context menu. All three receive the same decoration helper.
 */
package com.zalvavio.musicxand.fragment

import android.view.Menu
import com.zalvavio.musicxand.common.NavigationViewItemDecoration

interface MusicDBItemMenuCallbacks {
    fun setupSelectorModeMenu(menu: Menu, itemDecorator: NavigationViewItemDecoration)
    fun setupPlaylistAddSongModeMenu(menu: Menu, itemDecorator: NavigationViewItemDecoration)
    fun setupItemContextMenu(menu: Menu, itemDecorator: NavigationViewItemDecoration)
}
