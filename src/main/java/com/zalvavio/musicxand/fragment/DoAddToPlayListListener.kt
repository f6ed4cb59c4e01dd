/*
 * Receives the result of an add-to-playlist request: success is only logged, and failure shows a
 * long toast.
 */
package com.zalvavio.musicxand.fragment

import android.widget.Toast
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.common.Util
import org.json.JSONObject

class DoAddToPlayListListener(
    private val fragment : MusicDBFragment
) : BaseFragment.ResultListener{
    override fun onResult(jsonObj: JSONObject) {

        WLog.i("musicDB cmd result\n"+jsonObj.toString(2))
    }

    override fun onFail(jsonObj: JSONObject?) {
        // optString gives an empty string when "msg" is missing, so the fallback text is used only
        // when jsonObj itself is null.
        val errorMsg = jsonObj?.optString("msg") ?: fragment.mainActivity.getString(R.string.Request_Error_Msg)
        Util.toast(
            fragment.mainActivity.applicationContext,
            errorMsg,
            Toast.LENGTH_LONG
        )
    }
}
