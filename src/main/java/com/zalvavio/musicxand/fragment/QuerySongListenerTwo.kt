/*
 * Query callback that hands only the first returned dictionary to onUpdate; an empty list or a
 * failure changes nothing.
 */
package com.zalvavio.musicxand.fragment

import com.zalvavio.musicxand.common.Dictionary
import java.util.ArrayList

class QuerySongListenerTwo(
    private val onUpdate: (Dictionary) -> Unit
) : BaseFragment.QuerySongResultListener {

    override fun onResult(listDic: ArrayList<Dictionary>) {
        if (listDic.size > 0) {
            val dic = listDic[0]
            onUpdate(dic)
        }
    }

    override fun onFail(msg: String) {
        //not refresh adapter
    }

}
