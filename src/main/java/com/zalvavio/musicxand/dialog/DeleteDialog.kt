/*
 * Shows a confirmation dialog for deleting one or more selected library items and, on confirm,
 * sends a MusicDB "Del" command to the stored server url. The init block fills the message from
 * arrDic, and onApplyBtnClicked builds the command. It copies the caller's filters and picks the
 * id source key and the "cmd2" value from deleteListing. It serializes the command with Jackson,
 * re-parses it into a JSONObject and posts it while a ProgressDialog is shown. Failures and
 * request errors show a toast and close the progress dialog.
 */
package com.zalvavio.musicxand.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.data.cmd.common.BaseFilter
import com.zalvavio.musicxand.data.cmd.common.TimeFilter
import com.zalvavio.musicxand.data.cmd.musicdb.MusicDBCmd

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each entry of arrDic is one selected item, and itemNameKey names the entry field shown when
 * exactly one item is selected.
 */
class DeleteDialog(
    context: Context,
    private val deleteListing: MusicXDefs.Listing,
    private val arrDic: ArrayList<Dictionary>,
    private val params: Dictionary,
    private val itemNameKey: String,
    private val filters: ArrayList<out BaseFilter>?,
    private val onDeleteCb: ProgressDialogResultListener?
) : BaseDialog(context, R.layout.dialog_delete, context.getString(R.string.Delete_Confirm_Title), false, -1, -2) {
// 삭제 확인 다이얼로그

    constructor(
        context: Context, deleteListing: MusicXDefs.Listing,
        arrDic: ArrayList<Dictionary>, params: Dictionary,
        filters: ArrayList<out BaseFilter>?, onDeleteCb: ProgressDialogResultListener?
    ) :
            this(context, deleteListing, arrDic, params, "Top", filters, onDeleteCb)

    /**
     * Returns one int per dictionary in arrDic order, read from srcKey through getStringToInt, so
     * the list size always equals arrDic.size.
     */
    private fun getIntArray(srcKey:String) : ArrayList<Int> {
        val arrInt = ArrayList<Int>(arrDic.size)
        arrDic.forEach { dic ->
            arrInt.add(dic.getStringToInt(srcKey))
        }
        return arrInt
    }
    private fun putIntArray(jsonParam:JSONObject, dstKey:String, arrInt:ArrayList<Int>) {
        val docArr = JSONArray()
        arrInt.forEach {
            docArr.put(it)
        }
        jsonParam.put(dstKey, docArr)
    }

    init {
        // A single item shows its own name. Several items show the first item's "Top" value plus
        // the count of the others, so 3 selected items format as the first name and 2.
        if(arrDic.size == 1) {
            findViewById<TextView>(R.id.contents).text = arrDic[0].getString(itemNameKey)
        }
        else    // 멀티삭제인경우
            findViewById<TextView>(R.id.contents).text = context.getString(R.string.Delete_Multiple_Msg_Format, arrDic[0].getString("Top"), arrDic.size - 1)

        applyBtn.text = context.getString(R.string.Confirm)
    }

    /**
     * Optional overrides; when set, the buttons call these instead of running the built-in delete
     * behaviour.
     */
    private var applyBtnClickListener: View.OnClickListener? = null
    private var cancelBtnClickListener: View.OnClickListener? = null

    fun setApplyBtnClickListener(listener: View.OnClickListener) {
        this.applyBtnClickListener = listener
    }
    fun setCancelBtnClickListener(listener: View.OnClickListener) {
        this.cancelBtnClickListener = listener
    }

    override fun onApplyBtnClicked() {
        // The confirmation dialog is dismissed first in every case. A custom apply listener then
        // takes over completely and no delete request is sent.
        dismiss()

        applyBtnClickListener?.let {
            it.onClick(applyBtn)
            return
        }

        // 기존 필터를 복사한 새 목록
        val filterList = filters?.let {
            // The filters are copied so that adding TimeFilters below never modifies the list the
            // caller passed in.
            ArrayList<BaseFilter>(it.size + 1).apply { addAll(it) }
        }?:let {
            ArrayList<BaseFilter>(1)
        }

        // Music DB cmd 생성
        val cmd = MusicDBCmd("MusicDB", "Del", null, Global.getEventId(context.applicationContext))
        val mapper = MusicXDefs.getNewJacksonObjectMapper()
        cmd.filters = filterList

        // 각 항목별 모든 id를 매핑
        val arrInt = when(deleteListing) {

            // For example, Year rows with Top "1999" and "2005" give [1999, 2005]. ImportTime
            // needs no ids because it is expressed through time filters instead.
            MusicXDefs.Listing.Year ->      getIntArray("Top")
            MusicXDefs.Listing.AlbumCD ->   getIntArray("CdNumber")
            MusicXDefs.Listing.ImportTime -> ArrayList<Int>(0)
            else ->                         getIntArray("ID")
        }

        // 각 항목별 필터셋팅
        val cmd2Str = when(deleteListing) {

            MusicXDefs.Listing.Year ->      { cmd.years = arrInt; "Year" }
            MusicXDefs.Listing.AlbumCD ->   { cmd.cdNumbers = arrInt; "All" }
            // Every selected import row adds one TimeFilter. Its start and end become null when
            // the text is not a valid Long.
            MusicXDefs.Listing.ImportTime ->   {

                // ImportTime에 대해서만은 예외처리
                arrDic.forEach {dic->

                    val startTm = dic.getString("start").toLongOrNull()
                    val endTm = dic.getString("end").toLongOrNull()

                    filterList.add(TimeFilter(startTm, endTm))
                }

                "Import"
            }
            MusicXDefs.Listing.Song ->  { cmd.IDs = arrInt; "Song" }
            else ->                     { cmd.cat = deleteListing.name
                                        cmd.IDs = arrInt; "Cat" }
        }

        cmd.cmd2 = cmd2Str

        val cmdStr = mapper.writeValueAsString(cmd)
        WLog.i(cmdStr)
        val progressDialog = ProgressDialog(context, onDeleteCb)
        progressDialog.show()

        // The stored "url" preference must exist; the !! assertion throws otherwise.
        HttpRequestPostJson(Util.loadSharedPreferences(context.applicationContext, "url")!!,
                        0, JSONObject(cmdStr), object : HttpRequestPostJson.HHttpRequestPostJsonListener {

                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    // optString turns a JSON boolean true into "true" and a missing key into an
                    // empty string, so only an explicit true success counts as success. In this
                    // callback, the progress dialog is closed only on failure.
                    val rawRet = parsingJsonObj.optString("success")
                    if(rawRet != "true") {
                        Util.toast(context.applicationContext, "Delete failed", Toast.LENGTH_LONG)
                        progressDialog.dismiss()
                    }
                }

                override fun httpRequestError() {
                    Util.toast(context.applicationContext, context.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                    progressDialog.dismiss()
                }
        })
    }
    override fun onCancelBtnClicked() {
        // The dialog is dismissed before the optional cancel listener runs.
        dismiss()
        cancelBtnClickListener?.let {
            it.onClick(cancelBtn)
        }
    }

    companion object{

        private val titleMap = hashMapOf(
                Pair(R.id.titles, R.string.Song),
                Pair(R.id.Albums, R.string.Album),
                Pair(R.id.AlbumsArtist, R.string.Album_Artist),
                Pair(R.id.Artist, R.string.Artist),
                Pair(R.id.Genre, R.string.Genre),
                Pair(R.id.Composer, R.string.Composer),
                Pair(R.id.Mood, R.string.Mood),
                Pair(R.id.Import, R.string.Import_Time),
                Pair(R.id.year, R.string.Year)
        )

        private val catNameMap = hashMapOf(
                Pair(R.id.Albums, "Album"),
                Pair(R.id.AlbumsArtist, "AlbumArtist"),
                Pair(R.id.Artist, "Artist"),
                Pair(R.id.Genre, "Genre"),
                Pair(R.id.Composer, "Composer"),
                Pair(R.id.Mood, "Mood")
        )
    }
}
