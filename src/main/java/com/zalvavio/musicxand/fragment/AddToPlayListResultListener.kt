/*
 * Reports a musicDB command result for SubFragment: success only logs the response indented by two
 * spaces, and failure shows a toast with an error message.
 */
package com.zalvavio.musicxand.fragment

import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.common.Util
import org.json.JSONObject

class AddToPlayListResultListener(
    val fragment: SubFragment
) : BaseFragment.ResultListener {

    override fun onResult(jsonObj: JSONObject) {
        WLog.i("musicDB cmd result\n" + jsonObj.toString(2))
    }

    override fun onFail(jsonObj: JSONObject?) {
        // The string resource is used only when jsonObj is null; org.json's optString returns an
        // empty string, not null, for a missing msg key.
        val msg = jsonObj?.optString("msg")
            ?: fragment.mainActivity.getString(R.string.Request_Error_Msg)
        Util.toast(fragment.mainActivity.applicationContext, msg, 1)
    }
}
