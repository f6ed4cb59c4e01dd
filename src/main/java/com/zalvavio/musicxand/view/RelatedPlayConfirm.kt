/*
 * Confirm action of the related-play dialog: it reads both spinner indexes from the form and
 * returns false for a missing or out-of-range value. Otherwise it builds a MusicDB Play command
 * whose category and ID follow the chosen row and whose Where value follows the play method, then
 * posts it with RelatedPlayResultListener handling the reply.
 */
package com.zalvavio.musicxand.view

import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.dialog.FormDialog
import org.json.JSONArray

class RelatedPlayConfirm(
    private val dlg: FormDialog,
    private val selections: ArrayList<String>,
    private val playMethod: ArrayList<String>,
    private val view: PlayQueueView,
    private val iAlbum: Int,
    private val iComposer: Int,
    private val iGenre: Int,
    private val iArtist: Int
) : () -> Boolean {
    override fun invoke(): Boolean {
        var result = true
        val selectCategory = dlg.getIntValue("Category")
        val selectWay = dlg.getIntValue("Play")
        // A null from getIntValue for either key gives false, and no request is built.
        if (null == selectCategory || null == selectWay) {
            result = false
        } else if (!(0 until selections.size).any { it == selectCategory }) {
            result = false
        } else if (!(0 until playMethod.size).any { it == selectWay }) {
            result = false
        } else {
            val request = HttpRequestPostJson.buildJsonObjectCmd2(
                view.context,
                "MusicDB",
                "Play",
                "Cat"
            )
            // Category index follows the spinner order: 0 artist, 1 album, 2 composer, 3 genre
            when (selectCategory) {
                // put replaces any "Cat" value already in the request, and IDs is a one-element
                // JSON array holding only the chosen ID.
                1 -> {
                    request.put("Cat", "Album")
                    request.put("IDs", JSONArray(arrayOf(iAlbum)))
                }
                2 -> {
                    request.put("Cat", "Composer")
                    request.put("IDs", JSONArray(arrayOf(iComposer)))
                }
                3 -> {
                    request.put("Cat", "Genre")
                    request.put("IDs", JSONArray(arrayOf(iGenre)))
                }
                else -> {
                    request.put("Cat", "Artist")
                    request.put("IDs", JSONArray(arrayOf(iArtist)))
                }
            }
            // Where: 0 = play now, 1 = play last, 2 = play next
            when (selectWay) {
                // Example: Category 2 with Play 1 sends Cat "Composer", IDs [iComposer] and Where
                // 1.
                1 -> request.put("Where", 1)
                2 -> request.put("Where", 2)
                else -> request.put("Where", 0)
            }
            HttpRequestPostJson.buildDefault(
                view.context,
                request,
                RelatedPlayResultListener(view)
            )
        }
        // True whenever the request was built and passed to buildDefault, whatever the server
        // later answers.
        return result
    }
}
