/*
 * Enables or disables every address field at once, following the flag.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.EditText

class IpAddressEditable(
    private val et: Array<EditText>
) : (Boolean) -> Unit {
    override fun invoke(editable: Boolean) {
        et.forEach { it.isEnabled = editable }
    }
}
