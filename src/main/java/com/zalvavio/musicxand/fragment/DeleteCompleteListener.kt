/*
 * After a delete dialog completes, drops the row at pos from the fragment's list and tells the
 * adapter that this position was removed.
 */
package com.zalvavio.musicxand.fragment

import com.zalvavio.musicxand.dialog.ProgressDialogResultListener
import org.json.JSONObject

class DeleteCompleteListener(
    private val fragment : MusicDBFragment,
    private val pos:Int) : ProgressDialogResultListener{
    override fun onComplete(jsonObject: JSONObject?) {
        fragment.arrayList.removeAt(pos)
        fragment.mAdapter.notifyItemRemoved(pos)
    }
}
