/*
 * Shows a list of choices as tappable text rows, each followed by a 1 dp divider, inside the base
 * dialog's content area. Each pair gives a key, which is reported back, and a title, which is
 * displayed. Tapping a row closes the dialog and then passes that row's key to the selection
 * handler. The Apply button is hidden, so Cancel is the only other way out.
 */
package com.zalvavio.musicxand.dialog

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Util

import kotlin.Pair

class SimpleSelectorDialog(
        context: Context,
        selectionList: List<Pair<String, String>>,
        selectionHandler: SelectionHandler
) : BaseDialog(context, 0, "", false, -1, -2) {

    interface SelectionHandler {
        fun onSelect(key: String)
    }

    init {

        // A single drawable instance is shared as the background of every divider.
        val divColor = ShapeDrawable(RectShape())
        divColor.paint.color = context.resources.getColor(R.color.bgcolor_darkgray)

        val content = findViewById<LinearLayout>(R.id.dialog_content)
        // Rows keep the list's order. An empty list leaves only the Cancel button; rows that share
        // a key report the same key.
        for (selection in selectionList) {

            val key = selection.first
            val title = selection.second
            val selector = TextView(context)
            content.addView(selector)

            selector.background = null
            selector.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    context.resources.getDimension(R.dimen.textsize_content_biggest)
            )

            selector.setTextColor(context.resources.getColor(android.R.color.black))
            selector.gravity = Gravity.CENTER
            selector.text = title

            // The layout params are created by addView, which is why margins are set only after
            // the view is added.
            val layoutParams = selector.layoutParams as LinearLayout.LayoutParams
            layoutParams.topMargin = Util.dpToPx(context, 7f)
            layoutParams.bottomMargin = Util.dpToPx(context, 7f)

            // Divider
            val divider = ImageView(context)
            content.addView(divider)
            divider.background = divColor

            val divLayoutParams = divider.layoutParams as LinearLayout.LayoutParams
            divLayoutParams.topMargin = 0
            divLayoutParams.bottomMargin = 0
            divLayoutParams.leftMargin = 0
            divLayoutParams.rightMargin = 0
            divLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            divLayoutParams.height = Util.dpToPx(context, 1f)

            // Each listener captures its own row's key.
            selector.setOnClickListener {
                dismiss()
                selectionHandler.onSelect(key)
            }
        }
        applyBtn.visibility = View.GONE
    }

    fun setTitleText(titleText: String) {
        findViewById<TextView>(R.id.dialog_title).text = titleText
    }

    override fun onApplyBtnClicked() {
        dismiss()
    }

    override fun onCancelBtnClicked() {
        dismiss()
    }
}
