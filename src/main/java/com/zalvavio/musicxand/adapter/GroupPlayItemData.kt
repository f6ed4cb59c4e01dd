/*
 * Holds one group-play device parsed from a JSON object; missing keys fall back to empty strings,
 * zero, false, or the idle and stereo constants. The server field links this entry to another
 * entry of the same type. The companion constants are the values used for groupPlayStatus and
 * activeChannel.
 */
package com.zalvavio.musicxand.adapter

import org.json.JSONObject

class GroupPlayItemData(jsonObj : JSONObject, serverItem: GroupPlayItemData?) {
    var server = serverItem
    val location = jsonObj.optString("location", "")
    val macAddr = jsonObj.optString("macAddr","")
    /**
     * A fixed leading prefix is removed from the name when present.
     */
    val caName = jsonObj.optString("caName","").removePrefix("cocktailAudio ")
    val caDevice = jsonObj.optString("caDevice","")
    val strServerMacAddr = jsonObj.optString("Server", "")
    val strArtUrl = jsonObj.optString("ArtUrl", "")
    var blSelf = false
    var groupPlayStatus = jsonObj.optInt("groupPlayStatus", eGPStatusIdle)
    var volume = jsonObj.optInt("volume", 0)
    var activeChannel = jsonObj.optInt("activeChannel", eGPChStereo)
    var enabled = jsonObj.optBoolean("enabled", false)
    var autoJoinEnabled = jsonObj.optBoolean("autoJoinEnabled", false)
    var muted = jsonObj.optBoolean("muted", false)

    companion object {
        const val eGPStatusIdle = 0
        const val eGPStatusClient = 1
        const val eGPStatusServer = 2

        const val eGPChStereo = 0
        const val eGPChLeft = 1
        const val eGPChRight = 2
    }

    fun GetUrl() : String {
        // With no location key in the JSON, this returns only the scheme prefix.
        return "http://" + location
    }
}
