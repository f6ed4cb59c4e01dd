/*
 * Receives the chosen load count, saves it as a shared preference, stores it on the play queue
 * view and reloads the queue.
 */
package com.zalvavio.musicxand.view

import android.content.Context

import com.zalvavio.musicxand.common.Util

internal class LoadPartiallyCallback(val context: Context, val playQueueView: PlayQueueView) : (Int) -> Unit {
    override fun invoke(loadCount: Int) {
        Util.saveSharedPreferences_int(context, "loadcount_playqueue", loadCount)
        playQueueView.loadPartially = loadCount
        playQueueView.reload()
    }
}
