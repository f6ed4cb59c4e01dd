/*
 * Runs when the playlist slide animation finishes, hiding whichever panel was slid away and
 * setting the playlist button's selected state to match.
 */
package com.zalvavio.musicxand

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.ImageButton

import com.zalvavio.musicxand.view.NowPlayView
import com.zalvavio.musicxand.view.PlayQueueView

class SlidingPlaylistAnimatorListener(private val showSlidingPlaylist: Boolean, private val activity: MainActivity) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator?, isReverse: Boolean) {
        super.onAnimationStart(animation, isReverse)
    }

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        // Showing the playlist hides the now-playing view; hiding it hides the queue view, so both
        // stay visible only while the animation runs.
        if (showSlidingPlaylist) {
            activity.findViewById<NowPlayView>(R.id.includeNowplay).visibility = View.GONE
        } else {
            activity.findViewById<PlayQueueView>(R.id.includePlayList).visibility = View.GONE
        }
        activity.findViewById<ImageButton>(R.id.slidingPlaylistBtn).isSelected = showSlidingPlaylist
    }
}
