/*
 * Puts a refetched dictionary at pos in arrayList and notifies the adapter so that it rebinds only
 * that row.
 */
package com.zalvavio.musicxand.fragment

import com.zalvavio.musicxand.common.Dictionary

internal class ReplaceItemLambda(private val fragment: SubFragment,
                                 private val pos: Int) : (Dictionary) -> Unit {
    override fun invoke(dic: Dictionary) {
        fragment.arrayList[pos] = dic
        fragment.mAdapter.notifyItemChanged(pos)
    }
}
