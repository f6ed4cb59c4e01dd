/*
 * Closes an overlay info view, and when the flag is true it refreshes data: the AlbumCD listing
 * reloads in full, while other listings refetch only the entry at pos and swap it in with
 * ReplaceItemLambda.
 */
package com.zalvavio.musicxand.fragment

import android.view.View
import android.widget.FrameLayout
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.fragment.view.OverlayInfoView

internal class OverlayOptionLambda(private val fragment: SubFragment,
                                   private val view: OverlayInfoView,
                                   private val pos: Int
) : (Boolean) -> Unit {
    override fun invoke(option: Boolean) {
        // The overlay is hidden and the view is removed whatever the option is.
        fragment.view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
        fragment.view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeView(view)
        if (option) {
            if (fragment.listing === MusicXDefs.Listing.AlbumCD) {
                fragment.reload() //reload currently displayed all media
            } else {
                // pos must still index arrayList, because that entry's ID selects the single item
                // to request.
                val dic = fragment.arrayList[pos]
                val singleID = dic.getStringToInt("ID")
                fragment.requestSingleListing(singleID, ReplaceItemLambda(fragment, pos))
            }
        }
    }
}
