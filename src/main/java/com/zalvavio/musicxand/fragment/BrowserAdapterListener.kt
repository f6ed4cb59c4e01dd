/*
 * Maps user actions on rows of the browser list to work on the owning BrowserFragment, reading
 * each row's Dictionary entry and its item-type bit flags from fragment.arrayList. Taps and long
 * presses either drive the adapter's checked-item state, invoke the fragment's selectorCallback,
 * open a child BrowserFragment or request playback. The "more" button builds a popup menu:
 * setupPopupMenu picks which menu ids are visible from the item type, fragment.myType and the
 * selector flags. A click listener then dispatches the chosen id to the fragment, persisting the
 * two toggle options to shared preferences.
 */
package com.zalvavio.musicxand.fragment

import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.adapter.ListingAdapterInterface
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.NavigationViewItemDecoration
import com.zalvavio.musicxand.common.Util

/**
 * Holds no state of its own; every decision reads the fragment's fields at call time, so the same
 * instance stays valid as the list or modes change.
 */
internal class BrowserAdapterListener(private val fragment: BrowserFragment) : ListingAdapterInterface {
    override fun onLongClick(pos: Int) {
        // Long presses do nothing while picking in selector mode, or for items whose type has bit
        // 256.
        if (fragment.selectorMode) return
        if (Util.itemTypeHasAllBits(fragment.arrayList[pos], 256)) return

        // For items with bit 16, a long press with checked rows present clears them all; otherwise
        // it checks this row, which starts the multi-select handled in onClick.
        if (Util.itemTypeHasAllBits(fragment.arrayList[pos], 16)) {
            if (fragment.mAdapter.hasCheckedItems()) {
                fragment.mAdapter.clearCheckedItems()
            } else {
                fragment.mAdapter.toggleChecked(pos)
            }
        }
    }

    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        TODO("not implemented")
    }

    /**
     * Builds a list of menu ids to show and passes it to setMenuVisible at the end, with true as
     * the last argument; ids are only added, never removed, so a branch that adds nothing hides
     * that item.
     */
    fun setupPopupMenu(pos: Int, menu: Menu) {
        WLog.d()
        val listShown: MutableList<Int> = ArrayList()

        val itemType = (fragment.arrayList[pos] as Dictionary).getItemType()

        // In selector mode only the select item can be shown, and only when the item suits the
        // active filter: dirOnly, imageOnly or Ext, checked in that order.
        if (fragment.selectorMode) {
            if (fragment.dirOnly) {
                listShown.add(R.id.menu_itemctx_select)
            } else if (fragment.imageOnly) {
                if (Util.hasAnyBits(itemType, 4259840)) {
                    listShown.add(R.id.menu_itemctx_select)
                }
            } else if (fragment.Ext != null && Util.hasAllBits(itemType, 8388608)) {
                listShown.add(R.id.menu_itemctx_select)
            }

            // Relabels the select entry with the action's resource id, so the same menu item reads
            // as whatever the picking screen is for.
            var action = fragment.selectorAction
            if (action != null) {
                menu.findItem(R.id.menu_itemctx_select).setTitle(action.resId)
            }
        } else {
            // Bit 64 blocks every editing option below (import, convert, rename, delete, move,
            // mount), but not play, info, overwrite or copy.
            val allowImport = !Util.hasAllBits(itemType, 64)
            val isFolder = Util.hasAllBits(itemType, 32768)

            // Play items appear only for bit 2 types; playSubFolder is hidden further when the
            // fragment's own type carries bit 8192.
            if (Util.hasAllBits(itemType, 2)) {
                if (!Util.hasAllBits(fragment.myType, 8192)) listShown.add(R.id.playSubFolder)

                listShown.addAll(listOf(R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast))

                if (allowImport) {
                    if (BrowserFragment.isSongFile(itemType)) {
                        listShown.add(R.id.menu_itemctx_search_coverart)
                    }

                    if (BrowserFragment.isSongOrDir(itemType)) {
                        listShown.add(R.id.menu_itemctx_convert)

                        // Compared with != true, so a null flag counts as off and the replay-gain
                        // items are shown.
                        if (Global.devSigma != true) {
                            listShown.add(R.id.menu_itemctx_replaygain)
                            listShown.add(R.id.menu_itemctx_clear_replaygain)
                        }

                        // Null or false both select the plain import item; only an explicit true
                        // enables scanning and removal.
                        if (Global.devScanDB == true) {
                            if (isFolder && !Util.hasAnyBits(itemType, 417792)) {
                                listShown.add(R.id.menu_itemctx_scan_db)

                                // Removal is offered for bit 16777216 items unless the fragment
                                // type has bit 16384 and the entry's Path is exactly "My Music".
                                if (Util.hasAllBits(itemType, 16777216) && (!Util.hasAllBits(fragment.myType, 16384) || (fragment.arrayList[pos] as Dictionary).getString("Path") != "My Music")) {
                                    listShown.add(R.id.menu_itemctx_remove_from_db)
                                }
                            }
                        } else {
                            listShown.add(R.id.menu_itemctx_import_to_db)
                        }
                    }
                }
            }

            if (Util.hasAllBits(itemType, 32)) {
                // && binds tighter than ||, so this reads (folder without 16384) or (65536 without
                // 131072); for example a folder that has 16384 but also 65536 without 131072 still
                // gets the folder info item.
                if (isFolder && !Util.hasAllBits(itemType, 16384) || (Util.hasAllBits(itemType, 65536) && !Util.hasAllBits(itemType, 131072))) {
                    if (isFolder) {
                        listShown.add(R.id.browser_filemgr_folder_info)
                    } else {
                        listShown.add(R.id.browser_filemgr_song_info)
                    }
                }

                if (Util.hasAllBits(itemType, 1 shl 21)) listShown.add(R.id.browser_filemgr_unmount_iso)

                if (allowImport) {
                    if (Util.hasAllBits(itemType, 1048576)) {
                        listShown.add(R.id.browser_filemgr_mount_iso)
                    }

                    listShown.add(R.id.browser_filemgr_rename)
                    listShown.add(R.id.browser_filemgr_delete)
                    listShown.add(R.id.browser_filemgr_move)
                }
                // Overwrite and copy are outside the allowImport check, so they show for every bit
                // 32 item.
                listShown.add(R.id.browser_filemgr_overwrite)
                listShown.add(R.id.browser_filemgr_copy)
            }
        }

        // An exact match on 4480, not a bit test; any other myType value hides the share items.
        if (fragment.myType == 4480) {
            listShown.add(R.id.menu_itemctx_edit_share)
            listShown.add(R.id.menu_itemctx_remove_share)
        }
        // Titles are set on the inflated items before visibility is applied, so the menu opens
        // showing the current toggle state.
        if (fragment.optionOverwrite) menu.findItem(R.id.browser_filemgr_overwrite).setTitle(R.string.Overwrite_On)
        if (fragment.optionPlaySubFolder) menu.findItem(R.id.playSubFolder).setTitle(R.string.Play_Sub_Folder_On)

        fragment.setMenuVisible(listShown, menu, true)
    }

    override fun onClickMore(pos: Int, it: View) {
        WLog.d()

        // Runs setupPopupMenu and then accents four ids; accenting a hidden id is left to the
        // decoration.
        val menuSetup: (Menu, NavigationViewItemDecoration) -> Unit = { menu, decoration ->
            setupPopupMenu(pos, menu)
            decoration.setAccentAtMenuId(intArrayOf(
                R.id.playSubFolder, R.id.menu_itemctx_search_coverart,
                R.id.browser_filemgr_folder_info, R.id.menu_itemctx_edit_share), menu)
        }
        val listener: (MenuItem) -> Boolean = listener@{ menuItem ->
            WLog.e("setOnMenuItemClickListener")
            var playList = false

            when (menuItem.itemId) {
                // The callback gets the fragment's current path plus the raw entry; outside
                // selector mode this choice does nothing.
                R.id.menu_itemctx_select -> if (fragment.selectorMode) fragment.selectorCallback?.invoke(fragment.myPath, fragment.arrayList[pos])
                // Each toggle flips the fragment field, stores it under its preferences key and
                // retitles the item in place, then returns false, unlike the other branches, which
                // end with true.
                R.id.playSubFolder -> {
                    if (fragment.optionPlaySubFolder) {
                        fragment.optionPlaySubFolder = false
                        Util.saveSharedPreferences_boolean(fragment.mainActivity, "browser_playsubfolder", false)
                        menuItem.setTitle(R.string.Play_Sub_Folder_Off)
                    } else {
                        fragment.optionPlaySubFolder = true
                        Util.saveSharedPreferences_boolean(fragment.mainActivity, "browser_playsubfolder", true)
                        menuItem.setTitle(R.string.Play_Sub_Folder_On)
                    }

                    return@listener false
                }
                R.id.browser_filemgr_overwrite -> {
                    if (fragment.optionOverwrite) {
                        fragment.optionOverwrite = false
                        Util.saveSharedPreferences_boolean(fragment.mainActivity, "browser_overwrite", false)
                        menuItem.setTitle(R.string.Overwrite_Off)
                    } else {
                        fragment.optionOverwrite = true
                        Util.saveSharedPreferences_boolean(fragment.mainActivity, "browser_overwrite", true)
                        menuItem.setTitle(R.string.Overwrite_On)
                    }

                    return@listener false
                }
                // Each file and DB action passes either the row position or the entry's Path
                // string, wrapped in a list where the fragment method takes several paths.
                R.id.browser_filemgr_copy -> fragment.doCopy(pos)
                R.id.browser_filemgr_move -> fragment.doMove(pos)
                R.id.browser_filemgr_rename -> fragment.doRename(pos)
                R.id.browser_filemgr_delete -> fragment.doDelete(pos)
                R.id.browser_filemgr_unmount_iso -> fragment.doUnmountIso((fragment.arrayList[pos] as Dictionary).getString("Path"))
                R.id.browser_filemgr_mount_iso -> fragment.doMountIso((fragment.arrayList[pos] as Dictionary).getString("Path"))
                R.id.browser_filemgr_folder_info -> fragment.requestDirInfo(pos)
                R.id.browser_filemgr_song_info -> fragment.requestSongInfo(pos)
                R.id.menu_itemctx_edit_share -> fragment.requestShareInfo(pos)
                R.id.menu_itemctx_remove_share -> fragment.showDeleteConfirmDialog(pos)
                R.id.menu_itemctx_replaygain -> fragment.doReplayGain(listOf((fragment.arrayList[pos] as Dictionary).getString("Path")))
                R.id.menu_itemctx_clear_replaygain -> fragment.doClearReplayGain(listOf((fragment.arrayList[pos] as Dictionary).getString("Path")))
                R.id.menu_itemctx_scan_db -> fragment.doScanMusicDB((fragment.arrayList[pos] as Dictionary).getString("Path"), (fragment.arrayList[pos] as Dictionary).getItemType())
                R.id.menu_itemctx_remove_from_db -> fragment.doRemoveFromDB((fragment.arrayList[pos] as Dictionary).getString("Path"))
                R.id.menu_itemctx_convert -> fragment.doConvert(listOf((fragment.arrayList[pos] as Dictionary).getString("Path")))
                R.id.menu_itemctx_import_to_db -> fragment.doImport(listOf((fragment.arrayList[pos] as Dictionary).getString("Path")))
                R.id.menu_itemctx_search_coverart -> fragment.doSearchCoverArt(arrayListOf((fragment.arrayList[pos] as Dictionary)))
                // Only marks the request here; the mode is resolved after the when.
                R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast -> playList = true
                else -> {
                    // Any id without a case shows a long toast and returns true.
                    Util.toast(fragment.mainActivity.applicationContext, "Coming soon...", Toast.LENGTH_LONG)
                    return@listener true
                }
            }

            if (playList) {
                var playbackMode: Int
                // Mode codes are not in menu order: playNow 0, playLast 1, playNext 2, and
                // clearPlay falls to 3.
                playbackMode = when (menuItem.itemId) {
                    R.id.playNow -> 0
                    R.id.playNext -> 2
                    R.id.playLast -> 1
                    else -> 3
                }
                // Repeats the bit 2 check that gated the play items in setupPopupMenu, so no
                // request is sent for other types.
                if (Util.itemTypeHasAllBits(fragment.arrayList[pos] as Dictionary, 2)) {
                    fragment.requestPlaySingle(playbackMode, pos)
                }
            }

            true
        }

        // A null result means no popup, and the anchor is left untouched.
        var popupWindow = fragment.buildItemContextPopupNavView(R.menu.browser_itemctx, menuSetup, listener)

        if (popupWindow != null) {
            // Hides the row's menu anchor again whenever the popup closes, pairing with the true
            // set after showing.
            popupWindow.setOnDismissListener {
                fragment.mAdapter.setItemCtxMenuAnchorVisible(pos, false)
            }

            // The !! throws if the fragment has no view.
            val rv = fragment.view?.findViewById<RecyclerView>(R.id.mRecyclerView)!!
            fragment.showItemContextPopupWindow(rv, pos, popupWindow)
            fragment.mAdapter.setItemCtxMenuAnchorVisible(pos, true)
        }
    }

    override fun onClick(pos: Int, it: View) {
        val itemType = (fragment.arrayList[pos] as Dictionary).getItemType()

        // In selector mode a matching item goes straight to the callback; items that do not match
        // fall through to folder navigation or playback below.
        if (fragment.selectorMode) {
            if (fragment.imageOnly && BrowserFragment.isSongOrImageFile(itemType)) {
                fragment.selectorCallback?.invoke(fragment.myPath, fragment.arrayList[pos])
                return
            }
            if (Util.hasAnyBits(itemType, 8388608)) {
                fragment.selectorCallback?.invoke(fragment.myPath, fragment.arrayList[pos])
                return
            }
        } else {
            // Once any row is checked, tapping another checkable row toggles it instead of opening
            // or playing it.
            if (Util.hasAllBits(itemType, 16)) {
                if (fragment.mAdapter.hasCheckedItems()) {
                    fragment.mAdapter.toggleChecked(pos)
                    return  // for multi-select mode
                }
            }
        }

        // Bit 128 opens a new BrowserFragment built from the entry and hands it the same
        // selectorCallback, so picking keeps working inside the child.
        if (Util.hasAllBits(itemType, 128)) {
            var bundle = fragment.buildBundleFromDictionary(fragment.arrayList[pos] as Dictionary)
            var frag = BrowserFragment.newInstance(fragment.mainActivity, bundle)
            frag.selectorCallback = fragment.selectorCallback
            (fragment.activity as MainActivity).addAndShowFragment(frag)
            return
        } else if (Util.hasAllBits(itemType, 8)) {
            fragment.requestPlaySingle(0, pos)
        }
    }
}
