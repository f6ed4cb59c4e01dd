/*
 * Restores a stored scaled integer. It is shown divided by fmtDiv, with as many decimals as that
 * power of ten has zeros, and kept unscaled in entry.intValue.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.EditText
import java.util.Locale

class FreqStepperReset(
    private val entry: FormView.FormEntryHolder,
    private val textView: EditText,
    private val value: Int,
    private val fmtDiv: Int
) : () -> Unit {
    override fun invoke() {
        // For example, 8750 with fmtDiv 100 shows 87.50; any other divisor shows no decimals.
        val numDecimal = when(fmtDiv) {
            10 -> 1
            100 -> 2
            1000 -> 3
            else -> 0
        }
        textView.setText(String.format(Locale.ROOT, "%.${numDecimal}f", value.toFloat() / fmtDiv))
        entry.intValue = value
    }
}
