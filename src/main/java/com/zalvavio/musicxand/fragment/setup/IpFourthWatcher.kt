/*
 * Handles the last address part like the other part watchers: it writes index 3 and rejoins
 * holder.value, so parts 192, 168, 0 and 7 give 192.168.0.7. It moves focus nowhere, because no
 * field follows.
 */
package com.zalvavio.musicxand.fragment.setup

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class IpFourthWatcher(
    private val ipArr: Array<String>,
    private val etField: EditText,
    private val holder: PopupForm.InputFormHolder
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        ipArr[3] = etField.text.toString()
        holder.value = ipArr.joinToString(".")
    }
}
