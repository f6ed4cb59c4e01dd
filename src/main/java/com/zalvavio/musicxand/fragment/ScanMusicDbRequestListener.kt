/*
 * Handles the reply to a music database scan request, without any progress dialog: a successful
 * reply reloads the browser unless type has all bits of 16777216 set, and a failed request or
 * reply shows a long toast.
 */
package com.zalvavio.musicxand.fragment

import android.content.Context
import android.widget.Toast
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import org.json.JSONObject

internal class ScanMusicDbRequestListener(private val type: Int, private val fragment: BrowserFragment) : HttpRequestPostJson.HHttpRequestPostJsonListener {
    override fun httpRequestComplete(parsingJsonObj: JSONObject) {
        if (parsingJsonObj.optBoolean("success")) {
            // With those bits set in type, a successful scan leaves the listing untouched.
            if (!Util.hasAllBits(type, 16777216)) {
                fragment.reload()
            }
        } else {
            Util.toast(fragment.mainActivity as Context, parsingJsonObj.optString("msg", "Unknown error"), Toast.LENGTH_LONG)
        }
    }

    /**
     * There is no dialog to dismiss here, so the toast is the only feedback.
     */
    override fun httpRequestError() {
        Util.toast(fragment.mainActivity as Context, fragment.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
    }
}
