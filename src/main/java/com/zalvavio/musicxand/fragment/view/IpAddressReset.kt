/*
 * Writes each stored part back into its field, then joins all parts with dots into the entry.
 * ipint needs at least as many items as et.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.EditText

class IpAddressReset(
    private val entry: FormView.FormEntryHolder,
    private val et: Array<EditText>,
    private val ipint: IntArray
) : () -> Unit {
    override fun invoke() {
        for (i in et.indices) {
            et[i].setText(ipint[i].toString())
        }
        entry.strValue = ipint.joinToString(".")
    }
}
