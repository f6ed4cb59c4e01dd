/*
 * Handles the reply to a login request sent from an overlay popup. On success it hides and empties
 * the overlay, then opens the web login with the stored credentials and the JSON object given at
 * construction. Otherwise it toasts the reply's msg, or "unknown error" if there is none.
 */
package com.zalvavio.musicxand.fragment

import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import org.json.JSONObject

internal class LoginPopupListener(private val fragment : IServiceFragment, private val jsonObj : JSONObject)
    : HttpRequestPostJson.HHttpRequestPostJsonListener {
    /**
     * The credentials are read once, when the listener is built, so later changes on the fragment
     * are not seen; a null userId or password throws here, before any request completes.
     */
    val myUserId = fragment.userId!!
    val myPassword = fragment.password!!
    override fun httpRequestComplete(parsingJsonObj: JSONObject) {
        if(parsingJsonObj.optBoolean("success", false)) {
            //hide overlay
            fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
            fragment.showWebLogin(myUserId, myPassword, jsonObj)
        } else Util.toast(fragment.requireActivity(),parsingJsonObj.optString("msg", "unknown error"),Toast.LENGTH_LONG)
    }
    override fun httpRequestError() {
        Util.toast(fragment.requireActivity(),
            fragment.requireActivity().resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
    }
}
