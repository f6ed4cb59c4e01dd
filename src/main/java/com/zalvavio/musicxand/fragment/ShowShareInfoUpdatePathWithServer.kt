/*
 * Callback for a form value change. It forwards serverIpMap, pathHolder, the form's current Server
 * value and the new value to BrowserFragment.showShareInfoOnPathUpdated.
 */
package com.zalvavio.musicxand.fragment

import com.zalvavio.musicxand.fragment.view.FormView
import com.zalvavio.musicxand.fragment.view.OverlayFormView
import kotlin.jvm.internal.Ref

class ShowShareInfoUpdatePathWithServer(
    private val view: OverlayFormView,
    private val serverIpMap: HashMap<String, String>,
    private val pathHolder: Ref.ObjectRef<FormView.FormEntryHolder>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // A missing Server field is passed as an empty string.
        val server = view.getStringValue("Server") ?: ""
        BrowserFragment.showShareInfoOnPathUpdated(
            serverIpMap,
            pathHolder,
            server,
            value)
    }
}
