/*
 * Fills in the song and file totals of one directory row once its info dialog completes, storing
 * two summary strings in that row's dictionary and redrawing only that row.
 */
package com.zalvavio.musicxand.fragment

import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.dialog.ProgressDialogResultListener
import org.json.JSONObject

internal class DirInfoDialogListener(private val dic: Dictionary, private val fragment: BrowserFragment, private val pos: Int) : ProgressDialogResultListener {
    override fun onComplete(jsonObject: JSONObject?) {
        // The reply must be non-null; a missing count reads as 0 and gives "0 Songs", while 12
        // gives "12 Songs/" followed by the SongSize text.
        val songCnt = jsonObject!!.optInt("SongCnt", 0)
        val str0 = if (songCnt > 0) {
            songCnt.toString() + " Songs/" + jsonObject.optString("SongSize")
        } else {
            "0 Songs"
        }
        val fileCnt = jsonObject.optInt("FileCnt", 0)
        val str1 = if (fileCnt > 0) {
            fileCnt.toString() + " Files/" + jsonObject.optString("FileSize")
        } else {
            "0 Files"
        }
        dic.addObject("Bot", str0)
        dic.addObject("Bot2", str1)
        fragment.mAdapter.notifyItemChanged(pos)
    }
}
