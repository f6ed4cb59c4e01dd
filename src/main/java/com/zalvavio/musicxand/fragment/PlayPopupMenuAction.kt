/*
 * Turns a choice from an item's popup menu into a fragment call. The four play entries become a
 * replace option for playItemList, the radio and program entries replace the queue with fixed
 * action ids, and the record entry opens the reservation form. Ids in the action range run
 * doActionMenu, and any other id only shows a placeholder toast.
 */
package com.zalvavio.musicxand.fragment

import android.view.MenuItem
import android.widget.Toast
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Util

internal class PlayPopupMenuAction(private val item : IServiceItem,
    private val fragment : IServiceFragment, private val pos:Int)
    : (MenuItem)->Boolean {
    override fun invoke(menuItem: MenuItem) : Boolean {
        var isHandled = true
        var replaceOption = -1
        when (menuItem.itemId) {
            // Play Now gives 0, Play Last 1, Play Next 2 and Clear Play 3; the radio and program
            // entries below also use 3.
            R.id.playNow -> replaceOption = 0
            R.id.playNext -> replaceOption = 2
            R.id.playLast -> replaceOption = 1
            R.id.clearPlay -> replaceOption = 3
            else -> isHandled = false
        }
        if (isHandled) {
            // The action id keeps only the bits of item.type selected by the mask 0x7c.
            var actionID = item.type and 0x7c
            fragment.playItemList(replaceOption,
                arrayListOf<IServiceItem>(item), actionID)
        } else if (menuItem.itemId == R.id.playRadio||menuItem.itemId == R.id.playProgram) {
            fragment.playItemList(3,
                arrayListOf<IServiceItem>(item),
                if (menuItem.itemId == R.id.playRadio) 0x50 else 0x48)
        } else if (menuItem.itemId == R.id.reservedRecordSet) {
            fragment.showReserveRecordSet(pos)
        } else if (menuItem.itemId in 0x78000000..0x78000000+0xa) {
            // action menu item ids are offsets from 0x78000000
            fragment.doActionMenu(item, menuItem.itemId - 0x78000000)
        } else {
            Util.toast(fragment.mainActivity.applicationContext, "Coming soon...",Toast.LENGTH_LONG)
        }
        // Every id counts as consumed, including unknown ones that only toast.
        return true
    }
}
