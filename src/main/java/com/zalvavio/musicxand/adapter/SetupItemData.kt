/*
 * Wraps one setup-item JSON object and reads each field once at construction. Missing keys become
 * "", 0, false or null. The from function equals the constructor.
 */
package com.zalvavio.musicxand.adapter

import org.json.JSONArray
import org.json.JSONObject

class SetupItemData(val jsonObj: JSONObject) {

    companion object {
        fun from(jsonObj: JSONObject): SetupItemData {
            return SetupItemData(jsonObj)
        }
    }

    val ID = jsonObj.optString("ID", "")

    val name = jsonObj.optString("Name", "")

    val type = jsonObj.optInt("Type", 0)
    val rightAlign = jsonObj.optBoolean("RightAlign", false)
    /**
     * form is a var, so it can be replaced after construction.
     */
    var form = jsonObj.optJSONObject("Form")
    val forms = jsonObj.optJSONArray("Forms")
    val value = jsonObj.optString("Value", "")
    val values = jsonObj.optJSONArray("Values")
    val disables = jsonObj.optJSONArray("Disables")
    val keys = jsonObj.optJSONArray("Keys")

}
