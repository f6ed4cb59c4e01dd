/*
 * Enables or disables the switch according to the flag.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.Switch

class SwitchEditable(
    private val switch: Switch
) : (Boolean) -> Unit {
    override fun invoke(editable: Boolean) {
        switch.isEnabled = editable
    }
}
