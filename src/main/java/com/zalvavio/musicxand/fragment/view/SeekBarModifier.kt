/*
 * Sets the slider from outside. The value must be an Int, or the cast throws. It is clamped to
 * minValue..maxValue and stored as progress offset by minValue: with 10..100, 150 becomes 100 at
 * progress 90.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.SeekBar
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min

class SeekBarModifier(
    private val minValue: Int,
    private val maxValue: Int,
    private val entry: FormView.FormEntryHolder,
    private val seekValue: TextView,
    private val seekBar: SeekBar
) : (Any) -> Unit {
    override fun invoke(value: Any) {
        val newValue = max(minValue, min(maxValue, value as Int))
        seekBar.progress = newValue - minValue
        entry.intValue = newValue
        seekValue.text = newValue.toString()
    }
}
