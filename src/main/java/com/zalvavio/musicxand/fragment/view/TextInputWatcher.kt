/*
 * After every edit, copies the field's full text into entry.strValue. The other two callbacks do
 * nothing, because only the final text is needed.
 */
package com.zalvavio.musicxand.fragment.view

import android.text.Editable
import android.text.TextWatcher

class TextInputWatcher(
    private val entry: FormView.FormEntryHolder
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        entry.strValue = s.toString()
    }
}
