/*
 * Reports a genre song count by reading "cnt" from the first result row into the callback; on
 * failure the message is toasted.
 */
package com.zalvavio.musicxand.view

import android.widget.Toast
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.BaseFragment

class GenreSongCountListener(private val onResultHandler:(Int)->Unit, private val view: PlayQueueView) : BaseFragment.QuerySongResultListener {
    override fun onResult(listDic: ArrayList<Dictionary>) {
        // Empty results skip the callback entirely, ending the count chain with no dialog.
        if (listDic.size > 0) {
            onResultHandler(listDic[0].getStringToInt("cnt"))
        }
    }

    override fun onFail(msg: String) {
        Util.toast(view.context, msg, Toast.LENGTH_LONG)
    }
}
