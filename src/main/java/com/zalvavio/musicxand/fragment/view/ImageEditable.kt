/*
 * Looks up the form_image view inside child on each call and toggles whether it is enabled.
 */
package com.zalvavio.musicxand.fragment.view

import android.view.View
import android.widget.ImageView
import com.zalvavio.musicxand.R

class ImageEditable(
    private val child: View
) : (Boolean) -> Unit {
    override fun invoke(editable: Boolean) {
        child.findViewById<ImageView>(R.id.form_image).isEnabled = editable
    }
}
