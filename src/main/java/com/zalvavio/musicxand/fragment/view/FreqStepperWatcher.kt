/*
 * Converts typed text back into the scaled integer that FreqStepperReset displays, and keeps the
 * stored value within minValue..maxValue.
 */
package com.zalvavio.musicxand.fragment.view

import android.text.Editable
import android.text.TextWatcher
import kotlin.math.max
import kotlin.math.min

class FreqStepperWatcher(
    private val entry: FormView.FormEntryHolder,
    private val minValue: Int,
    private val maxValue: Int,
    private val fmtDiv: Int
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val floatValue = s.toString().toFloatOrNull()
        // Empty or unparsable text falls back to minValue. Otherwise the number is scaled and
        // truncated, so 87.5 with fmtDiv 100 gives 8750.
        val freq = if (floatValue == null) minValue else (floatValue * fmtDiv).toInt()
        // Clamping means 200.0 with fmtDiv 100 and maxValue 10800 stores 10800, not 20000.
        entry.intValue = max(minValue, min(maxValue, freq))
    }
}
