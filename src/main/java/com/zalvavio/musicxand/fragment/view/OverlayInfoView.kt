/*
 * Shows the tag details of a song, album, play-queue entry, browser file or audio CD track in a
 * form, fetched from the server as JSON, and lets the user edit and save them. A start method must
 * run first: it wires the two dialog buttons, records the kind and the target, and posts an Info
 * request. A successful reply becomes currentInfo, and setupInfo turns it into form rows using one
 * of the two ordered key maps. In edit mode, the apply button compares each form entry with its
 * original value and sends the changed tags as a SetTag or SetAlbum command. startBrowserSetAlbum
 * instead builds an empty form for tagging a list of files, which saveSetAlbum sends; the host
 * learns the outcome through closeHandler and answers cover-art searches through setNewCoverArt.
 */
package com.zalvavio.musicxand.fragment.view

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.data.cmd.common.Category
import com.zalvavio.musicxand.dialog.ProgressDialog
import com.zalvavio.musicxand.dialog.ProgressDialogResultListener
import java.text.DecimalFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Overlay holding a dialog title, a FormView with id formScrollView, and cancel and apply buttons,
 * all looked up by id on each use. Because of that lookup, every start method must run after the
 * layout containing those children is inflated.
 */
class OverlayInfoView : LinearLayout {
    /**
     * Called with true after a save succeeds and false when the user cancels or closes. Because it
     * is lateinit, it must be assigned before any button press or request reply reaches it, or the
     * access throws UninitializedPropertyAccessException.
     */
    lateinit var closeHandler: (isAlbumDeleted: Boolean) -> Unit
    /**
     * Receives this view plus the album or title text and the artist text to search for when the
     * cover-art row is clicked. The host hands the chosen URLs back through setNewCoverArt.
     */
    lateinit var covarArtSearchRequestHandler: (OverlayInfoView, String, String) -> Unit

    /**
     * The public var already gets a JVM setter named setCloseHandler with the same parameter type.
     * The JvmName gives this function a different JVM name so the two signatures do not clash.
     */
    @JvmName("setCloseHandlerFn")
    fun setCloseHandler(handler: (isAlbumDeleted: Boolean) -> Unit) {
        closeHandler = handler
    }

    /**
     * The JVM name is renamed for the same reason as setCloseHandlerFn: it avoids clashing with
     * the property's own generated setter.
     */
    @JvmName("setCovarArtSearchRequestHandlerFn")
    fun setCovarArtSearchRequestHandler(handler: (OverlayInfoView, String, String) -> Unit) {
        covarArtSearchRequestHandler = handler
    }

    /**
     * Starts as false, which means the rows are read-only. btnClick toggles it, and the cover-art
     * click handler in setupInfo ignores clicks while it is false.
     */
    private var editMode: Boolean = false
    /**
     * Holds the database ID for song and album info. For startSongPlayQueue it holds the queue
     * index instead. It stays -1 until a start method sets it.
     */
    private var itemId: Int = -1
    /**
     * Disc number of the album being shown. It is sent as CdNo only when it is 1 or more, so -1 or
     * 0 requests the album as a whole.
     */
    private var cdNo: Int = -1
    /**
     * Path sent as Path by the browser-song and set-album commands. It also forms part of the
     * fallback cover URL for browser songs.
     */
    private var strPath: String = ""
    /**
     * Track number sent with the AudioCd Info request.
     */
    private var track: Int = -1
    /**
     * Assigned only by startBrowserSetAlbum and read only by saveSetAlbum, so saveSetAlbum depends
     * on that start method having run first.
     */
    private lateinit var arrPath: ArrayList<String>


    /**
     * Row holders are kept so later code can read a row's edited or original value without
     * searching the form. setupInfo or startBrowserSetAlbum fills them by key. The cover-art click
     * handlers read the album, artist, album-artist and title holders.
     */
    private var cdNumHolder: FormView.FormEntryHolder? = null
    private var cdTotalNumHolder: FormView.FormEntryHolder? = null
    private var albumArtistHolder: FormView.FormEntryHolder? = null
    private var artistHolder: FormView.FormEntryHolder? = null
    /**
     * Target of setNewCoverArt; it stays null when no cover-art row with a click handler was
     * built.
     */
    private var coverArtHolder: FormView.FormEntryHolder? = null
    private var albumHolder: FormView.FormEntryHolder? = null
    private var titleHolder: FormView.FormEntryHolder? = null

    constructor(context: Context) : this(context, null)
    /**
     * Layout inflation uses the two-argument constructor. It passes android.R.attr.scrollViewStyle
     * as the default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.scrollViewStyle)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)
    /**
     * Calls the four-argument LinearLayout constructor, which exists from API 21 onward.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Shared by the cancel and apply buttons in the song, play-queue, album and browser-song
     * modes, and tells them apart by comparing the clicked view. Cancel in edit mode throws away
     * the edits and stays open. Cancel outside edit mode closes with false. Apply switches from
     * view to edit mode, and in edit mode it saves.
     */
    private val btnClick = OnClickListener { view ->
        if (view == findViewById<Button>(R.id.dialog_cancel_btn)) {
            if (editMode) {
                editMode = false
                findViewById<Button>(R.id.dialog_apply_btn).text = context.resources.getString(R.string.Edit)
                // Locks the rows first and then restores the original values, so the form returns
                // to exactly what the server sent.
                findViewById<FormView>(R.id.formScrollView).setAllFormEntriesEditable(false)
                findViewById<FormView>(R.id.formScrollView).resetAllFormEntries()
            } else
                closeHandler(false)
        }
        else if (view == findViewById<Button>(R.id.dialog_apply_btn)) {
            if (editMode) {
                // The save is sent asynchronously. The form returns to view mode at once, and
                // closeHandler(true) runs only if the server later reports success.
                saveChanges()
                editMode = false
                findViewById<Button>(R.id.dialog_apply_btn).text = context.resources.getString(R.string.Edit)
                findViewById<FormView>(R.id.formScrollView).setAllFormEntriesEditable(false)
            } else {
                editMode = true
                findViewById<Button>(R.id.dialog_apply_btn).text = context.resources.getString(R.string.Save)
                // Unlocks every row. From now on the next apply press saves and the next cancel
                // press reverts.
                findViewById<FormView>(R.id.formScrollView).setAllFormEntriesEditable(true)
            }
        }
    }

