/*
 * Enables or disables the seek bar according to the flag.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.SeekBar

class SeekBarEditable(
    private val seekBar: SeekBar
) : (Boolean) -> Unit {
    override fun invoke(editable: Boolean) {
        seekBar.isEnabled = editable
    }
}
