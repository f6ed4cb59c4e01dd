/*
 * When a rename dialog finishes, reloads the whole fragment listing; the returned JSON is not
 * read.
 */
package com.zalvavio.musicxand.fragment

import com.zalvavio.musicxand.dialog.ProgressDialogResultListener
import org.json.JSONObject

class RenameCompleteListener(private val fragment : MusicDBFragment)
    : ProgressDialogResultListener{
    override fun onComplete(jsonObject: JSONObject?) {
        fragment.reload()
    }
}
