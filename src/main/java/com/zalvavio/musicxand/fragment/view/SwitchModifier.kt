/*
 * Only the exact String On turns the switch on; anything else, such as true or 1, turns it off.
 * The entry then gets 1 and On, or 0 and Off.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.Switch

class SwitchModifier(
    private val switch: Switch,
    private val entry: FormView.FormEntryHolder
) : (Any) -> Unit {
    override fun invoke(value: Any) {
        switch.isChecked = value == "On"
        entry.intValue = if (switch.isChecked) 1 else 0
        entry.strValue = if (switch.isChecked) "On" else "Off"
    }
}
