/*
 * Handles the reply to a Qobuz login request: the reply's description is always passed to
 * toastMsgDesc, and only on success are older fragments dropped and the list requested again.
 */
package com.zalvavio.musicxand.fragment

import android.widget.Toast
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import org.json.JSONObject

class IServiceQobuzFragmentLoginListener(private val fragment: IServiceQobuzFragment) : HttpRequestPostJson.HHttpRequestPostJsonListener {
    override fun httpRequestComplete(parsingJsonObj: JSONObject) {
        fragment.toastMsgDesc(parsingJsonObj)
        // optBoolean returns false when "success" is missing, so a reply without the flag counts
        // as failure.
        if (parsingJsonObj.optBoolean("success")) {
            fragment.mainActivity.removeAllExceptLastFragment()
            fragment.requestList()
        }
    }

    /**
     * A failed request shows a generic long toast and leaves the fragment stack as it was.
     */
    override fun httpRequestError() {
        Util.toast(fragment.mainActivity, fragment.mainActivity.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
    }
}
