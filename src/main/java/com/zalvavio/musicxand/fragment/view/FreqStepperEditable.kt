/*
 * Switches the number field and both step buttons on or off together, so a disabled stepper takes
 * neither typed nor stepped input.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.Button
import android.widget.EditText

class FreqStepperEditable(
    private val textView: EditText,
    private val buttonMinus: Button,
    private val buttonPlus: Button
) : (Boolean) -> Unit {
    override fun invoke(editable: Boolean) {
        textView.isEnabled = editable
        buttonMinus.isEnabled = editable
        buttonPlus.isEnabled = editable
    }
}
