/*
 * Submit action for the new-playlist overlay form: it reads Name and Desc, posts a Qobuz Add
 * Playlist command through a loading request, and when the result arrives it closes the overlay
 * and reloads the fragment.
 */
package com.zalvavio.musicxand.fragment

import android.view.View
import android.widget.FrameLayout
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.fragment.view.OverlayFormView

class IServiceQobuzFragmentOpenNewPlaylistAction(private val view: OverlayFormView, private val fragment: IServiceQobuzFragment) : () -> Unit {
    override fun invoke() {
        // The !! throws if the form returns null for either field, so the overlay must define both
        // Name and Desc.
        val name = view.getStringValue("Name")!!
        val desc = view.getStringValue("Desc")!!
        // If either value is blank, nothing is sent and the overlay stays open for correction.
        if (name.isNotBlank() && desc.isNotBlank()) {
            val send = HttpRequestPostJson.buildJsonObjectCmd2(fragment.mainActivity, "Qobuz", "Add", "Playlist")
            send.put("Name", name)
            send.put("Desc", desc)
            val http = HttpRequestPostJson.buildLoadingNow(fragment.mainActivity, send, fragment.newHttpResultHandler({
                    parsingJsonObj -> parsingJsonObj.let {
                        // The overlay is hidden and emptied before the reload, so the refreshed
                        // list is not left behind the form.
                        fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
                        fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
                        fragment.reload()
                    }
                }))
            http.start()
        }
    }
}
