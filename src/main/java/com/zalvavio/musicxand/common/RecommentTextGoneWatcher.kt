/*
 * Watches an EditText and, whenever its text becomes empty while recomFlag is true, clears and
 * hides the given TextView and sets the EditText's padding to 10 pixels on the left and 0
 * elsewhere.
 */
package com.zalvavio.musicxand.common

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

/**
 * 输入框为空时，清空并隐藏推荐文本
 */
class RecommentTextGoneWatcher(
    private val recomFlag: Boolean,
    private val textView: TextView,
    private val editText: EditText
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (s.length == 0 && recomFlag) {
            //如果没有输入内容
            textView.text = ""
            textView.visibility = View.GONE
            editText.setPadding(10, 0, 0, 0)
        }
    }

    override fun afterTextChanged(s: Editable) {}
}
