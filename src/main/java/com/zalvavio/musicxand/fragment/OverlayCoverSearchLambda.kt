/*
 * Callback from an overlay info view that starts a cover-art search: it removes the view from the
 * fragment's overlay window, then passes the keyword and artist to SubFragment.
 */
package com.zalvavio.musicxand.fragment

import android.widget.FrameLayout
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.fragment.view.OverlayInfoView

internal class OverlayCoverSearchLambda(
    private val fragment: SubFragment
) : (OverlayInfoView, String, String) -> Unit {
    override fun invoke(infoView: OverlayInfoView, keyword: String, artist: String) {
        // The !! throws if the fragment has no view at this point.
        fragment.view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeView(infoView)
        fragment.doSearchCoverArtFromInfoView(infoView, keyword, artist)
    }
}
