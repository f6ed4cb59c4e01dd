/*
 * Enables or disables the time picker according to the flag passed in.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.TimePicker

class TimePickerEditable(
    private val timePicker: TimePicker
) : (Boolean) -> Unit {
    override fun invoke(editable: Boolean) {
        timePicker.isEnabled = editable
    }
}
