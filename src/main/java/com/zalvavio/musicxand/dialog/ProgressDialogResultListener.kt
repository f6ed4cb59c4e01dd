/*
 * A single completion callback whose JSON payload callers may leave out; it then defaults to null.
 */
package com.zalvavio.musicxand.dialog

import org.json.JSONObject

interface ProgressDialogResultListener {
    fun onComplete(jsonObject: JSONObject? = null)
}
