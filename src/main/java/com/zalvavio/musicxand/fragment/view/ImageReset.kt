/*
 * Reloads the stored image into the view through Glide and records its source string in the entry.
 * The request fits the image centered, cross-fades it in, and has noart as its fallback drawable.
 * The signature from Global becomes part of Glide's cache key, so changing that signature makes
 * Glide load again instead of reusing a cached image.
 */
package com.zalvavio.musicxand.fragment.view

import android.widget.ImageView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.zalvavio.musicxand.GlideApp
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Global

class ImageReset(
    private val entry: FormView.FormEntryHolder,
    private val formView: FormView,
    private val value: String,
    private val imageView: ImageView
) : () -> Unit {
    override fun invoke() {
        GlideApp.with(formView.context)
            .load(value)
            .signature(Global.getGlideSignature())
            .fallback(R.drawable.noart)
            .apply(RequestOptions().fitCenter())
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(imageView)
        entry.strValue = value
    }
}
