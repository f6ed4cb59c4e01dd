/*
 * Dispatches clicks on the play queue's top context menu. Each item id maps to one of several
 * actions: a selection change in the adapter, an add-to-playlist or remove action, a cover layout
 * choice, a scroll to the playing track, or a load-count dialog. The dialog gets a
 * LoadPartiallyCallback, so the chosen count is saved and the queue reloaded.
 */
package com.zalvavio.musicxand.view

import android.content.Context
import android.view.MenuItem

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.LoadPartiallyDialog

internal class TopCtxMenuItemHandler(val playQueueView: PlayQueueView, val context: Context) : (MenuItem) -> Boolean {
    override fun invoke(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.selectAll -> playQueueView.mAdapter.setAllChecked()
            R.id.addToPlaylist -> {
                // The else belongs to the inner if, so nothing is added unless the source is the
                // music database. Then the checked items are added, or the whole list when none is
                // checked.
                if (playQueueView.isSourceMusicDB)
                    if (playQueueView.mAdapter.hasCheckedItems())
                        playQueueView.doAddToPlaylist(playQueueView.mAdapter.getCheckedDictArray())
                    else
                        playQueueView.doAddToPlaylist(playQueueView.arrayList)
            }
            R.id.removeSelected -> if (playQueueView.mAdapter.hasCheckedItems()) playQueueView.doRemoveSelected(
                playQueueView.mAdapter.getCheckedItems()
            )
            R.id.clearAll -> playQueueView.mAdapter.clearCheckedItems()
            // The three layout items share one branch; anything other than Large or Small falls
            // back to List.
            R.id.coverList, R.id.coverLarge, R.id.coverSmall -> playQueueView.saveCoverView(
                when (item.itemId) {
                    R.id.coverLarge -> MusicXDefs.CoverView.Large
                    R.id.coverSmall -> MusicXDefs.CoverView.Small
                    else -> MusicXDefs.CoverView.List
                }
            )
            R.id.jumpToPlaying -> {
                val recyclerView = playQueueView.findViewById<RecyclerView>(R.id.mRecyclerView)
                recyclerView.scrollToPosition(playQueueView.mAdapter.nowPlaying)
            }
            R.id.loadPartially -> LoadPartiallyDialog(
                context,
                playQueueView.loadPartially,
                LoadPartiallyCallback(context, playQueueView)
            ).show()
            else -> Util.toast(context.applicationContext, "Coming soon...", 1)
        }
        return true
    }
}
