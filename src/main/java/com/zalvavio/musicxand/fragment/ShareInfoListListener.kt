/*
 * Turns the Result array of a share info reply into a list of strings and hands it to the
 * onListReady callback.
 */
package com.zalvavio.musicxand.fragment

import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

internal class ShareInfoListListener(private val onListReady: (ArrayList<String>) -> Unit) : (JSONObject) -> Unit {
    override fun invoke(parsingJsonObj: JSONObject) {
        val objList = parsingJsonObj.opt("Result")
        // When Result is missing or not an array, onListReady is never called.
        if (objList is JSONArray) {
            val keyList = ArrayList<String>(objList.length())
            var obj: Any
            for (i in 0 until objList.length()) {
                obj = objList.getString(i)
                keyList.add(obj)
            }
            onListReady(keyList)
        }
    }
}
