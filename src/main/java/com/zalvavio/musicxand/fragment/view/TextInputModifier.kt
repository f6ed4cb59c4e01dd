/*
 * Writes the value's toString text both into the field and into entry.strValue, whatever the
 * value's type.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.EditText

class TextInputModifier(
    private val textInputType: FormView.TextInputType,
    private val textEntry: EditText,
    private val entry: FormView.FormEntryHolder
) : (Any) -> Unit {
    override fun invoke(value: Any) {
        textEntry.setText(value.toString())
        entry.strValue = value.toString()
    }
}
