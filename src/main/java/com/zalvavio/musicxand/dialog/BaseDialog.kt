/*
 * Base for the app's dialogs: it builds a shared frame with title, apply and cancel buttons,
 * inflates the subclass layout into its content area and sizes the window. Every instance takes a
 * unique id from an atomic counter; show adds it to a static map and dismiss removes it, so
 * dismissAll can close every shown dialog, or on disconnect only those with
 * autoDismissOnDisconnect set. Subclasses supply the two button handlers.
 */
package com.zalvavio.musicxand.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvavio.musicxand.R
import java.util.concurrent.atomic.AtomicInteger

abstract class BaseDialog(context: Context, contentResource: Int, dialogTitle: String, canceledOnTouchOutside: Boolean = false, width: Int = WindowManager.LayoutParams.MATCH_PARENT, height: Int = WindowManager.LayoutParams.MATCH_PARENT, val autoDismissOnDisconnect: Boolean = true) : Dialog(context) {
    private val baseDialogId: Int = dialogIdCounter.getAndIncrement()

    val applyBtn: Button
    val cancelBtn: Button

    companion object {
        private const val marginTop = 10
        private const val marginRight = 5
        private const val marginBottom = 5
        private const val marginLeft = 10
        private val dialogIdCounter = AtomicInteger(1)

        /**
         * Holds only dialogs that have been shown and not yet dismissed, keyed by their id.
         */
        private val dialogMap = HashMap<Int, BaseDialog>()
        private fun registerDialog(dialog: BaseDialog) {
            dialogMap[dialog.baseDialogId] = dialog
        }
        private fun unregisterDialog(dialog: BaseDialog) {
            dialogMap.remove(dialog.baseDialogId)
        }

        /**
         * With onDisconnect true, a dialog with autoDismissOnDisconnect false stays open; with
         * false, every registered dialog is closed.
         */
        fun dismissAll(onDisconnect: Boolean) {
            val removeDialogIds = ArrayList<Int>()

            for (it in dialogMap.keys) {
                if (onDisconnect) {
                    if (dialogMap[it]!!.autoDismissOnDisconnect)
                        removeDialogIds.add(it)
                }
                else
                    removeDialogIds.add(it)
            }

            // Ids are gathered first because dismiss calls unregisterDialog, which would change
            // dialogMap while its keys were being iterated.
            for (it in removeDialogIds) {
                if (dialogMap[it]!!.isShowing)
                    dialogMap[it]!!.dismiss()
            }
        }

        private fun getStatusBarHeight(context: Context): Int {
            // getIdentifier returns 0 when the system dimension is not found, giving a height of
            // 0.
            val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
        }

        private fun getNavigationBarHeight(context: Context): Int {
            val resourceId = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
        }
    }

    init {
        // Colour 0 is fully transparent, so only the frame layout is drawn.
        window!!.setBackgroundDrawable(ColorDrawable(0))
        setCanceledOnTouchOutside(canceledOnTouchOutside)

        setContentView(R.layout.base_dialog_layout)

        // Starts from the window's current attributes and overrides only width and height, both
        // MATCH_PARENT unless given.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(window!!.attributes)
        layoutParams.width = width
        layoutParams.height = height

        window!!.attributes = layoutParams

        // 0 means no content layout; otherwise it is inflated straight into dialog_content.
        if (contentResource != 0) {
            val contentLayout: LinearLayout = findViewById(R.id.dialog_content)

            layoutInflater.inflate(contentResource, contentLayout, true)
        }

        applyBtn = findViewById(R.id.dialog_apply_btn)
        cancelBtn = findViewById(R.id.dialog_cancel_btn)
        val titleTextView: TextView = findViewById(R.id.dialog_title)

        titleTextView.text = dialogTitle

        applyBtn.setOnClickListener { onApplyBtnClicked() }
        cancelBtn.setOnClickListener { onCancelBtnClicked() }
    }

    override fun show() {
        super.show()

        // Registered only once shown, so dismissAll never touches dialogs that were built but not
        // shown.
        registerDialog(this)
    }

    override fun dismiss() {
        // Unregisters before closing, matching the order dismissAll relies on.
        unregisterDialog(this)

        super.dismiss()
    }

    abstract fun onApplyBtnClicked()
    abstract fun onCancelBtnClicked()
}
