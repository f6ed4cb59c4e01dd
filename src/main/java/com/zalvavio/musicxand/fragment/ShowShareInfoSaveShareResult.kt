/*
 * Runs on the save reply without reading it: it hides and empties the overlay window, then reloads
 * the fragment.
 */
package com.zalvavio.musicxand.fragment

import android.view.View
import android.widget.FrameLayout
import com.zalvavio.musicxand.R
import org.json.JSONObject

class ShowShareInfoSaveShareResult(
        private val fragment: BrowserFragment
) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        // The view!! throws if the fragment has no view at this point.
        fragment.view!!.findViewById<FrameLayout>(R.id.overlayWindow)
                .visibility = View.GONE
        fragment.view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
        fragment.reload()
    }

}
