/*
 * Checks the share form and posts an Smb Set command that carries every field, plus a path built
 * from the server's IP and the share name. When shareInfo is given, its Nickname is also sent as
 * Name, next to the new Nickname. The reply goes to ShowShareInfoSaveShareResult, which closes the
 * overlay and reloads the fragment.
 */
package com.zalvavio.musicxand.fragment

import android.widget.Toast
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.view.OverlayFormView
import org.json.JSONObject

class ShowShareInfoSaveShare(
    private val view: OverlayFormView,
    private val serverIpMap: HashMap<String, String>,
    private val fragment: BrowserFragment,
    private val shareInfo: JSONObject?

) : () -> Unit {
    override fun invoke() {
        // Every form field must exist. A server with no serverIpMap entry (none chosen yet) has no ip.
        val workgroup = view.getStringValue("Workgroup")!!
        val server = view.getStringValue("Server")!!
        val ip = serverIpMap[server] ?: ""
        val share = view.getStringValue("Share")!!
        val user = view.getStringValue("User")!!
        val password = view.getStringValue("Password")!!
        val nick = view.getStringValue("Nickname")!!
        val path = "\\\\$ip\\$share"

        // The checks run in order: workgroup, server, share, nickname. Only the first blank one is
        // toasted and nothing is sent. User and password may be blank.
        if (workgroup.isBlank()) {
            val msgFmt = fragment.mainActivity.getString(
                R.string.Is_Empty_Msg_Format,
                fragment.mainActivity.getString(R.string.Workgroup)
            )
            Util.toast(fragment.mainActivity, msgFmt, Toast.LENGTH_LONG)
        } else if (server.isBlank()) {
            val msgFmt = fragment.mainActivity.getString(
                R.string.Is_Empty_Msg_Format,
                fragment.mainActivity.getString(R.string.Server)
            )
            Util.toast(fragment.mainActivity, msgFmt, Toast.LENGTH_LONG)
        } else if (share.isBlank()) {
            val msgFmt = fragment.mainActivity.getString(
                R.string.Is_Empty_Msg_Format,
                fragment.mainActivity.getString(R.string.Share)
            )
            Util.toast(fragment.mainActivity, msgFmt, Toast.LENGTH_LONG)
        } else if (nick.isBlank()) {
            val msgFmt = fragment.mainActivity.getString(
                R.string.Is_Empty_Msg_Format,
                fragment.mainActivity.getString(R.string.Nickname)
            )
            Util.toast(fragment.mainActivity, msgFmt, Toast.LENGTH_LONG)
        } else {
            val jsonObjectCmd =
                HttpRequestPostJson.buildJsonObjectCmd1(fragment.mainActivity, "Smb", "Set")
            jsonObjectCmd.put("Workgroup", workgroup)
            jsonObjectCmd.put("Server", server)
            // The IP is sent on its own here and again inside Path.
            jsonObjectCmd.put("IpAddr", ip)
            jsonObjectCmd.put("Share", share)
            jsonObjectCmd.put("User", user)
            jsonObjectCmd.put("Password", password)
            jsonObjectCmd.put("Nickname", nick)
            jsonObjectCmd.put("Path", path)
            // optString yields an empty string when shareInfo has no Nickname, so Name is then
            // sent empty.
            if (shareInfo != null) {
                jsonObjectCmd.put("Name", shareInfo.optString("Nickname"))
            }
            val httpRequestPostJson = HttpRequestPostJson.buildLoadingNow(
                fragment.mainActivity,
                jsonObjectCmd,
                fragment.newHttpResultHandler(ShowShareInfoSaveShareResult(fragment))
            )
            httpRequestPostJson.start()
        }

    }
}
