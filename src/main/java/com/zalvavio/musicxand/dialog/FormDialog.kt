/*
 * Wraps a FormView layout in a BaseDialog with optional custom button labels, and reads the
 * entered values back by key. Callers open it through show(handler). The handler's Boolean result
 * decides whether Apply closes the dialog, and with no handler Apply simply closes it. Both value
 * getters scan the form's entries for the first entry with a matching key, then fall back from the
 * current value to the original one.
 */
package com.zalvavio.musicxand.dialog

import android.content.Context
import android.view.ViewGroup
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.fragment.view.FormView

class FormDialog(context: Context, dialogTitle: String, applyBtnText: String?, cancelBtnText: String? = null) :
    BaseDialog(
        context,
        R.layout.dialog_form,
        dialogTitle,
        false,
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ) {
    /**
     * A null or blank label leaves that button's existing text unchanged.
     */
    init {
        if(!applyBtnText.isNullOrBlank())
            applyBtn.text = applyBtnText
        if (!cancelBtnText.isNullOrBlank())
            cancelBtn.text = cancelBtnText
    }

    private val formScrollView get() = findViewById<FormView>(R.id.formScrollView)

    fun getFormView(): FormView {
        return formScrollView
    }

    private var onApplyBtnHandler: (() -> Boolean)? = null


    override fun onApplyBtnClicked() {
        if(onApplyBtnHandler != null){
            if(onApplyBtnHandler!!())
                dismiss()
        }else{
            dismiss()
        }
    }

    override fun onCancelBtnClicked() {

        dismiss()
    }
    /**
     * The handler is stored before show(), so Apply clicks during this showing use it. It also
     * stays set for any later plain show() call.
     */
    fun show(onApplyBtnHandler: () -> Boolean) {
        this.onApplyBtnHandler = onApplyBtnHandler
        show()
    }

    fun getStringValue(key: String): String? {
        var neededEntry: FormView.FormEntryHolder? = null
        for(entryHolder in formScrollView.getAllFormEntries()){
            if(key == entryHolder.key){
                neededEntry = entryHolder
                break
            }
        }
        // Returns the edited string if present, else the original one, and null when no entry has
        // the key.
        val value = neededEntry?.strValue?:neededEntry?.strOrgValue

        return value
    }

    fun getIntValue(key: String): Int? {
        var neededEntry: FormView.FormEntryHolder? = null
        for(entryHolder in formScrollView.getAllFormEntries()){
            if(key == entryHolder.key){
                neededEntry = entryHolder
                break
            }
        }
        // Uses the same current-then-original fallback as getStringValue, so an unknown key yields
        // null.
        val value = neededEntry?.intValue?:neededEntry?.intOrgValue

        return value
    }
}
