/*
 * Reports failures of the related-play request as toasts; a successful reply shows nothing.
 */
package com.zalvavio.musicxand.view

import android.widget.Toast
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import org.json.JSONObject

class RelatedPlayResultListener(private val view: PlayQueueView) : HttpRequestPostJson.HHttpRequestPostJsonListener {
    override fun httpRequestComplete(parsingJsonObj: JSONObject) {
        // A missing or non-true success flag counts as failure; the server's msg is shown when
        // present, otherwise the generic Request_Error_Msg string.
        if (!parsingJsonObj.optBoolean("success", false)) {
            if (parsingJsonObj.has("msg")) {
                Util.toast(view.context, parsingJsonObj.getString("msg"), Toast.LENGTH_LONG)
            } else {
                Util.toast(view.context, view.context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Transport errors get the same generic message as a failed reply without msg.
     */
    override fun httpRequestError() {
        Util.toast(view.context, view.context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
    }
}
