/*
 * Puts the picker back on the stored calendar's date and writes that date to the entry as
 * yyyy-MM-dd. Calendar.MONTH is zero-based, which matches what updateDate expects, so no offset is
 * applied.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.DatePicker
import java.text.SimpleDateFormat
import java.util.Calendar

class DatePickerReset(
    private val entry: FormView.FormEntryHolder,
    private val datePicker: DatePicker,
    private val calendar: Calendar
) : () -> Unit {
    override fun invoke() {
        datePicker.updateDate(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        entry.strValue = SimpleDateFormat("yyyy-MM-dd").format(calendar.time)
    }
}
