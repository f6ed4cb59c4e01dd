/*
 * Asks whether to load everything or only a set number of items, and reports the choice through
 * onConfig. A non-positive starting value selects "all" with 1000 prefilled. A positive value
 * selects partial, fills in that number and shows the count field. Apply passes -1 for "all", or
 * else the typed count.
 */
package com.zalvavio.musicxand.dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zalvavio.musicxand.R
import android.widget.EditText
import android.widget.RadioButton

class LoadPartiallyDialog(
    context: Context,
    loadPartially: Int,
    private val onConfig: (loadOrg:Int) -> Unit
): BaseDialog(
    context,
    R.layout.dialog_loadpartially,
    context.getString(R.string.Load_Config),
    false,
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.WRAP_CONTENT
)
{
    private val editLoadCount get() = findViewById<EditText>(R.id.editLoadCount)
    private val radioLoadAll get() = findViewById<RadioButton>(R.id.radioLoadAll)
    private val radioLoadPartial get() = findViewById<RadioButton>(R.id.radioLoadPartial)

    init{
        if (loadPartially <= 0){
            editLoadCount.setText("1000")
            radioLoadAll.isChecked = true
            radioLoadPartial.isChecked = false
        }
        else {
            editLoadCount.setText(loadPartially.toString())
            radioLoadAll.isChecked = false
            radioLoadPartial.isChecked = true
            editLoadCount.visibility = View.VISIBLE
        }

        // The count field is shown only while the partial option is checked.
        radioLoadPartial.setOnCheckedChangeListener{ button, isChecked->
            editLoadCount.visibility = if(isChecked) View.VISIBLE else View.GONE
        }
    }

    override fun onApplyBtnClicked() {
        // If the text is not a valid integer, Apply returns early, so the dialog stays open and
        // onConfig is not called. For example, "250" passes 250, while "abc" does nothing.
        val loadCount = if (radioLoadAll.isChecked) -1 else editLoadCount.text.toString().toIntOrNull() ?: return
        // The dialog is dismissed before the callback, so onConfig runs with it already closing.
        dismiss()

        onConfig(loadCount)
    }

    override fun onCancelBtnClicked() {
        dismiss()
    }
}
