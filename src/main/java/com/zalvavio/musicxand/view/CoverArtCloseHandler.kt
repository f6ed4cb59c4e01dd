/*
 * Handles confirmation from the cover art search overlay. It brings the play queue back into view,
 * swaps the search overlay for the info overlay inside the same overlay container, and passes any
 * new art on to the info overlay.
 */
package com.zalvavio.musicxand.view

import android.widget.FrameLayout

import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.fragment.view.OverlayInfoView
import com.zalvavio.musicxand.fragment.view.OverlaySearchCoverArt

class CoverArtCloseHandler(
    val mainActivity: MainActivity,
    val playQueueView: PlayQueueView,
    val searchView: OverlaySearchCoverArt,
    val infoView: OverlayInfoView
) : OverlaySearchCoverArt.CloseHandler {
    override fun onCoverArtConfirmed(imageUrl: String, thumbUrl: String, isAlbumArtOnly: Boolean) {

        // Swap the cover art search overlay back to the info overlay
        mainActivity.showPlayQueue()
        playQueueView.findViewById<FrameLayout>(R.id.overlayWindow).removeView(searchView)
        playQueueView.findViewById<FrameLayout>(R.id.overlayWindow).addView(infoView)
        // Art is only updated when at least one URL is non-blank; note that the thumbnail URL is
        // passed first.
        if (imageUrl.isNotBlank() || thumbUrl.isNotBlank())
            infoView.setNewCoverArt(thumbUrl, imageUrl)
    }
}
