/*
 * Second step of the related-play count chain: it takes the album count and asks the view for the
 * composer count, passing earlier counts and IDs on in a ComposerCountHandler.
 */
package com.zalvavio.musicxand.view

class AlbumCountHandler(
    private val view: PlayQueueView,
    private val artistCount: Int,
    private val iAlbum: Int,
    private val iComposer: Int,
    private val iGenre: Int,
    private val iArtist: Int
) : (Int) -> Unit {
    override fun invoke(albumCount: Int) {
        view.getComposerSongCount(iComposer, view, ComposerCountHandler(view, artistCount, albumCount, iAlbum, iComposer, iGenre, iArtist))
    }
}
