/*
 * Shows a dialog with one text field, and a second optional line with its own label and field.
 * Callers attach click listeners for Apply and Cancel and read the typed text with the getters.
 * The shorter constructor passes nulls for the second line, so that line keeps the layout's
 * default state. Either button first calls its listener, if one is set, and then dismisses the
 * dialog.
 */
package com.zalvavio.musicxand.dialog

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.zalvavio.musicxand.R

class SimpleInputDialog(
        context: Context,
        title: String,
        defaultText: String,
        labelText: String?,
        defaultText2: String?,
        labelText2: String?,
        applyBtnName: String?,
        cancelBtnName: String?
) : BaseDialog(context, R.layout.dialog_simpleinput, title, false, -1, -2) {

    /**
     * Both listeners are optional; when one is unset, its button only dismisses the dialog.
     */
    private var applyBtnClickListener: View.OnClickListener? = null
    private var cancelBtnClickListener: View.OnClickListener? = null

    init {
        findViewById<EditText>(R.id.text_editable).setText(defaultText)

        if (labelText != null) {
            findViewById<TextView>(R.id.text_label).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_label).text = labelText
        } else {
            findViewById<TextView>(R.id.text_label).visibility = View.GONE
        }

        // The second line is shown when either of its values is given. Its label is made visible
        // only when the first label is non-null, and its text is set only when labelText2 is
        // non-null.
        if (defaultText2 != null || labelText2 != null) {
            findViewById<LinearLayout>(R.id.simpleInputLine2).visibility = View.VISIBLE
            if (labelText != null) {
                findViewById<TextView>(R.id.text_label2).visibility = View.VISIBLE
                if (labelText2 != null) {
                    findViewById<TextView>(R.id.text_label2).text = labelText2
                }
            }
            if (defaultText2 != null) {
                findViewById<EditText>(R.id.text_editable2).setText(defaultText2)
            }
        }

        // Null button names keep the base dialog's default captions.
        if (applyBtnName != null) {
            applyBtn.text = applyBtnName
        }

        if (cancelBtnName != null) {
            cancelBtn.text = cancelBtnName
        }
    }

    constructor(
            context: Context,
            title: String,
            defaultText: String,
            labelText: String?,
            applyBtnName: String?,
            cancelBtnName: String?
    ) : this(context, title, defaultText, labelText, null, null, applyBtnName, cancelBtnName) {
    }

    fun setOnApplyBtnClickListener(listener: View.OnClickListener) {
        applyBtnClickListener = listener
    }

    fun setOnCancelBtnClickListener(listener: View.OnClickListener) {
        cancelBtnClickListener = listener
    }

    fun getInputText(): String {
        return findViewById<EditText>(R.id.text_editable).text.toString()
    }

    fun getInputText2(): String {
        return findViewById<EditText>(R.id.text_editable2).text.toString()
    }

    override fun onApplyBtnClicked() {
        // The first edit box is passed as the clicked view. The listener runs before dismiss, so
        // it can still read the input through the getters.
        if (applyBtnClickListener != null) applyBtnClickListener!!.onClick(findViewById<EditText>(R.id.text_editable))
        dismiss()
    }

    override fun onCancelBtnClicked() {
        if (cancelBtnClickListener != null) cancelBtnClickListener!!.onClick(findViewById<EditText>(R.id.text_editable))
        dismiss()
    }
}
