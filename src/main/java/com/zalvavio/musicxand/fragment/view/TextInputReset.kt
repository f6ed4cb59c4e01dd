/*
 * Restores the stored text into the field and writes the same text to entry.strValue.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.EditText

class TextInputReset(
    private val entry: FormView.FormEntryHolder,
    private val textEntry: EditText,
    private val value: String
) : () -> Unit {
    override fun invoke() {
        textEntry.setText(value)
        entry.strValue = value
    }
}
