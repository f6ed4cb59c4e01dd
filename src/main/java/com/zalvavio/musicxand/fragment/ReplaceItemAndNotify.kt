/*
 * Overwrites the row at pos with the Dictionary it receives and has the adapter redraw only that
 * position.
 */
package com.zalvavio.musicxand.fragment

import com.zalvavio.musicxand.common.Dictionary

class ReplaceItemAndNotify(private val fragment : MusicDBFragment, private val pos:Int): (Dictionary) -> Unit {
    override fun invoke(dict: Dictionary) {
       fragment.arrayList[pos] = dict
       fragment.mAdapter.notifyItemChanged(pos)
    }
}
