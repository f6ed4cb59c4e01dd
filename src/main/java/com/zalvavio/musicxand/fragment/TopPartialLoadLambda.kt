/*
 * Applies a chosen partial-load count: it saves the count for the current listing, sets it on the
 * fragment, then reloads.
 */
package com.zalvavio.musicxand.fragment

internal class TopPartialLoadLambda(private val fragment: SubFragment
) : (Int) -> Unit {
    override fun invoke(selectedCount: Int) {
        fragment.savePartialLoadCount(fragment.listing, selectedCount)
        fragment.loadPartially = selectedCount
        fragment.reload()
    }
}
