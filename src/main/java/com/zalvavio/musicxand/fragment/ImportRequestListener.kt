/*
 * Handles the reply to an import request: when the request fails or the reply's success flag is
 * not true, the progress dialog is dismissed and a long toast explains why.
 */
package com.zalvavio.musicxand.fragment

import android.content.Context
import android.widget.Toast
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.ProgressDialog
import org.json.JSONObject

internal class ImportRequestListener(private val dlg: ProgressDialog, private val fragment: BrowserFragment) : HttpRequestPostJson.HHttpRequestPostJsonListener {
    override fun httpRequestComplete(parsingJsonObj: JSONObject) {
        // A missing success key counts as failure; a successful reply does nothing here and leaves
        // the dialog showing.
        if (!parsingJsonObj.optBoolean("success")) {
            dlg.dismiss()
            Util.toast(fragment.mainActivity as Context, parsingJsonObj.optString("msg", "Unknown error"), Toast.LENGTH_LONG)
        }
    }

    override fun httpRequestError() {
        dlg.dismiss()
        Util.toast(fragment.mainActivity as Context, fragment.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
    }
}
