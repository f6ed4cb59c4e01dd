/*
 * Turns a song-count query result into an Int callback by reading "cnt" from the first row; a
 * failure is shown as a toast.
 */
package com.zalvavio.musicxand.view

import android.widget.Toast
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.BaseFragment

class AlbumSongCountListener(private val onResultHandler:(Int)->Unit, private val view: PlayQueueView) : BaseFragment.QuerySongResultListener {
    override fun onResult(listDic: ArrayList<Dictionary>) {
        // With an empty result the handler is never called, so the waiting chain stops silently.
        if (listDic.size > 0) {
            onResultHandler(listDic[0].getStringToInt("cnt"))
        }
    }

    override fun onFail(msg: String) {
        Util.toast(view.context, msg, Toast.LENGTH_LONG)
    }
}
