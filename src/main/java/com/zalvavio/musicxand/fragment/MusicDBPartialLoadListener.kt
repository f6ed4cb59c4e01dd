/*
 * Saves the new partial-load count for the current listing, applies it to the fragment, then
 * reloads the listing.
 */
package com.zalvavio.musicxand.fragment

internal class MusicDBPartialLoadListener(val fragment:MusicDBFragment) : (Int)->Unit {
    override fun invoke(prior: Int) {
        fragment.savePartialLoadCount(fragment.listing, prior)
        fragment.loadPartially = prior
        fragment.reload()
    }
}
