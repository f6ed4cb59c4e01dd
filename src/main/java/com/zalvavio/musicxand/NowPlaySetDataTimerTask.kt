/*
 * Adds 1000 to a local play position on each run, then on the UI thread pushes it to the
 * now-playing view and advances the progress bar.
 */
package com.zalvavio.musicxand

import android.widget.ProgressBar

import com.zalvavio.musicxand.view.NowPlayView

import java.util.TimerTask

class NowPlaySetDataTimerTask(playTime: Long, private val activity: MainActivity, private val duration: Long) : TimerTask() {
    var myPlayTime = playTime
    override fun run() {
        myPlayTime += 1000
        activity.runOnUiThread {
            // With duration zero or negative the time text still updates but the bar stays put.
            if ( duration > 0 ) {
                activity.findViewById<ProgressBar>(R.id.progressBar).progress = activity.findViewById<ProgressBar>(R.id.progressBar).progress + 1000
            }
            activity.findViewById<NowPlayView>(R.id.includeNowplay).setPlayTimeByTimer(duration, myPlayTime)
        }

    }
}
