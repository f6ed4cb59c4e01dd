/*
 * Closes the item info overlay by hiding the overlay frame and removing all its children. When
 * doRefresh is true, it re-requests the row at pos by its "ID" and passes a ReplaceItemAndNotify
 * that writes the result back into that same row.
 */
package com.zalvavio.musicxand.fragment

import android.view.View
import android.widget.FrameLayout
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Dictionary

class CloseOverlayHandler(
    private val fragment : MusicDBFragment,
    private val pos:Int
) : (Boolean) -> Unit {
    override fun invoke(doRefresh : Boolean) {
        fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
        fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
        if(doRefresh) {
            fragment.requestSingleListing(
                (fragment.arrayList[pos] as Dictionary).getStringToInt("ID"),
                ReplaceItemAndNotify(fragment, pos)
            )
        }
    }
}
