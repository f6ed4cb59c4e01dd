/*
 * Returns the R.string.Music_DB title for every listing, whichever listing is passed.
 */
package com.zalvavio.musicxand.fragment

import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.MusicXDefs

internal object MusicDBMainTitleMap : (MusicXDefs.Listing)->Int {
    override fun invoke(it: MusicXDefs.Listing): Int {
        return R.string.Music_DB
    }

}
