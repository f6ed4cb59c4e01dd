/*
 * Asks for the servers in the form's workgroup with an Smb Server command. The reply goes through
 * the fragment's result handler to ShareInfoServerListener, which gets onListReady and the same
 * serverIpMap that the add and save classes read IP addresses from.
 */
package com.zalvavio.musicxand.fragment

import android.widget.Toast
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.view.OverlayFormView

class ShowShareInfoLoadServers(
    private val view: OverlayFormView,
    private val fragment: BrowserFragment,
    private val serverIpMap: HashMap<String, String>
) : (String, (ArrayList<String>) -> Unit) -> Unit {
    override fun invoke(key: String, onListReady: (ArrayList<String>) -> Unit) {
        // A null field falls back to WORKGROUP. A blank value stops here with a toast and sends no
        // request.
        val workgroup = view.getStringValue("Workgroup") ?: "WORKGROUP"

        if (workgroup.isBlank()) {
            val msgFmt = fragment.mainActivity.getString(
                R.string.Is_Empty_Msg_Format,
                fragment.mainActivity.getString(R.string.Workgroup)
            )
            Util.toast(fragment.mainActivity, msgFmt, Toast.LENGTH_LONG)
            return
        }

        val jsonObjectCmd =
            HttpRequestPostJson.buildJsonObjectCmd1(fragment.mainActivity, "Smb", "Server")
        jsonObjectCmd.put("Workgroup", workgroup)

        val httpRequestPostJson = HttpRequestPostJson.buildLoadingNow(
            fragment.mainActivity,
            jsonObjectCmd,
            fragment.newHttpResultHandler(
                ShareInfoServerListener(onListReady,serverIpMap)
            )
        )
        httpRequestPostJson.start()
    }
}
