/*
 * Turns a song-query server reply into calls on a QuerySongResultListener. Rows from a Result
 * array are converted by the view and passed to onResult. A failed reply, a conversion exception
 * or a transport error each end in onFail with a message.
 */
package com.zalvavio.musicxand.view

import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.fragment.BaseFragment
import org.json.JSONArray
import org.json.JSONObject

class SongQueryResponseListener(private val listener: BaseFragment.QuerySongResultListener, private val view: PlayQueueView) : HttpRequestPostJson.HHttpRequestPostJsonListener {
    override fun httpRequestComplete(parsingJsonObj: JSONObject) {
        if (!parsingJsonObj.optBoolean("success")) {
            val msg = parsingJsonObj.optString("msg", "unknown error")
            listener.onFail(msg)
        } else {
            // A successful reply without a Result array still counts as success and delivers an
            // empty list, which the count listeners ignore.
            if (parsingJsonObj.opt("Result") is JSONArray) {
                try {
                    val listDic = ArrayList<Dictionary>(parsingJsonObj.getJSONArray("Result").length())
                    val result = parsingJsonObj.getJSONArray("Result")
                    listDic.addAll(view.getArrayDictFromListing(result))
                    listener.onResult(listDic)
                } catch (ex: java.lang.Exception) {
                    WLog.a(ex, "error: ..")
                    listener.onFail("error: ${ex.message}")
                }
            } else {
                listener.onResult(ArrayList(0))
            }
        }
    }

    override fun httpRequestError() {
        listener.onFail("communication error.")
    }
}
