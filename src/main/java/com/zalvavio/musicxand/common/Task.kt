package com.zalvavio.musicxand.common

import org.json.JSONObject

class Task(taskID: Int, Desc: String, Name: String) {
    var TaskID = taskID
    var Desc = Desc
    var Name: String = Name
    var Title = ""
    var Back = false
    var Stop = false
    var Skip = false
    var Disp = ""
    var Count = 0
    var Total = 0
    var CurrSec = 0
    var TotalSec = 0

    /**
     * Every field is overwritten. A key missing from the JSON resets its field to "", false or 0.
     * TaskID, Desc and Name are never touched here.
     */
    fun progress(jsonObj: JSONObject) {
        Title = jsonObj.optString("Title")
        Back = jsonObj.optBoolean("Back")
        Stop = jsonObj.optBoolean("Stop")
        Skip = jsonObj.optBoolean("Skip")
        Count = jsonObj.optInt("Count")
        Total = jsonObj.optInt("Total")
        CurrSec = jsonObj.optInt("CurrSec")
        TotalSec = jsonObj.optInt("TotalSec")
        Disp = jsonObj.optString("Disp")
    }
}
