/*
 * Third step of the count chain: it takes the composer count, then asks the view for the genre
 * count, handing a RelatedPlayDialog the three counts gathered so far plus all four IDs.
 */
package com.zalvavio.musicxand.view

class ComposerCountHandler(
    private val view: PlayQueueView,
    private val artistCount: Int,
    private val albumCount: Int,
    private val iAlbum: Int,
    private val iComposer: Int,
    private val iGenre: Int,
    private val iArtist: Int
) : (Int) -> Unit {
    override fun invoke(composerCount: Int) {
        view.getGenreSongCount(iGenre, view, RelatedPlayDialog(view, artistCount, albumCount, composerCount, iAlbum, iComposer, iGenre, iArtist))
    }
}
