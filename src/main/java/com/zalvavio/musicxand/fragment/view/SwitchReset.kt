/*
 * Restores the stored state: only the text On checks the switch, and the entry then holds 1 and
 * On, otherwise 0 and Off.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.Switch

class SwitchReset(
    private val switch: Switch,
    private val value: String,
    private val entry: FormView.FormEntryHolder
) : () -> Unit {
    override fun invoke() {
        switch.isChecked = value == "On"
        entry.intValue = if (switch.isChecked) 1 else 0
        entry.strValue = if (switch.isChecked) "On" else "Off"
    }
}
