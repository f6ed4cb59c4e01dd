/*
 * Handles a cover art search request raised from an info overlay. It removes only that info view
 * from the overlay frame, then hands the view, keyword and artist on to the fragment's cover art
 * search.
 */
package com.zalvavio.musicxand.fragment

import android.widget.FrameLayout
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.fragment.view.OverlayInfoView

class CoverArtSearchHandler(
    private val fragment : MusicDBFragment
): (
    OverlayInfoView,
    String,
    String
) -> Unit {
     override fun invoke(
         infoView: OverlayInfoView,
         keyword : String,
         artist:String
     ){
       //close info view
        fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeView(infoView)
        fragment.doSearchCoverArtFromInfoView(
            infoView,
            keyword,
            artist
        )
    }
}
