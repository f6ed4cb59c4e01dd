/*
 * Reads the WakeOnLan choice from the form dialog, sends a Setup/PowerOff JSON command carrying it
 * as WOL, and passes the same flag to the response listener.
 */
package com.zalvavio.musicxand

import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.dialog.FormDialog

import org.json.JSONObject

internal class PoweroffDialogAction(private val dlg: FormDialog, private val activity: MainActivity) : () -> Boolean {
    override fun invoke(): Boolean {
        // A missing value counts as off; only the exact string "On" enables it.
        val wolValue = dlg.getStringValue("WakeOnLan") ?: "Off"
        val wol = (wolValue == "On")

        val jsonObjReq: JSONObject = HttpRequestPostJson.buildJsonObjectCmd1(activity, "Setup", "PowerOff")
        jsonObjReq.put("WOL", wol)
        HttpRequestPostJson.buildDefault(activity, jsonObjReq, PoweroffResponseListener(activity, wol))
        return true
    }
}
