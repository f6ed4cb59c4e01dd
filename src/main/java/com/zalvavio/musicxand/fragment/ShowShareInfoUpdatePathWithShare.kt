/*
 * Callback for a form value change. It calls BrowserFragment.showShareInfoOnPathUpdated with the
 * new value as the third argument and the form's Share value as the fourth.
 */
package com.zalvavio.musicxand.fragment

import com.zalvavio.musicxand.fragment.view.FormView
import com.zalvavio.musicxand.fragment.view.OverlayFormView
import kotlin.jvm.internal.Ref

class ShowShareInfoUpdatePathWithShare(
    private val view: OverlayFormView,
    private val serverIpMap: HashMap<String, String>,
    private val pathHolder: Ref.ObjectRef<FormView.FormEntryHolder>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // A missing Share field is passed as an empty string.
        val server = view.getStringValue("Share") ?: ""
        BrowserFragment.showShareInfoOnPathUpdated(
            serverIpMap,
            pathHolder,
            value,
            server)
    }
}
