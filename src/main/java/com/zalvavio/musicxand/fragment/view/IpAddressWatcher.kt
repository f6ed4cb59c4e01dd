/*
 * After each edit, parses its own field into ipint at index, then rejoins all parts into
 * entry.strValue.
 */
package com.zalvavio.musicxand.fragment.view

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class IpAddressWatcher(
    private val ipint: IntArray,
    private val index: Int,
    private val editText: EditText,
    private val et: Array<EditText>,
    private val entry: FormView.FormEntryHolder
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // Empty or non-numeric text counts as 0, so fields holding 10, nothing, 0 and 5 produce
        // 10.0.0.5.
        ipint[index] = editText.text.toString().toIntOrNull() ?: 0
        entry.strValue = ipint.joinToString(".")
    }
}
