/*
 * Restores the stored value. Progress is set to value minus minValue, because the bar counts from
 * zero, while the entry and label receive value itself.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.SeekBar
import android.widget.TextView

class SeekBarReset(
    private val entry: FormView.FormEntryHolder,
    private val value: Int,
    private val seekValue: TextView,
    private val seekBar: SeekBar,
    private val minValue: Int
) : () -> Unit {
    override fun invoke() {
        seekBar.progress = value - minValue
        entry.intValue = value
        seekValue.text = value.toString()
    }
}
