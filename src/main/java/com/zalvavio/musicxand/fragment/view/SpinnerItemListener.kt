/*
 * On each selection, stores the position and its text from values in the entry, then passes both
 * to onSelected if one was given. values must cover every spinner position.
 */
package com.zalvavio.musicxand.fragment.view

import android.view.View
import android.widget.AdapterView

class SpinnerItemListener(
    private val entry: FormView.FormEntryHolder,
    private val values: ArrayList<String>,
    private val onSelected: ((Int, String) -> Unit)?
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        entry.intValue = position
        entry.strValue = values[position]
        onSelected?.invoke(position, values[position])
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
