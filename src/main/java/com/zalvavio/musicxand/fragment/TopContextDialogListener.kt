/*
 * Progress dialog completion callback that reloads the fragment, ignoring the JSON result, which
 * may be null.
 */
package com.zalvavio.musicxand.fragment

import com.zalvavio.musicxand.dialog.ProgressDialogResultListener
import org.json.JSONObject

class TopContextDialogListener(private val fragment: SubFragment): ProgressDialogResultListener {
    override fun onComplete(jsonObject: JSONObject?) {
        fragment.reload()
    }
}
