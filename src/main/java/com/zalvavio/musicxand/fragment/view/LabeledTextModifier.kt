/*
 * Shows any value in the label as its toString text.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.TextView

class LabeledTextModifier(
    private val valView: TextView
) : (Any) -> Unit {
    override fun invoke(value: Any) {
        valView.text = value.toString()
    }
}