    private val btnClickForBrowserSetAlbum = OnClickListener { closeHandler(false) }

    /**
     * Last successful Info reply. setupInfo reads all its keys, and saveAlbumChanges reads
     * CdNumber and AlbumArtist from it. It is lateinit, so it must not be read before a reply with
     * success has arrived.
     */
    private lateinit var currentInfo: JSONObject

    /**
     * Posts an Info-style command and waits for the reply. On success it re-enables both buttons,
     * stores the reply and builds the form. On a failure reply or a transport error it shows a
     * toast and re-enables only cancel, so the user can close but not edit an empty form.
     */
    private fun sendRequestInfoCmd(jsonParam: JSONObject) {
        val applicationContext = context.applicationContext
        HttpRequestPostJson.buildDefault(applicationContext, jsonParam, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                // optString turns a JSON boolean true into "true", so both the boolean and the
                // string form pass. A missing key gives an empty string and counts as failure.
                if (parsingJsonObj.optString("success") == "true") {
                    findViewById<Button>(R.id.dialog_cancel_btn).isEnabled = true
                    findViewById<Button>(R.id.dialog_apply_btn).isEnabled = true
                    currentInfo = parsingJsonObj
                    setupInfo()
                } else {
                    Util.toast(context.applicationContext, parsingJsonObj.optString("msg", "unknown error"), Toast.LENGTH_LONG)
                    findViewById<Button>(R.id.dialog_cancel_btn).isEnabled = true
                }
            }

            override fun httpRequestError() {
                Util.toast(context.applicationContext, context.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                findViewById<Button>(R.id.dialog_cancel_btn).isEnabled = true
            }
        })
    }

    /**
     * Disables both buttons until the reply arrives, then builds the command for the current kind.
     * For example, startAlbum(12, 2) sends
     * {"Cmd0":"MusicDB","Cmd1":"Info","ID":12,"Cmd2":"Album","CdNo":2}. startAudioCdTrack(5) sends
     * {"Cmd0":"AudioCd","Cmd1":"Info","Track":5}.
     */
    private fun requestInfo() {
        findViewById<Button>(R.id.dialog_cancel_btn).isEnabled = false
        findViewById<Button>(R.id.dialog_apply_btn).isEnabled = false

        var jsonCmd = JSONObject()
        if (infoKind == info_song || infoKind == info_album) {
            jsonCmd.put("Cmd0", "MusicDB")
            jsonCmd.put("Cmd1", "Info")
            jsonCmd.put("ID", itemId)
            if (infoKind == info_album) {
                jsonCmd.put("Cmd2", "Album")
                // With cdNo below 1, CdNo is left out and the request covers the whole album.
                if (cdNo >= 1)
                    jsonCmd.put("CdNo", cdNo)
            } else
                jsonCmd.put("Cmd2", "Song")
        } else if (infoKind == info_browser_song) {
            jsonCmd.put("Cmd0", "Browser")
            jsonCmd.put("Cmd1", "Info")
            jsonCmd.put("Cmd2", "Song")
            jsonCmd.put("Path", strPath)
        } else if (infoKind == info_cd_track) {
            jsonCmd.put("Cmd0", "AudioCd")
            jsonCmd.put("Cmd1", "Info")
            jsonCmd.put("Track", track)
        }

        WLog.i("requesting album info " + id)
        sendRequestInfoCmd(jsonCmd)
    }

    /**
     * The play-queue kind uses its own command, Play/SongInfo, and addresses the entry by queue
     * index rather than by database ID.
     */
    private fun requestInfoPlayQueue() {
        findViewById<Button>(R.id.dialog_cancel_btn).isEnabled = false
        findViewById<Button>(R.id.dialog_apply_btn).isEnabled = false

        var jsonCmd = JSONObject()
        jsonCmd.put("Cmd0", "Play")
        jsonCmd.put("Cmd1", "SongInfo")
        jsonCmd.put("Index", itemId)
        sendRequestInfoCmd(jsonCmd)
    }

    /**
     * One of the companion kind constants. It chooses the request, the key map, the save path and
     * the command fields. It is lateinit, so setupInfo and saveChanges need a start method to have
     * set it.
     */
    private lateinit var infoKind: String

    /**
     * Puts the view in song mode and requests MusicDB song info for the given database ID. The
     * buttons use btnClick, so the usual view/edit toggle applies.
     */
    fun startSong(itemId: Int) {
        findViewById<Button>(R.id.dialog_cancel_btn).setOnClickListener(btnClick)
        findViewById<Button>(R.id.dialog_apply_btn).setOnClickListener(btnClick)

        infoKind = info_song
        this.itemId = itemId
        findViewById<TextView>(R.id.dialog_title).text = context.resources.getString(R.string.Song_Info)
        requestInfo()
    }

    /**
     * Song info for a play-queue entry: itemId here is the queue index. saveChanges later sends it
     * through the Play/SetTag command.
     */
    fun startSongPlayQueue(itemId: Int) {
        findViewById<Button>(R.id.dialog_cancel_btn).setOnClickListener(btnClick)
        findViewById<Button>(R.id.dialog_apply_btn).setOnClickListener(btnClick)

        infoKind = info_playqueue
        this.itemId = itemId
        findViewById<TextView>(R.id.dialog_title).text = context.resources.getString(R.string.Song_Info)
        requestInfoPlayQueue()
    }

    /**
     * Album mode: cdNo limits the request and the later SetAlbum command to one disc when it is 1
     * or more.
     */
    fun startAlbum(itemId: Int, cdNo: Int) {
        findViewById<Button>(R.id.dialog_cancel_btn).setOnClickListener(btnClick)
        findViewById<Button>(R.id.dialog_apply_btn).setOnClickListener(btnClick)

        infoKind = info_album
        this.itemId = itemId
        this.cdNo = cdNo
        findViewById<TextView>(R.id.dialog_title).text = context.resources.getString(R.string.Album_Info)
        requestInfo()
    }

    /**
     * Song info for a file addressed by path, not by database ID.
     */
    fun startBrowserSong(strPath: String) {
        findViewById<Button>(R.id.dialog_cancel_btn).setOnClickListener(btnClick)
        findViewById<Button>(R.id.dialog_apply_btn).setOnClickListener(btnClick)

        infoKind = info_browser_song
        this.strPath = strPath
        findViewById<TextView>(R.id.dialog_title).text = context.resources.getString(R.string.Song_Info)
        requestInfo()
    }

    /**
     * Read-only mode: the apply button is hidden and cancel becomes Close, so saveChanges cannot
     * run for a CD track. It needs Util.getMainActivity to return an activity, because of the !!.
     */
    fun startAudioCdTrack(track: Int) {
        findViewById<Button>(R.id.dialog_apply_btn).visibility = View.GONE
        findViewById<Button>(R.id.dialog_cancel_btn).text = Util.getMainActivity(context)!!.getString(R.string.Close)
        findViewById<Button>(R.id.dialog_cancel_btn).setOnClickListener { closeHandler(false) }

        infoKind = info_cd_track
        this.track = track
        findViewById<TextView>(R.id.dialog_title).text = context.resources.getString(R.string.Track_Info)
        requestInfo()
    }

    /**
     * Collects every editable entry whose value differs from its original and counts the tags it
     * adds. Cover art is split into lines: for example "t.jpg\ni.jpg" becomes ThumUrl "t.jpg" and
     * ImageUrl "i.jpg". Numeric text is sent as an Int, and other text is trimmed, with blanks
     * dropped. With a count of zero, the view closes with false and sends nothing.
     */
    private fun saveSetAlbum() {
        var formEntries = findViewById<FormView>(R.id.formScrollView).getAllFormEntries()
        var jsonChangedTags = JSONObject()
        var strModifiedCount = 0
        for (entry in formEntries) {
            if (entry.readOnly) {

            } else {
                // Entries whose value was never set carry neither a string nor an int value and
                // are skipped.
                if (entry.strValue != null || entry.intValue != null) {
                    // An entry counts as unchanged when its current string equals its original
                    // string, or its current int equals its original int. For example, an original
                    // of "Rock" with a current value of "Rock" is skipped.
                    if (!(entry.strValue != null && entry.strOrgValue == entry.strValue
                            || entry.intValue != null && entry.intOrgValue == entry.intValue)) {
                        when (entry.type) {
                            FormView.FormEntryType.Coverart -> {
                                if (entry.strValue != null) {
                                    var strUrls = entry.strValue!!.lines()
                                    var jsonCoverart = JSONObject()
                                    if (!strUrls.isEmpty()) {
                                        jsonCoverart.put("ThumUrl", strUrls[0])
                                        // A single-line value still sends an ImageUrl key, with an
                                        // empty string.
                                        if (strUrls.size > 1) jsonCoverart.put("ImageUrl", strUrls[1]) else jsonCoverart.put("ImageUrl", "")
                                        jsonChangedTags.put(entry.key, jsonCoverart)
                                        strModifiedCount++
                                    }
                                }
                            }

                            FormView.FormEntryType.TextInput, FormView.FormEntryType.Category -> {
                                var editText = entry.childView!!.findViewById<EditText>(R.id.text_edit)
                                // Numeric fields are recognised by the TYPE_CLASS_NUMBER bit of
                                // the EditText's input type. The infix and binds tighter than >,
                                // so the bit is masked before the comparison.
                                if (editText.inputType and InputType.TYPE_CLASS_NUMBER > 0) {
                                    // Text that does not parse, such as "12a", is dropped and not
                                    // counted.
                                    entry.strValue!!.toIntOrNull()?.let { intValue ->
                                        jsonChangedTags.put(entry.key, intValue)
                                        strModifiedCount++
                                    }
                                } else {
                                    val strVal = entry.strValue!!.trim()
                                    if (!strVal.isBlank()) {
                                        jsonChangedTags.put(entry.key, strVal)
                                        strModifiedCount++
                                    }
                                }
                            }

                            else -> {
                                TODO(entry.type.name + " 아직 이런 타입은 본적이 없..어서 데이터 형태를 알 수 없다.")
                            }
                        }
                    }
                }
            }
        }

        if (strModifiedCount == 0) {
            closeHandler(false)
        } else {
            // Addressing and command fields are added only after counting, so they never count as
            // changes. Files is sent only when the list is non-empty.
            jsonChangedTags.put("Path", strPath)
            if (arrPath.isNotEmpty())
                jsonChangedTags.put("Files", JSONArray(arrPath))
            jsonChangedTags.put("Cmd0", "Browser")
            jsonChangedTags.put("Cmd1", "SetAlbum")
            jsonChangedTags.put("EventID", Global.getEventId(context))

            var jsonCmd = jsonChangedTags!!

            WLog.e("jsonCmd =\n" + jsonCmd.toString(2))

            // Success closes with true. On failure a toast appears and the view stays open with
            // the user's input, so Save can be pressed again.
            HttpRequestPostJson.buildLoadingNow(context, jsonCmd, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    if (parsingJsonObj.optBoolean("success")) {
                        closeHandler(true)
                    } else
                        Util.toast(context.applicationContext, parsingJsonObj.optString("msg", "unknown error"), Toast.LENGTH_LONG)
                }

                override fun httpRequestError() {
                    Util.toast(context.applicationContext, context.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                }
            }).start()
        }
    }

    /**
     * Builds a blank tag form for the given path and files without asking the server. That is why
     * both buttons are enabled here directly. Apply saves at once through saveSetAlbum instead of
     * toggling edit mode. Because every original value is empty, any non-blank value typed counts
     * as a change.
     */
    fun startBrowserSetAlbum(strPath: String, arrPath: ArrayList<String>) {
        findViewById<Button>(R.id.dialog_cancel_btn).isEnabled = true
        findViewById<Button>(R.id.dialog_apply_btn).isEnabled = true

        findViewById<Button>(R.id.dialog_apply_btn).text = context.resources.getString(R.string.Save)
        findViewById<Button>(R.id.dialog_apply_btn).setOnClickListener { saveSetAlbum() }
        findViewById<Button>(R.id.dialog_cancel_btn).text = Util.getMainActivity(context)!!.getString(R.string.Close)
        findViewById<Button>(R.id.dialog_cancel_btn).setOnClickListener { closeHandler(false) }

        this.strPath = strPath
        this.arrPath = arrPath
        val area = findViewById<TextView>(R.id.dialog_title)
        area.text = context.resources.getString(R.string.Set_Tag)

        // Album, artist and album artist keep their holders for the cover-art search. The other
        // rows are read back only through getAllFormEntries when saving.
        albumHolder = findViewById<FormView>(R.id.formScrollView).addCategorySelector(context.resources.getString(R.string.Album), "Album", "", Category.Album, null)
        artistHolder = findViewById<FormView>(R.id.formScrollView).addCategorySelector(context.resources.getString(R.string.Artist), "Artist", "", Category.Artist, null)
        findViewById<FormView>(R.id.formScrollView).addCategorySelector(context.resources.getString(R.string.Genre), "Genre", "", Category.Genre, null)
        albumArtistHolder = findViewById<FormView>(R.id.formScrollView).addCategorySelector(context.resources.getString(R.string.Album_Artist), "AlbumArtist", "", Category.AlbumArtist, null)
        findViewById<FormView>(R.id.formScrollView).addCategorySelector(context.resources.getString(R.string.Composer), "Composer", "", Category.Composer, null)
        findViewById<FormView>(R.id.formScrollView).addCategorySelector(context.resources.getString(R.string.Mood), "Mood", "", Category.Mood, null)
        findViewById<FormView>(R.id.formScrollView).addTextInput(context.resources.getString(R.string.Year), "Year", "", FormView.TextInputType.Digits)
        findViewById<FormView>(R.id.formScrollView).addTextInput(context.resources.getString(R.string.CD_Year), "CdYear", "", FormView.TextInputType.Digits)
        findViewById<FormView>(R.id.formScrollView).addTextInput(context.resources.getString(R.string.CD_Number), "CdNumber", "", FormView.TextInputType.Digits)
        findViewById<FormView>(R.id.formScrollView).addTextInput(context.resources.getString(R.string.CD_Total), "CdTotal", "", FormView.TextInputType.Digits)

        // The cover-art row starts with the value "none". Clicking it searches using the album
        // title and the artist. If the artist is blank or "UNKNOWN" in any case, the album artist
        // is used instead, or "" if there is none. For example, artist "unknown" with album artist
        // "Various" searches for "Various".
        coverArtHolder = findViewById<FormView>(R.id.formScrollView).addImage(context.resources.getString(R.string.Coverart), "CoverArt", "none") {
            // A missing holder, or a holder with neither an edited nor an original value, gives
            // "".
            var albumTitle = albumHolder?.let { it.strValue ?: it.strOrgValue } ?: ""
            var artist = artistHolder?.let { it.strValue ?: it.strOrgValue } ?: ""

            // condition starts at 1 and drops to 0 only when the artist is usable. Any other value
            // sends the search through the album-artist fallback.
            var condition = 1
            if (artist.isNotBlank() && artist.uppercase(Locale.ROOT) != "UNKNOWN")
                --condition                          //아티스트가 있으면 그것으로...

            var albumArtist: String? = null
            if (condition != 0) {           //아타 없는데...

                albumArtist = albumArtistHolder?.let { it.strValue ?: it.strOrgValue }

                artist = albumArtist ?: ""           //그래도 어방앗의 이름이 있다면.. 이걸로 서치.
            }
            covarArtSearchRequestHandler(this, albumTitle, artist)
        }

        // Every row is editable immediately, since this mode has no view/edit toggle.
        findViewById<FormView>(R.id.formScrollView).setAllFormEntriesEditable(true)
        findViewById<FormView>(R.id.formScrollView).alignLabels()
    }

    /**
     * Builds one row for each key in the chosen map that the reply contains, in the map's
     * insertion order. CD tracks use keywordToSettingsMapCdTrack; every other kind uses
     * keywordToSettingsMap. The editable flag chooses between an input row and a plain label. Keys
     * missing from the reply get no row, except CoverArt, which has a fallback. Finally every row
     * is locked and the labels are aligned.
     */
    fun setupInfo() {
        val keywordToSettingsMapUse = when (infoKind) {
            info_cd_track -> {
                keywordToSettingsMapCdTrack
            }
            else -> {
                keywordToSettingsMap
            }
        }

        for (itemInfo in keywordToSettingsMapUse) {
            val key = itemInfo.key
            val value = itemInfo.value

            val title = context.resources.getString(value.stringResId)

            // When Global.devSigma is true, the Replaygain row is not shown.
            if (Global.devSigma == true && key == "Replaygain")
                continue

            if (currentInfo.has(key)) {
                // A display formatter, if present, rewrites the raw value. For example, BitRate
                // 320 becomes "320 Kbps". Without a formatter the value's toString is used, so a
                // JSON null shows as "null".
                var text = value.displayFormatter?.invoke(currentInfo.get(key).toString()) ?: currentInfo.get(key).toString()

                // 설정 타입: 0 일반 텍스트, 1 숫자, 3 카테고리, 4 커버아트
                val holder = when (value.type) {
                    0 -> {
                        if (value.editable)
                            findViewById<FormView>(R.id.formScrollView).addTextInput(title, key, text, FormView.TextInputType.Normal)
                        else
                            findViewById<FormView>(R.id.formScrollView).addLabeledText(title, key, text)
                    }

                    1 -> {
                        if (value.editable)
                            findViewById<FormView>(R.id.formScrollView).addTextInput(title, key, text, FormView.TextInputType.Digits)
                        else
                            findViewById<FormView>(R.id.formScrollView).addLabeledText(title, key, text)
                    }

                    3 -> {
                        // Category rows need value.category set. keyWithID, such as "AlbumID" for
                        // the album row, lets the selector report a chosen existing item by ID.
                        findViewById<FormView>(R.id.formScrollView).addCategorySelector(title, key, text, value.category!!, value.keyWithID)
                    }

                    4 -> {
                        findViewById<FormView>(R.id.formScrollView).addImage(title, key, text)
                    }

                    else -> {
                        // An unlisted type code adds no row, and the holder for that key becomes
                        // null.
                        null
                    }
                }

                // Only these keys keep a holder. The cover-art click handler reads the title,
                // album, artist and album-artist holders.
                when (key) {
                    "Album" -> albumHolder = holder
                    "CdNumber" -> cdNumHolder = holder
                    "CdTotal" -> cdTotalNumHolder = holder
                    "Title" -> titleHolder = holder
                    "AlbumArtist" -> albumArtistHolder = holder
                    "Artist" -> artistHolder = holder
                }

            } else if (key == "CoverArt") {
                // Used when the reply has no CoverArt key. It takes the Art URL if that is
                // non-blank. Otherwise it builds one from the urlimg preference: for a preference
                // value P and song ID 42 it gives P/Song/42, and browser songs use P/File/ plus
                // the path. Other kinds produce null, so no cover-art row is added.
                var strCoverartUrl = currentInfo.optString("Art").let {
                    if (!it.isBlank())
                        currentInfo.optString("Art")
                    else when (infoKind) {
                        info_song -> {
                            Util.loadSharedPreferences(context, "urlimg") + "/Song/" + itemId
                        }
                        info_browser_song -> {
                            Util.loadSharedPreferences(context, "urlimg") + "/File/" + strPath
                        }
                        else -> {
                            null
                        }
                    }
                }?.let { strCoverartUrl ->
                    coverArtHolder = findViewById<FormView>(R.id.formScrollView).addImage(title, key, strCoverartUrl) {      //트랙아트는 커버아트 변경. 액손 처리한다.
                        if (!editMode)      //편집모드아니면 노처리요. 아니면..
                            return@addImage

                        // For the search title, the song title is preferred, then the album, then
                        // "". A holder with neither value falls through to the next one.
                        var strTitle = (titleHolder?.let { it.strValue ?: it.strOrgValue } ?: albumHolder?.let { it.strValue ?: it.strOrgValue } ?: "")
                        var strArtist = (artistHolder?.let { it.strValue ?: it.strOrgValue } ?: "")
                        // condition follows the same artist rule as the set-album cover handler:
                        // an unusable artist means the album artist is searched instead.
                        var condition = 1
                        if (strArtist.isNotBlank() && strArtist.uppercase(Locale.ROOT) != "UNKNOWN")
                            --condition                          //아티스트가 있으면 그것으로...

                        var strAlbumArtist: String? = null
                        if (condition != 0) {           //아타 없는데...

                            strAlbumArtist = albumArtistHolder?.let { it.strValue ?: it.strOrgValue }

                            strArtist = strAlbumArtist ?: ""           //그래도 어방앗의 이름이 있다면.. 이걸로 서치.
                        }
                        covarArtSearchRequestHandler(this, strTitle, strArtist)
                    }
                }
            }
        }

        // Rows start read-only. The apply button unlocks them through btnClick.
        findViewById<FormView>(R.id.formScrollView).setAllFormEntriesEditable(false)
        findViewById<FormView>(R.id.formScrollView).alignLabels()
    }

    /**
     * Song, browser-song and play-queue kinds save as song tags, and every other kind saves as
     * album tags. CD tracks never get here because their apply button is hidden.
     */
    private fun saveChanges() {
        if (infoKind == info_song || infoKind == info_browser_song || infoKind == info_playqueue)
            saveSongChanges()
        else
            saveAlbumChanges()
    }

    /**
     * Sends only the entries that changed. Cover art becomes a ThumUrl/ImageUrl object, seek bars
     * send their int, and switch, date, IP and time values are trimmed strings. Numeric text
     * inputs send a parsed Int. If nothing changed, the rows go back to their original values and
     * no request is sent.
     */
    private fun saveSongChanges() {
        var formEntries = findViewById<FormView>(R.id.formScrollView).getAllFormEntries()
        var jsonChangedTags = JSONObject()
        for (entry in formEntries) {
            if (entry.readOnly) {

            } else {
                if (entry.strValue != null || entry.intValue != null) {
                    if (!(entry.strValue != null && entry.strOrgValue == entry.strValue
                            || entry.intValue != null && entry.intOrgValue == entry.intValue)) {
                        when (entry.type) {
                            FormView.FormEntryType.Coverart -> {
                                if (entry.strValue != null) {
                                    var strUrls = entry.strValue!!.lines()
                                    var jsonCoverart = JSONObject()
                                    if (!strUrls.isEmpty()) {
                                        jsonCoverart.put("ThumUrl", strUrls[0])
                                        if (strUrls.size > 1) jsonCoverart.put("ImageUrl", strUrls[1]) else jsonCoverart.put("ImageUrl", "")
                                    }
                                    // Unlike saveSetAlbum, a changed cover-art value is sent even
                                    // when the object has no URLs.
                                    jsonChangedTags.put(entry.key, jsonCoverart)
                                }
                            }

                            FormView.FormEntryType.SeekBar -> {
                                jsonChangedTags.put(entry.key, entry.intValue!!)
                            }

                            FormView.FormEntryType.Switch, FormView.FormEntryType.DatePicker, FormView.FormEntryType.IpAddress, FormView.FormEntryType.TimePicker -> {
                                val strVal = entry.strValue!!.trim()
                                if (!strVal.isBlank())
                                    jsonChangedTags.put(entry.key, strVal)
                            }

                            FormView.FormEntryType.TextInput -> {
                                var editText = entry.childView!!.findViewById<EditText>(R.id.text_edit)
                                if (editText.inputType and InputType.TYPE_CLASS_NUMBER > 0) {
                                    entry.strValue!!.toIntOrNull()?.let { intValue ->
                                        jsonChangedTags.put(entry.key, intValue)
                                    }
                                } else {
                                    val strVal = entry.strValue!!.trim()
                                    if (!strVal.isBlank())
                                        jsonChangedTags.put(entry.key, strVal)
                                }
                            }

                            FormView.FormEntryType.Category -> {
                                // The album row sends AlbumID when an existing album was picked
                                // and the typed name when none was. For example, picking album 7
                                // sends "AlbumID":7, while typing "New" sends "Album":"New". Other
                                // categories send the raw value untrimmed.
                                if (entry.key == "Album") {
                                    if (entry.intValue == null) {
                                        val strVal = entry.strValue!!.trim()
                                        if (!strVal.isBlank())
                                            jsonChangedTags.put(entry.key, strVal)
                                    } else
                                        jsonChangedTags.put("AlbumID", entry.intValue!!)
                                } else
                                    jsonChangedTags.put(entry.key, entry.strValue!!)
                            }

                            else -> {
                                TODO(entry.type.name + " 아직 이런 타입은 본적이 없..어서 데이터 형태를 알 수 없다.")
                            }
                        }
                    }
                }
            }
        }

        // length() counts the tag keys added so far. No command fields have been added yet, so
        // zero means no edits.
        if (jsonChangedTags.length() > 0) {
            setSongTags(jsonChangedTags)
        } else {
            findViewById<FormView>(R.id.formScrollView).resetAllFormEntries()
        }
    }

    /**
     * Collects changed entries like saveSongChanges, but counts in strModifiedTagsCount only the
     * entries that add a key. Each continue skips both the put and the count. Category rows send a
     * trimmed name when both the value and the key are set; otherwise they send the picked ID
     * under keyWithID. Only album-level keys trigger a request.
     */
    private fun saveAlbumChanges() {
        var formEntries = findViewById<FormView>(R.id.formScrollView).getAllFormEntries()
        var jsonChangedTags = JSONObject()
        var strModifiedCount = 0
        var strModifiedTagsCount = 0
        for (entry in formEntries) {
            if (entry.readOnly) {

            } else {
                if (entry.strValue != null || entry.intValue != null) {
                    if (!(entry.strValue != null && entry.strOrgValue == entry.strValue
                            || entry.intValue != null && entry.intOrgValue == entry.intValue)) {
                        when (entry.type) {
                            FormView.FormEntryType.SeekBar -> {
                                jsonChangedTags.put(entry.key, entry.intValue!!)
                            }

                            FormView.FormEntryType.Switch, FormView.FormEntryType.DatePicker, FormView.FormEntryType.IpAddress, FormView.FormEntryType.TimePicker -> {
                                val strVal = entry.strValue!!.trim()
                                if (!strVal.isBlank())
                                    jsonChangedTags.put(entry.key, strVal)
                                else
                                    continue
                            }

                            FormView.FormEntryType.TextInput -> {
                                var editText = entry.childView!!.findViewById<EditText>(R.id.text_edit)
                                if (editText.inputType and InputType.TYPE_CLASS_NUMBER > 0) {
                                    // Input that is not a number is ignored.
                                    val intValue = entry.strValue!!.toIntOrNull() ?: continue
                                    // Compares numbers rather than text. For example, an original
                                    // of " 3 " and a new value of "3" both parse to 3, so nothing
                                    // is sent.
                                    if (intValue != entry.strOrgValue?.trim()?.toIntOrNull())
                                        jsonChangedTags.put(entry.key, intValue)
                                    else
                                        continue
                                } else {
                                    val strVal = entry.strValue!!.trim()
                                    if (!strVal.isBlank())
                                        jsonChangedTags.put(entry.key, strVal)
                                    else
                                        continue
                                }
                            }

                            FormView.FormEntryType.Category -> {
                                if (entry.strValue != null && entry.key != null) {
                                    val strVal = entry.strValue!!.trim()
                                    if (!strVal.isBlank())
                                        jsonChangedTags.put(entry.key, strVal)
                                    else
                                        continue
                                } else {
                                    jsonChangedTags.put(entry.keyWithID, entry.intValue!!)
                                }
                            }

                            else -> {
                                TODO(entry.type.name + " 아직 이런 타입은 본적이 없..어서 데이터 형태를 알 수 없다.")
                            }
                        }

                        // Reached only when the branch above put a key.
                        ++strModifiedTagsCount
                    }
                }
            }
        }

        // When an existing album was picked, CdNumber falls back to the current value if the reply
        // had one. AlbumID and CdNumber are kept only if the
        // album differs from itemId and CdNumber > 0. Otherwise both are dropped, including an
        // edited CdNumber. For example, itemId 12 with AlbumID 12 removes both keys.
        if (strModifiedTagsCount > 0) {
            if (jsonChangedTags.has("AlbumID")) {
                if (!jsonChangedTags.has("CdNumber") && currentInfo.has("CdNumber"))
                    jsonChangedTags.put("CdNumber", currentInfo.getInt("CdNumber"))
                if (itemId != jsonChangedTags.optInt("AlbumID", -1) && jsonChangedTags.optInt("CdNumber", -1) > 0) {
                    // The current AlbumArtist from the Info reply is added only when the user did
                    // not edit it. getString throws a JSONException if the reply lacks that key.
                    if (!jsonChangedTags.has("AlbumArtist")) //앨펌팀이 변경되었다. 어방앗도 적어줘야한다...
                        jsonChangedTags.put("AlbumArtist", currentInfo.getString("AlbumArtist"))
                } else {
                    jsonChangedTags.remove("AlbumID")
                    jsonChangedTags.remove("CdNumber")
                }
            }

            // Only these album-level keys cause a SetAlbum request, but every collected tag goes
            // with it. Edits that touch only other keys, such as Genre, send nothing and reset the
            // form below.
            if (jsonChangedTags.has("AlbumID") || jsonChangedTags.has("Album") || jsonChangedTags.has("AlbumArtist") || jsonChangedTags.has("CdYear") || jsonChangedTags.has("CdNumber")) {
                jsonChangedTags.put("Cmd0", "MusicDB")
                jsonChangedTags.put("Cmd1", "Info")
                jsonChangedTags.put("Cmd2", "SetAlbum")
                jsonChangedTags.put("EventID", Global.getEventId(context))
                jsonChangedTags.put("ID", itemId)
                // CdNo is added under the same rule as in requestInfo.
                if (cdNo >= 1) jsonChangedTags.put("CdNo", cdNo)
                setAlbumTags(jsonChangedTags)
            } else
                ++strModifiedCount
        } else
            ++strModifiedCount

        // A nonzero count here means no request was sent, so the rows return to their original
        // values.
        if (strModifiedCount > 0)
            findViewById<FormView>(R.id.formScrollView).resetAllFormEntries()
    }

    /**
     * Adds addressing for the song kinds: database ID for songs, path for browser files, and queue
     * index plus EventID for the play queue. On success the view closes with true. On failure a
     * toast appears, and the view stays in view mode showing the edited values.
     */
    private fun setSongTags(jsonChangedTags: JSONObject) {
        if (infoKind == info_song) {
            jsonChangedTags.put("Cmd0", "MusicDB")
            jsonChangedTags.put("Cmd1", "Info")
            jsonChangedTags.put("Cmd2", "SetTag")
            jsonChangedTags.put("ID", itemId)
        } else if (infoKind == info_browser_song) {
            jsonChangedTags.put("Cmd0", "Browser")
            jsonChangedTags.put("Cmd1", "Info")
            jsonChangedTags.put("Cmd2", "SetTag")
            jsonChangedTags.put("Path", strPath)
        } else if (infoKind == info_playqueue) {
            jsonChangedTags.put("Cmd0", "Play")
            jsonChangedTags.put("Cmd1", "SetTag")
            jsonChangedTags.put("EventID", Global.getEventId(context))
            jsonChangedTags.put("Index", itemId)
        } else
            TODO("BUG!!")

        var jsonCmd = jsonChangedTags!!

        HttpRequestPostJson.buildLoadingNow(context, jsonCmd, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success")) {
                    closeHandler(true)
                } else
                    Util.toast(context.applicationContext, parsingJsonObj.optString("msg", "unknown error"), Toast.LENGTH_LONG)
            }

            override fun httpRequestError() {
                Util.toast(context.applicationContext, context.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        }).start()
    }

    /**
     * Shows a ProgressDialog before posting. A successful reply does nothing here:
     * closeHandler(true) runs only when that dialog calls onComplete. A failure reply or a
     * transport error dismisses the dialog and shows a toast, so the overlay stays open.
     */
    private fun setAlbumTags(jsonCmd: JSONObject) {
        val progress: ProgressDialog = ProgressDialog(context, object : ProgressDialogResultListener{
            override fun onComplete(jsonObject: JSONObject?) {
                closeHandler(true)
            }
        })

        progress.show()

        HttpRequestPostJson.buildDefault(context, jsonCmd, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optBoolean("success")) {
                } else {
                    progress.dismiss()
                    Util.toast(context.applicationContext, parsingJsonObj.optString("msg", "unknown error"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                progress.dismiss()
                Util.toast(context.applicationContext, context.resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Passes the chosen thumbnail and full-image URLs to the cover-art row as a pair. It does
     * nothing if there is no cover-art holder or the holder has no modify function.
     */
    fun setNewCoverArt(thumbUrl: String, imageUrl: String) {
        coverArtHolder?.setModifiedValueFn?.invoke(Pair(thumbUrl, imageUrl))
    }

    /**
     * The kind strings are compared only against each other, as values of infoKind.
     */
    companion object {
        private val info_song = "Song"
        private val info_album = "Album"
        private val info_playqueue = "PlayQueue"
        private val info_browser_song = "BrowserSong"
        private val info_cd_track = "CdTrack"

        /**
         * Key order here sets row order. The second argument of editable or readonly is the type
         * code used by setupInfo. Read-only rows format their raw values: for example, SampleRate
         * 44100 shows "44.1 Khz", 2822400 shows "2.82 Mhz", and 500 shows "500 Hz".
         */
        val keywordToSettingsMap: LinkedHashMap<String, InfoItemSetting> = linkedMapOf (
            "Title" to InfoItemSetting.editable(R.string.Title, 0),
            "Album" to InfoItemSetting.categoryWithID(R.string.Album, Category.Album, "AlbumID"),

            "Artist" to InfoItemSetting.category(R.string.Artist, Category.Artist),
            "Genre" to InfoItemSetting.category(R.string.Genre, Category.Genre),
            "AlbumArtist" to InfoItemSetting.category(R.string.Album_Artist, Category.AlbumArtist),
            "Composer" to InfoItemSetting.category(R.string.Composer, Category.Composer),
            "Mood" to InfoItemSetting.category(R.string.Mood, Category.Mood),
            "Tempo" to InfoItemSetting.editable(R.string.Tempo, 0),
            "Track" to InfoItemSetting.editable(R.string.Track, 1),

            "Year" to InfoItemSetting.editable(R.string.Year, 1),
            "CdYear" to InfoItemSetting.editable(R.string.CD_Year, 1),

            "CdNumber" to InfoItemSetting.editable(R.string.CD_Number, 1),
            "CdTotal" to InfoItemSetting.editable(R.string.CD_Total, 1),

            "CoverArt" to InfoItemSetting.editable(R.string.Coverart, 4),

            "Duration" to InfoItemSetting.readonly(R.string.Duration, 1){    //Int
                // Integer durations go through Util.formatDuration, and any other text is shown
                // unchanged.
                it.toIntOrNull()?.let { Util.formatDuration(it) } ?: it},

            "BitRate" to InfoItemSetting.readonly(R.string.Bit_Rate, 1) { "$it Kbps" },    //Int
            "SampleRate" to InfoItemSetting.readonly(R.string.Sample_Rate, 1){ strVal ->   //Int
                strVal.toIntOrNull()?.let { if (it >= 1000000) DecimalFormat("#.##").format(it / 1000000.0f) + " Mhz" else if (it >= 1000) DecimalFormat("#.##").format(it / 1000.0f)  + " Khz" else "$strVal Hz" } ?: strVal},
            "Channel" to InfoItemSetting.readonly(R.string.Channels, 1) { "$it Ch" },     //Int

            "Format" to InfoItemSetting.readonly(R.string.Format, 0),

            "Replaygain" to InfoItemSetting.readonly(R.string.Replaygain, 0),

            "Path" to InfoItemSetting.readonly(R.string.Path, 0)
        )

        /**
         * Row set for audio CD tracks. Here Album is a plain category without an ID key, and
         * Source uses the Metadata label.
         */
        val keywordToSettingsMapCdTrack: LinkedHashMap<String, InfoItemSetting> = linkedMapOf (
            "Title" to InfoItemSetting.editable(R.string.Title, 0),
            "Album" to InfoItemSetting.category(R.string.Album, Category.Album),

            "AlbumArtist" to InfoItemSetting.category(R.string.Album_Artist, Category.AlbumArtist),
            "Artist" to InfoItemSetting.category(R.string.Artist, Category.Artist),

            "Genre" to InfoItemSetting.category(R.string.Genre, Category.Genre),
            "Mood" to InfoItemSetting.category(R.string.Mood, Category.Mood),
            "Tempo" to InfoItemSetting.editable(R.string.Tempo, 0),

            "CoverArt" to InfoItemSetting.editable(R.string.Coverart, 4),

            "CdYear" to InfoItemSetting.editable(R.string.CD_Year, 1),

            "CdNumber" to InfoItemSetting.editable(R.string.CD_Number, 1),

            "Duration" to InfoItemSetting.readonly(R.string.Duration, 1){    //Int
                // Integer durations go through Util.formatDuration, and anything else is shown
                // unchanged.
                it.toIntOrNull()?.let { Util.formatDuration(it) } ?: it},

            "Track" to InfoItemSetting.editable(R.string.Track, 1),

            "Source" to InfoItemSetting.editable(R.string.Metadata, 0)
        )
    }
}
