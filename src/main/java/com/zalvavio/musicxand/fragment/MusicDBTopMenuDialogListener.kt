package com.zalvavio.musicxand.fragment

import com.zalvavio.musicxand.dialog.ProgressDialogResultListener

import org.json.JSONObject

class MusicDBTopMenuDialogListener(val fragment:MusicDBFragment):
        ProgressDialogResultListener {
    override fun onComplete(jsonObject: JSONObject?) {
        // The listing is read again from the device, so its rows, checks and count are the
        // device's.
        fragment.reload()
    }
}
