/*
 * Passes the "cnt" value of the first result row to the Int callback; a failed query is shown as a
 * toast.
 */
package com.zalvavio.musicxand.view

import android.widget.Toast
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.BaseFragment

class ArtistSongCountListener(private val onResultHandler:(Int)->Unit, private val view: PlayQueueView) : BaseFragment.QuerySongResultListener {
    override fun onResult(listDic: ArrayList<Dictionary>) {
        // With no rows nothing is called, and whatever waits on this count never runs.
        if (listDic.size > 0) {
            onResultHandler(listDic[0].getStringToInt("cnt"))
        }
    }

    override fun onFail(msg: String) {
        Util.toast(view.context, msg, Toast.LENGTH_LONG)
    }
}
