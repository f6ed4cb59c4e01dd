/*
 * Enables or disables the date picker according to the flag passed in.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.DatePicker

class DatePickerEditable(
    private val datePicker: DatePicker
) : (Boolean) -> Unit {
    override fun invoke(editable: Boolean) {
        datePicker.isEnabled = editable
    }
}
