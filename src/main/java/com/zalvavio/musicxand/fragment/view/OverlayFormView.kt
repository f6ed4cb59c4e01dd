/*
 * Acts as a dialog-style form container: a title TextView, apply and cancel buttons, and a
 * FormView with id formScrollView, all expected among its children. Each add method finds that
 * FormView by id on every call, forwards its arguments unchanged and returns the FormEntryHolder
 * the FormView creates. Callers keep those holders for later calls such as setImageClickHandler.
 * Values are read back by key after the user edits them. The layout must contain all these ids, or
 * the lookups return null and the calls throw.
 */
package com.zalvavio.musicxand.fragment.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.data.cmd.common.Category

class OverlayFormView : LinearLayout {
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)
    /**
     * With no style given, no default style attribute is used.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * All constructors chain to the four-argument super, which receives 0 for any style argument
     * left out.
     */
    constructor(context: Context) : this(context, null)

    /**
     * The lookup is repeated in each method instead of being cached, so it always finds whatever
     * FormView is present under that id at call time.
     */
    fun alignLabels() {
        findViewById<FormView>(R.id.formScrollView).alignLabels()
    }

    fun addText(key: String, value: String): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addText(key, value)
    }
    fun addLabeledText(label: String, key: String, value: String): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addLabeledText(label, key, value)
    }
    fun addHidden(key: String, value: String): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addHidden(key, value)
    }

    fun addSeekBar(label: String, key: String, showLabel: Boolean, minValue: Int, maxValue: Int, value: Int) : FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addSeekBar(label, key, showLabel, minValue, maxValue, value)
    }

    fun addSpinner(label: String, key: String, values: ArrayList<String>, index: Int, onSelected: ((Int, String?) -> Unit)? = null) : FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addSpinner(label, key, values, index, onSelected)
    }

    fun addIpAddress(key: String, value: String): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addIpAddress(key, value)
    }

    fun addTextInputNormal(label: String, key: String, value: String): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addTextInput(label, key, value, FormView.TextInputType.Normal)
    }
    fun addTextInputPassword(label: String, key: String, value: String): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addTextInput(label, key, value, FormView.TextInputType.Password)
    }
    fun addTextInputDigits(label: String, key: String, value: String): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addTextInput(label, key, value, FormView.TextInputType.Digits)
    }

    fun addTimePicker(key: String, value: String, militaryTime: Boolean = false): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addTimePicker(key, value, militaryTime)
    }

    fun addDatePicker(key: String, value: String): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addDatePicker(key, value)
    }

    fun addSwitch(label: String, key: String, value: String): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addSwitch(label, key, value)
    }

    /**
     * The holder should be one returned by addImage, so the click is tied to that image entry.
     */
    fun setImageClickHandler(holder: FormView.FormEntryHolder, onClick: () -> Unit) {
        findViewById<FormView>(R.id.formScrollView).setImageClickHandler(holder, onClick)
    }

    fun addImage(label: String, key: String, value: String, onClick: (() -> Unit)? = null): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addImage(label, key, value, onClick)
    }

    fun addCategorySelector(label: String, key: String, value: String, category: Category, keyWithID: String? = null): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addCategorySelector(label, key, value, category, keyWithID)
    }

    fun addCustomSelector(label: String, key: String, value: String, editable: Boolean, onClickMore: (String, ((ArrayList<String>) -> Unit)) -> Unit, onSelected: ((String) -> Unit)? = null): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addCustomSelector(label, key, value, editable, onClickMore, onSelected)
    }

    fun addFreqStepper(label: String, unit: String, key: String, value: Int, minValue: Int, maxValue: Int, stepValue: Int, fmtDiv: Int): FormView.FormEntryHolder {
        return findViewById<FormView>(R.id.formScrollView).addFreqStepper(label, unit, key, value,minValue,maxValue, stepValue, fmtDiv)
    }

    /**
     * Entries are scanned in FormView order, and the first one whose key matches wins. A null
     * strValue falls back to strOrgValue. The result is null when no entry has the key or both
     * values are null.
     */
    fun getStringValue(key: String): String? {
        for(holder in findViewById<FormView>(R.id.formScrollView).getAllFormEntries()) {
            if(key == holder.key) {
                return holder.strValue ?: holder.strOrgValue
            }
        }
        return null
    }
    /**
     * Same search as getStringValue, but over the integer fields: intValue first, then
     * intOrgValue.
     */
    fun getIntValue(key: String): Int? {
        for(holder in findViewById<FormView>(R.id.formScrollView).getAllFormEntries()) {
            if(key == holder.key) {
                return holder.intValue ?: holder.intOrgValue
            }
        }
        return null
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.dialog_title).text = title
    }

    /**
     * A null title keeps the button's current text. The click listener is replaced on every call.
     */
    fun setApplyButton(title: String?, onClick: () -> Unit) {
        title?.apply {
            findViewById<Button>(R.id.dialog_apply_btn).text = title
        }
        findViewById<Button>(R.id.dialog_apply_btn).setOnClickListener { onClick.invoke() }
    }
    /**
     * A null onClick leaves any listener already on the cancel button untouched, while a null
     * title keeps its current text.
     */
    fun setCancelButton(title: String?, onClick: (() -> Unit)?) {
        title?.apply {
            findViewById<Button>(R.id.dialog_cancel_btn).text = title
        }
        onClick?.apply {
            findViewById<Button>(R.id.dialog_cancel_btn).setOnClickListener { onClick.invoke() }
        }
    }
}
