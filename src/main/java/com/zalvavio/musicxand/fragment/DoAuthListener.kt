/*
 * Handles the reply to an authentication POST request. When the reply's success field reads
 * "true", it passes the reply, the type and the name to IServiceFragment.doAirableAuth. Otherwise
 * it toasts the reply's msg, and a failed request toasts a fixed error string.
 */
package com.zalvavio.musicxand.fragment

import android.widget.Toast
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import org.json.JSONObject

class DoAuthListener(private val activity: MainActivity, private val type: Int, private val name:String)
    : HttpRequestPostJson.HHttpRequestPostJsonListener {
    override fun httpRequestComplete(parsingJsonObj: JSONObject) {
        // optString turns a JSON boolean true into the text "true", so both the boolean and the
        // string form pass this check.
        if (parsingJsonObj.optString("success") == "true") {
            IServiceFragment.doAirableAuth(activity, parsingJsonObj, type, name)
        } else {
            Util.toast(activity, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
        }
    }
    override fun httpRequestError() {
        Util.toast(activity,
            activity.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
    }
}
