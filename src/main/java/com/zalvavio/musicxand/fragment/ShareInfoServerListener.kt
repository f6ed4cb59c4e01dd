/*
 * Reads the Result array of a share info reply as server objects, records each server's IP in the
 * shared serverIpMap and passes the server names, in array order, to onListReady.
 */
package com.zalvavio.musicxand.fragment

import java.util.ArrayList
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

internal class ShareInfoServerListener(private val onListReady: (ArrayList<String>) -> Unit, private val serverIpMap: HashMap<String, String>) : (JSONObject) -> Unit {
    override fun invoke(parsingJsonObj: JSONObject) {
        val objList = parsingJsonObj.opt("Result")
        // The map is not cleared, so entries from earlier replies remain in it.
        if (objList is JSONArray) {
            val nameList = ArrayList<String>(objList.length())
            var obj: Any
            var item: JSONObject
            for (i in 0 until objList.length()) {
                obj = objList.opt(i)
                // Non-object entries are skipped; a duplicate name overwrites the earlier IP but
                // is added to the list twice, and a missing Server key gives an empty string.
                if (obj is JSONObject) {
                    item = obj
                    // Remember each server's IP by its name
                    serverIpMap[item.optString("Server")] = item.optString("IP")
                    nameList.add(item.optString("Server"))
                }
            }
            onListReady(nameList)
        }
    }
}
