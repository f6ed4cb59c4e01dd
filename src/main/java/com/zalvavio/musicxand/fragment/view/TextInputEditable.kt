/*
 * Enables or disables the text field according to the flag passed in.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.EditText

class TextInputEditable(
    private val textEntry: EditText
) : (Boolean) -> Unit {
    override fun invoke(editable: Boolean) {
        textEntry.isEnabled = editable
    }
}
