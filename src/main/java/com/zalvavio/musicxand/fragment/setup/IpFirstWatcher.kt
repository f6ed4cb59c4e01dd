/*
 * Keeps one part of a four-part address in sync. After each edit it stores the field's text at
 * index in the shared ipArr and rebuilds holder.value by joining all parts with dots. The second
 * and third watchers reuse this class with index 1 and 2.
 */
package com.zalvavio.musicxand.fragment.setup

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

open class IpFirstWatcher(
    private val ipArr: Array<String>,
    private val etField: EditText,
    private val etNext: EditText,
    private val holder: PopupForm.InputFormHolder,
    private val index: Int = 0
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        ipArr[index] = etField.text.toString()
        holder.value = ipArr.joinToString(".")
        // Focus jumps to the next part as soon as three characters are typed.
        if (etField.text.length >= 3) etNext.requestFocus()
    }
}
