/*
 * Selects the stored index again and restores the entry's number and text. An index past the end
 * of values stores null text.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.Spinner

class SpinnerReset(
    private val spinner: Spinner,
    private val index: Int,
    private val entry: FormView.FormEntryHolder,
    private val values: ArrayList<String>
) : () -> Unit {
    override fun invoke() {
        spinner.setSelection(index)
        entry.intValue = index
        entry.strValue = values.getOrNull(index)
    }
}
