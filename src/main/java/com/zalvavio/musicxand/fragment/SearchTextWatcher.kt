/*
 * Text watcher that stores the typed search keyword on SubFragment and schedules message 1 on the
 * fragment's search handler; only afterTextChanged does any work.
 */
package com.zalvavio.musicxand.fragment

import android.text.Editable
import android.text.TextWatcher

class SearchTextWatcher(private val fragment: SubFragment) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val keyword = s.toString()
        // Text that is empty or only whitespace clears the keyword to null.
        fragment.searchKeyword = if (keyword.isBlank()) {
            null
        } else {
            keyword
        }
        // debounce: only the last change within 300 ms triggers the search
        fragment.searchHandler?.removeMessages(1)
        fragment.searchHandler?.sendEmptyMessageDelayed(1, 300)
    }
}
