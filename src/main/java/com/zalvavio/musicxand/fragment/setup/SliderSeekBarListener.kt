/*
 * Turns seek bar progress, which starts at zero, into the slider's real value by adding lower,
 * then writes it to the holder and its label. With lower 5, progress 0 gives 5 and progress 10
 * gives 15.
 */
package com.zalvavio.musicxand.fragment.setup

import android.widget.SeekBar
import android.widget.TextView

class SliderSeekBarListener(
    private val lower: Int,
    private val holder: PopupForm.InputFormHolder,
    private val valueTextView: TextView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val value = progress + lower
        holder.value = value.toString()
        valueTextView.text = value.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
