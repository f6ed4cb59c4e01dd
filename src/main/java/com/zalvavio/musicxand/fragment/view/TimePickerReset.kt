/*
 * Splits the stored hour:minute text at the colon; a missing or non-numeric part becomes 0, so 7
 * gives 07:00. The entry gets the zero-padded time the picker now shows.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.TimePicker

class TimePickerReset(
    private val entry: FormView.FormEntryHolder,
    private val value: String,
    private val formView: FormView,
    private val timePicker: TimePicker
) : () -> Unit {
    override fun invoke() {
        val parts = value.split(":")
        timePicker.hour = parts[0].toIntOrNull() ?: 0
        timePicker.minute = parts.getOrNull(1)?.toIntOrNull() ?: 0
        entry.strValue = String.format("%02d:%02d", timePicker.hour, timePicker.minute)
    }
}
