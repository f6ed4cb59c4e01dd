/*
 * Callback for a delete confirmation reply that ignores the JSON content and only reloads the
 * browser fragment.
 */
package com.zalvavio.musicxand.fragment

import org.json.JSONObject

internal class DeleteConfirmResultListener(private val fragment: BrowserFragment) : (JSONObject) -> Unit {
    override fun invoke(parsingJsonObj: JSONObject) {
        fragment.reload()
    }
}
