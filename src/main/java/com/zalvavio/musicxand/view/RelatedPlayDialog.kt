/*
 * Last step of the count chain: with the genre count in hand it builds a form dialog. The dialog
 * offers the four related categories, each labelled with its track count, plus three ways to play,
 * and it is shown with RelatedPlayConfirm as the confirm action.
 */
package com.zalvavio.musicxand.view

import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.dialog.FormDialog

class RelatedPlayDialog(
    private val view: PlayQueueView,
    private val artistCount: Int,
    private val albumCount: Int,
    private val composerCount: Int,
    private val iAlbum: Int,
    private val iComposer: Int,
    private val iGenre: Int,
    private val iArtist: Int
) : (Int) -> Unit {
    override fun invoke(genreCount: Int) {
        val dlg = FormDialog(
            view.context,
            view.context.getString(R.string.Related_Music),
            view.context.getString(R.string.Play),
            view.context.getString(R.string.Cancel)
        )
        val form = dlg.getFormView()
        val selections = ArrayList<String>()
        // Row order matters because RelatedPlayConfirm maps index 0 to artist, 1 album, 2 composer
        // and 3 genre. Example: artistCount 12 gives a first row of the Same_Artist text, " : 12
        // ", then the Tracks text.
        selections.addAll(
            listOf(
                "${view.context.getString(R.string.Same_Artist)} : $artistCount ${view.context.getString(R.string.Tracks)}",
                "${view.context.getString(R.string.Same_Album)} : $albumCount ${view.context.getString(R.string.Tracks)}",
                "${view.context.getString(R.string.Same_Composer)} : $composerCount ${view.context.getString(R.string.Tracks)}",
                "${view.context.getString(R.string.Same_Genre)} : $genreCount ${view.context.getString(R.string.Tracks)}"
            )
        )
        // The keys "Category" and "Play" are the ones RelatedPlayConfirm reads back with
        // getIntValue, and 0 preselects the first row.
        form.addSpinner("", "Category", selections, 0)
        val playMethod = ArrayList<String>()
        playMethod.addAll(
            listOf(
                view.context.getString(R.string.Play_Now),
                view.context.getString(R.string.Play_Last),
                view.context.getString(R.string.Play_Next)
            )
        )
        form.addSpinner("", "Play", playMethod, 0)
        dlg.show(RelatedPlayConfirm(dlg, selections, playMethod, view, iAlbum, iComposer, iGenre, iArtist))
    }
}
