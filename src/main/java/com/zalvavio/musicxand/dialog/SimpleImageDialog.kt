/*
 * Shows one image in a square dialog sized to 80 percent of the display's shorter side. The image
 * view is built in code and added to the base dialog's content area. Glide loads the full image
 * and falls back to the thumbnail if that load fails. When no full image URL is given, it loads
 * the thumbnail directly. Apply closes the dialog and then calls the caller's OK handler; Cancel
 * only closes it.
 */
package com.zalvavio.musicxand.dialog

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.zalvavio.musicxand.GlideApp
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.Util

import kotlin.math.min

class SimpleImageDialog(
        context: Context,
        imageUrl: String,
        thumbUrl: String,
        private val okHandler: OkHandler
) : BaseDialog(context, 0, "", false, -1, -2) {
    init {
        val content = findViewById<LinearLayout>(R.id.dialog_content)
        val imageView = ImageView(context)
        content.addView(imageView)

        imageView.background = null

        val layoutParams = imageView.layoutParams as LinearLayout.LayoutParams
        // Using the shorter side keeps the square on screen in either orientation. Example: a
        // 1080×1920 display gives min 1080 × 80 / 100 = 864 px.
        val dialogSize = min(Util.getDisplayHeight(Util.getMainActivity(context)!!),
                Util.getDisplayWidth(Util.getMainActivity(context)!!)) * 80 / 100
        layoutParams.topMargin = Util.dpToPx(context, 20f)
        layoutParams.bottomMargin = Util.dpToPx(context, 20f)
        layoutParams.leftMargin = Util.dpToPx(context, 20f)
        layoutParams.rightMargin = Util.dpToPx(context, 20f)
        layoutParams.gravity = Gravity.CENTER
        layoutParams.width = dialogSize
        layoutParams.height = dialogSize

        imageView.scaleType = ImageView.ScaleType.FIT_CENTER

        // The placeholder is shown until Glide replaces it.
        imageView.setImageResource(R.drawable.noart)
        // A blank full-image URL skips straight to the thumbnail. If the full load fails, the
        // nested error request tries the thumbnail with the same cache signature.
        if (imageUrl.isNotBlank()) {
            GlideApp.with(context)
                    .load(imageUrl)
                    .signature(Global.getGlideSignature())
                    .error(
                            GlideApp.with(context)
                                    .load(thumbUrl)
                                    .signature(Global.getGlideSignature()))
                    .fallback(R.drawable.noart)
                    .apply(RequestOptions().fitCenter())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)
        }
        else {
            GlideApp.with(context)
                    .load(thumbUrl)
                    .signature(Global.getGlideSignature())
                    .fallback(R.drawable.noart)
                    .apply(RequestOptions().fitCenter())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)
        }
    }

    fun setTitleText(titleText: String) {
        findViewById<TextView>(R.id.dialog_title).text = titleText
    }

    /**
     * Dismisses before calling the handler, so the handler runs after the dialog has closed.
     */
    override fun onApplyBtnClicked() {
        dismiss()
        okHandler.onOk()
    }

    override fun onCancelBtnClicked() {
        dismiss()
    }

    interface OkHandler {
        fun onOk()
    }
}
