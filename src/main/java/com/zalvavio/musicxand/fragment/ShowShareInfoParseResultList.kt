/*
 * Copies the Result array of a JSON reply into a string list and hands it to onListReady.
 */
package com.zalvavio.musicxand.fragment

import org.json.JSONArray
import org.json.JSONObject

class ShowShareInfoParseResultList(
    private val onListReady: (ArrayList<String>) -> Unit
) : (JSONObject) -> Unit {

    override fun invoke(parsingJsonObj: JSONObject) {
        val result = parsingJsonObj.opt("Result")
        // Any other Result type, or a missing Result, leaves onListReady uncalled.
        if (result is JSONArray) {
            val list = ArrayList<String>(result.length())
            for (i in 0 until result.length()) {
                list.add(result.getString(i))
            }
            onListReady(list)
        }
    }
}
