/*
 * Handles the server reply to an add-to-playlist request: it toasts the number of song IDs sent or
 * the server's error text, and then, after any reply or transport error, switches the main
 * activity back to the play queue screen.
 */
package com.zalvavio.musicxand.view

import android.widget.Toast
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import org.json.JSONArray
import org.json.JSONObject

/**
 * 서버 전송 결과 리스너
 */
class AddToPlaylistListener(private val view: PlayQueueView, private val songIDs:JSONArray, private val mainActivity: MainActivity) :
    HttpRequestPostJson.HHttpRequestPostJsonListener {
    override fun httpRequestComplete(parsingJsonObj: JSONObject) {

        // The flag is compared as a string, and optString renders a boolean true as "true", so a
        // JSON boolean and a string both pass.
        if (parsingJsonObj.optString("success") == "true") {
            Util.toast(view.context, String.format("Added %d Songs", songIDs.length()), Toast.LENGTH_LONG)
        } else {
            val errMsg = parsingJsonObj.optString("msg", "Unknown error")
            Util.toast(mainActivity.applicationContext, errMsg, Toast.LENGTH_LONG)
        }

        //메인 액티비티를 플레이 큐 화면으로 변경한다.
        mainActivity.showPlayQueue()
    }

    override fun httpRequestError() {
        Util.toast(mainActivity.applicationContext, "Unknown error", Toast.LENGTH_LONG)
        //메인 액티비티를 플레이 큐 화면으로 변경한다.
        mainActivity.showPlayQueue()
    }
}
