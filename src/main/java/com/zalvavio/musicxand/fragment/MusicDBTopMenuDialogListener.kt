package com.zalvavio.musicxand.fragment

import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.dialog.ProgressDialogResultListener

import org.json.JSONObject

class MusicDBTopMenuDialogListener(val fragment:MusicDBFragment, val removed: ArrayList<Dictionary>):
        ProgressDialogResultListener {
    override fun onComplete(jsonObject: JSONObject?) {
        // With checked items, only the removed rows are dropped locally. Otherwise the whole
        // listing is reloaded.
        if (fragment.mAdapter.hasCheckedItems()) {
            fragment.arrayList.removeAll(removed)
            fragment.mAdapter.notifyDataSetChanged()
        } else {
            fragment.reload()
        }
    }
}
