/*
 * Selects the given index, which must be an Int or the cast throws. An index outside values leaves
 * entry.strValue null.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.Spinner

class SpinnerModifier(
    private val values: ArrayList<String>,
    private val spinner: Spinner,
    private val entry: FormView.FormEntryHolder
) : (Any) -> Unit {
    override fun invoke(value: Any) {
        val index = value as Int
        spinner.setSelection(index)
        entry.intValue = index
        entry.strValue = values.getOrNull(index)
    }
}
