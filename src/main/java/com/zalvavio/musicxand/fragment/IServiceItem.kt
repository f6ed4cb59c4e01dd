/*
 * Holds one entry's display fields with the JSON object they belong to; art, bot1 and bot2 are the
 * only fields that can change after construction.
 */
package com.zalvavio.musicxand.fragment

import android.content.Context
import org.json.JSONObject

data class IServiceItem(val jsonObj: JSONObject, val top: String, val url: String, val icon: String, val type: Int, var art: String, var bot1: String, var bot2: String, val album: String, val codec: String, val bitrate: Int, val time: Int, val id: String, val acts: ArrayList<Pair<String, String>>?) {
    /**
     * Builds a fixed entry from a string resource, with empty JSON and URL, zero numbers, no acts,
     * and id reusing the icon value.
     */
    constructor(context: Context, topRes: Int, icon: String, type: Int) : this(JSONObject(), context.getString(topRes), "", icon, type, "", "", "", "", "", 0, 0, icon, null)
}
