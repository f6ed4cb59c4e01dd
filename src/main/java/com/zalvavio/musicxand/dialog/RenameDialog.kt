/*
 * Shows an edit box for renaming one library entry and sends the new name to the server as a JSON
 * request. The constructor checks the listing kind, picks a title for it and fills the box from
 * the entry's dictionary. Pressing Apply builds the request, picks a command category from the
 * listing kind, and posts it to the URL saved in shared preferences. The async result then either
 * calls the rename callback, shows a failure toast, or leaves the dialog open after a request
 * error.
 */
package com.zalvavio.musicxand.dialog

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util

import org.json.JSONObject

class RenameDialog(
        context: Context,
        private val renameListing: MusicXDefs.Listing,
        private val dic: Dictionary,
        val onRenamedCb: ProgressDialogResultListener
) : BaseDialog(context, R.layout.row_info_kv_editable, context.getString(R.string.Rename), false, -1, -2) {

    companion object {
        /**
         * Maps each renamable listing kind to its title string resource; kinds not in this map are
         * rejected by the constructor.
         */
        private val titleMap= hashMapOf(
                Pair(MusicXDefs.Listing.Song, R.string.Song),
                Pair(MusicXDefs.Listing.Album, R.string.Album),
                Pair(MusicXDefs.Listing.AlbumArtist, R.string.Album_Artist),
                Pair(MusicXDefs.Listing.Artist, R.string.Artist),
                Pair(MusicXDefs.Listing.Genre, R.string.Genre),
                Pair(MusicXDefs.Listing.Composer, R.string.Composer),
                Pair(MusicXDefs.Listing.Mood, R.string.Mood),
                Pair(MusicXDefs.Listing.Folder, R.string.Folder)
        )
    }


    init {
        // Fails fast, so the non-null assertion on the map lookup below cannot throw.
        if (!titleMap.contains(renameListing)) {
            throw Exception("Unknown renameListing $renameListing")
        }
        findViewById<TextView>(R.id.text_title).text = context.getText(titleMap[renameListing]!!)
        // Prefills from the first key present, in the order Name, Path, Top, so an entry that has
        // both Name and Path shows its Name.
        if (dic.has("Name")) {
            findViewById<EditText>(R.id.text_editable).setText(dic.getString("Name"))
        } else if (dic.has("Path")) {
            findViewById<EditText>(R.id.text_editable).setText(dic.getString("Path"))
        }
        else {
            findViewById<EditText>(R.id.text_editable).setText(dic.getString("Top"))
        }
    }

    override fun onApplyBtnClicked() {
        val send_obj = JSONObject()
        // The ID is read as a string and converted; a negative result aborts the rename with an
        // exception before any request is built.
        val id = dic.getStringToInt("ID")

        if (id < 0) {
            throw Exception("Invalid ID $id")
        }

        var rpcCat = "Cat"
        if (renameListing == MusicXDefs.Listing.Song) {
            rpcCat = "Song"
        }
        else if (Global.devScanDB != true && renameListing == MusicXDefs.Listing.Album) {
            rpcCat = "Album"
            if (dic.getObject("AlbumId") != null && id != dic.getStringToInt("AlbumId")) {
                send_obj.put("AlbumID", dic.getStringToInt("AlbumId"))
            }
        }
        else {
            send_obj.put("Cat", renameListing.name)
        }
        send_obj.put("EventID", Global.getEventId(context.applicationContext))
        send_obj.put("ID", id)
        // Surrounding whitespace is trimmed, so a name of only spaces is sent as an empty string.
        send_obj.put("Name", findViewById<EditText>(R.id.text_editable).text.toString().trim())

        send_obj.put("Cmd0", "MusicDB")
        send_obj.put("Cmd1", "Rename")
        send_obj.put("Cmd2", rpcCat)

        var dialog: ProgressDialog? = null

        // Song renames show no progress dialog; for every other kind the progress dialog is given
        // the rename callback.
        if (renameListing != MusicXDefs.Listing.Song) {
            dialog = ProgressDialog(context, onRenamedCb)
            dialog.show()
        }

        HttpRequestPostJson(Util.loadSharedPreferences(context.applicationContext, "url")!!,
                0,
                send_obj,
                object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                    override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                        if (parsingJsonObj.optString("success") == "true") {
                            // The callback is called here only when no progress dialog exists,
                            // that is, for songs. Otherwise this handler does not dismiss the
                            // progress dialog, which holds the callback itself.
                            if (dialog == null) {
                                onRenamedCb.onComplete()
                            }
                        }
                        else {
                            dialog?.dismiss()
                            Util.toast(context.applicationContext, "Rename failed", Toast.LENGTH_LONG)
                        }
                        dismiss()
                    }

                    // On a transport error the rename dialog is not dismissed, so the typed name
                    // stays in the box.
                    override fun httpRequestError() {
                        dialog?.dismiss()
                        val error_msg = context.resources.getString(R.string.Request_Error_Msg)
                        Util.toast(context.applicationContext, error_msg, Toast.LENGTH_LONG)
                    }

                })
    }

    override fun onCancelBtnClicked() {
        dismiss()
    }
}
