/*
 * Mirrors an edit field into a form holder. After every edit, the field's full text replaces
 * holder.value, so the holder follows what is shown.
 */
package com.zalvavio.musicxand.fragment.setup

import android.text.Editable
import android.text.TextWatcher

class EditableTextWatcher(
    private val holder: PopupForm.InputFormHolder
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        holder.value = s.toString()
    }
}
