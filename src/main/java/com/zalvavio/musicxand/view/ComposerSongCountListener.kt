/*
 * Feeds the first row's "cnt" field to the Int callback, and shows any failure message as a long
 * toast.
 */
package com.zalvavio.musicxand.view

import android.widget.Toast
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.BaseFragment

class ComposerSongCountListener(private val onResultHandler:(Int)->Unit, private val view: PlayQueueView) : BaseFragment.QuerySongResultListener {
    override fun onResult(listDic: ArrayList<Dictionary>) {
        // An empty list calls no handler, so the next step of the chain does not start.
        if (listDic.size > 0) {
            onResultHandler(listDic[0].getStringToInt("cnt"))
        }
    }

    override fun onFail(msg: String) {
        Util.toast(view.context, msg, Toast.LENGTH_LONG)
    }
}
