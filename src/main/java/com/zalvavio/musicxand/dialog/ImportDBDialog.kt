/*
 * Lets the user set two import options, copy versus move and folder name as artist, starting from
 * values saved in shared preferences. Apply writes the chosen switch states back to preferences
 * and passes them to the ImportDBDialogHandler. Cancel closes the dialog without saving and
 * without calling the handler.
 */
package com.zalvavio.musicxand.dialog

import android.content.Context
import android.view.ViewGroup
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Util
import android.widget.CompoundButton

class ImportDBDialog(
    context: Context,
    private val resultHandler: ImportDBDialogHandler
) : BaseDialog(
    context,
    R.layout.dialog_import_to_db_options,
    context.getString(R.string.Import_to_DB_Options),
    false,
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.WRAP_CONTENT
) {
    private val switch_copy get() = findViewById<CompoundButton>(R.id.switch_copy)
    private val switch_folder get() = findViewById<CompoundButton>(R.id.switch_folder)

    init {
        applyBtn.text = context.resources.getString(R.string.Import)
    }

    /**
     * The preference records "move", so copy is its negation. Saving applies the same inversion,
     * which keeps the two in step.
     */
    private var bCopy = !Util.loadSharedPreferencesBoolean(context, "browser_importmove")
    private var bDirNameAsArtist = Util.loadSharedPreferencesBoolean(context, "browser_importdirname")

    /**
     * Kotlin runs initialisers and init blocks in declaration order, so this block sees bCopy and
     * bDirNameAsArtist already loaded.
     */
    init {
        switch_copy.isChecked = bCopy
        switch_folder.isChecked = bDirNameAsArtist
    }

    override fun onApplyBtnClicked() {
        bCopy = switch_copy.isChecked
        bDirNameAsArtist = switch_folder.isChecked
        Util.saveSharedPreferences_boolean(context, "browser_importmove", !bCopy)
        Util.saveSharedPreferences_boolean(context, "browser_importdirname", bDirNameAsArtist)
        resultHandler.onImport(switch_copy.isChecked, switch_folder.isChecked)
        dismiss()
    }

    override fun onCancelBtnClicked() {
        dismiss()
    }
}
