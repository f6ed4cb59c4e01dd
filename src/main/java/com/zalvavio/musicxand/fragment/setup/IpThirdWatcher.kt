/*
 * Same as IpFirstWatcher, bound to the third address part at index 2.
 */
package com.zalvavio.musicxand.fragment.setup

import android.widget.EditText

class IpThirdWatcher(ipArr: Array<String>, etField: EditText, etNext: EditText, holder: PopupForm.InputFormHolder) :
    IpFirstWatcher(ipArr, etField, etNext, holder, 2)
