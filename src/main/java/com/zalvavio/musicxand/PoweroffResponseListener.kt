/*
 * Handles the power-off reply by showing its description, then records the stored device MAC
 * address and name with the wol flag in the saved wake device list.
 */
package com.zalvavio.musicxand

import android.widget.Toast

import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util

import org.json.JSONObject

class PoweroffResponseListener(private val activity: MainActivity, private val wol: Boolean) : HttpRequestPostJson.HHttpRequestPostJsonListener{
    override fun httpRequestComplete(parsingJsonObj: JSONObject) {
        activity.toastMsgDesc(parsingJsonObj)


        // Skipped entirely when Global.devSigma is true.
        if ( Global.devSigma != true ) {
            val wolDeviceList = activity.loadWolDevices()
            // The non-null assertions throw if either preference was never saved.
            val devMacAddr = Util.loadSharedPreferences(activity, "dev_macaddr")!!
            val devCAName = Util.loadSharedPreferences(activity, "dev_caname")!!
            activity.wolDevicesAdd(wolDeviceList, devMacAddr, devCAName, wol)
            activity.saveWolDevices(wolDeviceList)
        }
    }

    override fun httpRequestError() {
        // The error path only shows a toast; the saved device list is left unchanged.
        Util.toast(activity, "not available.", Toast.LENGTH_LONG)

    }
}
