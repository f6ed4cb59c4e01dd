/*
 * Debounces search input: each edit stores the text as the keyword, or null when it is blank, then
 * cancels and reschedules message 1 for 300 ms later, so a burst of edits sends only one message.
 */
package com.zalvavio.musicxand.fragment

import android.text.Editable
import android.text.TextWatcher

class MusicDBSearchTextWatcher(val fragment:MusicDBFragment): TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val str = s.toString()
        fragment.searchKeyword = if(str.isBlank()) null else str
        fragment.searchHandler?.removeMessages(1)
        fragment.searchHandler?.sendEmptyMessageDelayed(1, 300L)
    }

}
