/*
 * Passes only the first row of a query result to onUpdate; an empty result and a failure both do
 * nothing.
 */
package com.zalvavio.musicxand.fragment

import com.zalvavio.musicxand.common.Dictionary

class MusicDBSingleListingListener2(val onUpdate:(it: Dictionary)->Unit ) : BaseFragment.QuerySongResultListener {
    override fun onResult(listDic: ArrayList<Dictionary>) {
        if(listDic.size > 0) {
            onUpdate(listDic[0])
        }
    }
    override fun onFail(msg: String) {
    }
}
