package com.zalvavio.musicxand.adapter

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads each key once at construction. Missing keys give "", 0 or false, and arrays or objects
 * come back as null. Later changes to jsonObj are not reflected.
 */
class SetupItemData(val jsonObj: JSONObject) {

    companion object {
        fun from(jsonObj: JSONObject): SetupItemData {
            return SetupItemData(jsonObj)
        }
    }

    val ID = jsonObj.optString("ID", "")

    val Name = jsonObj.optString("Name", "")

    val Type = jsonObj.optInt("Type", 0)
    val RightAlign = jsonObj.optBoolean("RightAlign", false)
    var Form = jsonObj.optJSONObject("Form")
    val Forms = jsonObj.optJSONArray("Forms")
    val Value = jsonObj.optString("Value", "")
    val Values = jsonObj.optJSONArray("Values")
    val Disables = jsonObj.optJSONArray("Disables")
    val Keys = jsonObj.optJSONArray("Keys")

}
