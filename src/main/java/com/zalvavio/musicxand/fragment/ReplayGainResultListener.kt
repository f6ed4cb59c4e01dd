/*
 * Reports a musicDB command result tied to a ProgressDialog: success only logs the indented
 * response JSON, and failure dismisses the dialog and then shows a toast with the server message
 * or a fallback string.
 */
package com.zalvavio.musicxand.fragment

import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.ProgressDialog
import org.json.JSONObject

class ReplayGainResultListener(
    private val dlg: ProgressDialog, val fragment: SubFragment
) : BaseFragment.ResultListener {

    override fun onResult(jsonObj: JSONObject) {
        WLog.i("musicDB cmd result\n" + jsonObj.toString(2))
    }

    override fun onFail(jsonObj: JSONObject?) {
        // The dialog is dismissed before the toast appears; on success this listener leaves the
        // dialog open.
        dlg.dismiss()
        val msg = jsonObj?.optString("msg")
            ?: fragment.mainActivity.getString(R.string.Request_Error_Msg)
        Util.toast(fragment.mainActivity.applicationContext, msg, 1)
    }

}
