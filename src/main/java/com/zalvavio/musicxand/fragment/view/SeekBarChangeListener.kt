/*
 * Tracks a seek bar whose progress starts at zero for minValue. Every progress change updates the
 * entry and the label at once, while onChange, when given, fires only when the finger lifts, with
 * the final value.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.SeekBar
import android.widget.TextView

class SeekBarChangeListener(
    private val minValue: Int,
    private val entry: FormView.FormEntryHolder,
    private val seekValue: TextView,
    private val onChange: ((Int) -> Unit)?
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val value = progress + minValue
        entry.intValue = value
        seekValue.text = value.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        onChange?.invoke(seekBar.progress + minValue)
    }
}
