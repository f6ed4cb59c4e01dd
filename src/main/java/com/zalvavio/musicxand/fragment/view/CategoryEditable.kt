/*
 * When invoked with the editable flag, switches the text field and its choice button on or off
 * together.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.EditText
import android.widget.ImageButton

class CategoryEditable(
    private val textEntry: EditText,
    private val choiceButton: ImageButton
) : (Boolean) -> Unit {
    override fun invoke(editable: Boolean) {
        textEntry.isEnabled = editable
        choiceButton.isEnabled = editable
    }
}
