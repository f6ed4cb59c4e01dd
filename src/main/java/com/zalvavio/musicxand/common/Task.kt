/*
 * Holds one task's identity and its latest progress state, which progress overwrites field by
 * field from a JSON object.
 */
package com.zalvavio.musicxand.common

import org.json.JSONObject

class Task(taskID: Int, Desc: String, Name: String) {
    var taskID = taskID
    var desc = Desc
    var name: String = Name
    var title = ""
    var back = false
    var stop = false
    var skip = false
    var disp = ""
    var count = 0
    var total = 0
    var currSec = 0
    var totalSec = 0

    /**
     * optString, optBoolean and optInt give "", false and 0 for a missing key, so absent fields
     * are reset rather than kept.
     */
    fun progress(jsonObj: JSONObject) {
        title = jsonObj.optString("Title")
        back = jsonObj.optBoolean("Back")
        stop = jsonObj.optBoolean("Stop")
        skip = jsonObj.optBoolean("Skip")
        count = jsonObj.optInt("Count")
        total = jsonObj.optInt("Total")
        currSec = jsonObj.optInt("CurrSec")
        totalSec = jsonObj.optInt("TotalSec")
        disp = jsonObj.optString("Disp")
    }
}
