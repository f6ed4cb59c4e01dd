/*
 * Runs when a reservation request succeeds. It hides and empties the overlay form, and only in
 * edit mode does it reload the fragment.
 */
package com.zalvavio.musicxand.fragment

import android.view.View
import android.widget.FrameLayout
import com.zalvavio.musicxand.R
import org.json.JSONObject

internal class ReserveRecordSetResultAction(private val fragment: IServiceFragment, private val isEditMode:Boolean)
    : (JSONObject)->Unit {
    override fun invoke(it: JSONObject) {
        //hide overlay
        fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
        fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
        if (isEditMode) fragment.reload()
    }
}
