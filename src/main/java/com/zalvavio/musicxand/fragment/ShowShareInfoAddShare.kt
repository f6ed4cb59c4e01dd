/*
 * Reads workgroup, server, user and password from the overlay form, checks that workgroup and
 * server are not blank, and posts an Smb Share command with Add set to true. The server's IP
 * address comes from serverIpMap, looked up by the server nickname chosen in the form. The reply
 * goes through the fragment's result handler to ShowShareInfoParseResultList, which passes the
 * returned string list to onListReady.
 */
package com.zalvavio.musicxand.fragment

import android.widget.Toast
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.view.OverlayFormView

class ShowShareInfoAddShare(
    private val view: OverlayFormView,
    private val serverIpMap: HashMap<String, String>,
    private val fragment: BrowserFragment
) : (String, (ArrayList<String>) -> Unit) -> Unit {

    override fun invoke(key: String, onListReady: (ArrayList<String>) -> Unit) {
        // A missing field falls back to WORKGROUP, but a field that is present and blank still
        // fails the check below.
        val workgroup = view.getStringValue("Workgroup") ?: "WORKGROUP"
        val serverNickname = view.getStringValue("Server") ?: ""
        val smbUsername = view.getStringValue("User") ?: ""
        val smbPassword = view.getStringValue("Password") ?: ""
        // A nickname with no entry in serverIpMap sends an empty IpAddr instead of failing.
        val ipAddr = serverIpMap.get(serverNickname) ?: ""

        // Only the first blank field is toasted, and the request goes out only when both fields
        // pass.
        if (workgroup.isBlank()) {
            val msgFmt = fragment.mainActivity.getString(
                R.string.Is_Empty_Msg_Format,
                fragment.mainActivity.getString(R.string.Workgroup)
            )
            Util.toast(fragment.mainActivity, msgFmt, Toast.LENGTH_LONG)
            return
        } else if (serverNickname.isBlank()) {
            val msgFmt = fragment.mainActivity.getString(
                R.string.Is_Empty_Msg_Format,
                fragment.mainActivity.getString(R.string.Server)
            )
            Util.toast(fragment.mainActivity, msgFmt, Toast.LENGTH_LONG)
            return
        } else {
            val jsonObjectCmd =
                HttpRequestPostJson.buildJsonObjectCmd1(fragment.mainActivity, "Smb", "Share")
            jsonObjectCmd.put("Workgroup", workgroup)
            jsonObjectCmd.put("Server", serverNickname)
            jsonObjectCmd.put("User", smbUsername)
            jsonObjectCmd.put("Password", smbPassword)
            jsonObjectCmd.put("IpAddr", ipAddr)
            jsonObjectCmd.put("Add", true)

            val httpRequestPostJson = HttpRequestPostJson.buildLoadingNow(
                fragment.mainActivity,
                jsonObjectCmd,
                fragment.newHttpResultHandler(ShowShareInfoParseResultList(onListReady))
            )
            httpRequestPostJson.start()
        }

    }
}
