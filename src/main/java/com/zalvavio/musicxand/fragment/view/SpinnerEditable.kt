/*
 * Enables or disables the spinner according to the flag.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.Spinner

class SpinnerEditable(
    private val spinner: Spinner
) : (Boolean) -> Unit {
    override fun invoke(editable: Boolean) {
        spinner.isEnabled = editable
    }
}
