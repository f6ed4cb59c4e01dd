/*
 * Receives the import options the user confirms in ImportDBDialog.
 */
package com.zalvavio.musicxand.dialog

interface ImportDBDialogHandler {
    fun onImport(bCopy: Boolean, bDirNameAsArtist: Boolean)
}
