/*
 * Shows the now-playing screen for a remote player. It inflates its layout and wires the buttons
 * and seek bars. handleJsonPlayNowEvent turns each JSON play-state event into titles, times, cover
 * art, badges and source-specific panels. User actions such as shuffle, mute, seek, volume and FM
 * seek or tune go out as JSON POSTs through HttpRequestPostJson, and failures are shown as toasts.
 * The cover area has two modes, a large cover or a smaller cover above a song-info form, picked by
 * showingSongInfo and applied again on visibility and layout changes. The song-info mode reads
 * from lastJsonObj, the last event. setSlidingInit must be called separately to attach the
 * seek-bar listeners.
 */
package com.zalvavio.musicxand.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zalvavio.musicxand.GlideApp
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.NavigationViewItemDecoration
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.view.FmDabRadioListView
import com.zalvavio.musicxand.fragment.view.FormView
import com.zalvavio.musicxand.fragment.view.InputView

import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

class NowPlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0,
) : BaseView(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * The !! makes construction throw if Util.getMainActivity returns null for this context, so
     * the view can only be built where a MainActivity is reachable.
     */
    private val mainActivity: MainActivity = Util.getMainActivity(context)!!

    /**
     * Holds the most recent play-state event. It starts empty, so before the first event optString
     * returns "" and both cover-art loaders skip loading because the URL is blank.
     */
    private var lastJsonObj = JSONObject()
    /**
     * These four fields hold the Top, Album, Bot and CoverArt values for which songInfoDict was
     * last fetched. requestSongInfo compares them with the current event to decide whether a new
     * SongInfo request is needed.
     */
    private var lastSongInfoTop = ""
    private var lastSongInfoAlbum = ""
    private var lastSongInfoBot = ""
    private var lastSongInfoCoverArt = ""
    /**
     * Cache of the last successful SongInfo reply, converted to strings. It stays null until the
     * first success.
     */
    private var songInfoDict: Dictionary? = null
    /**
     * Public flag for the current cover mode. The top menu flips it only after the matching layout
     * method has run, and visibility and layout callbacks read it to reapply the right mode.
     */
    var showingSongInfo = false

    /**
     * One listener serves every button. It finds the clicked view by identity, comparing it with a
     * fresh findViewById lookup for each id on every click.
     */
    private val btnClick: OnClickListener = OnClickListener { v ->
        if (v === findViewById<LinearLayout>(R.id.nowplayCloseBtn)) {
            mainActivity.closeNowPlay()
        } else if (v === findViewById<LinearLayout>(R.id.linearRepeat)) {
            // Tapping the repeat area sends the remote SHUFFLE key. The repeat icon itself changes
            // only when a later event reaches repeatIcon.
            setHttpRequestShuffle()
        } else if (v === findViewById<ImageButton>(R.id.volumeContainerVolumeBtn)) {
            setHttpRequestMute()
        } else if (v === findViewById<ImageButton>(R.id.seekDown) ||
            v === findViewById<ImageButton>(R.id.seekUp) ||
            v === findViewById<ImageButton>(R.id.tuneDown) ||
            v === findViewById<ImageButton>(R.id.tuneUp)
        ) {
            // All four FM buttons share one path, and requestFmTuneControl works out both the
            // command and the direction from the same view.
            requestFmTuneControl(v)
        }
    }

    /**
     * Builds the popup from nowplay_topmenu. setupTopContextMenu chooses which item is visible,
     * and the selection lambda switches the cover mode.
     */
    private val topCtxMenuHandler = OnClickListener { v ->
        val popupView = buildItemContextPopupNavView(
            R.menu.nowplay_topmenu,
            { m, i -> setupTopContextMenu(m, i) },
            { item ->
                when (item.itemId) {
                    R.id.coverArt -> {
                        // The guard makes choosing the mode that is already active a no-op, so the
                        // form is not cleared and rebuilt for nothing.
                        if (showingSongInfo) {
                            setCoverArtMode()
                            showingSongInfo = false
                        }
                    }
                    // Switching to song info resizes the cover and fills the form through
                    // requestSongInfo. That call may be served from the cache without a network
                    // request.
                    R.id.songInfo -> {
                        if (!showingSongInfo) {
                            setSongInfoMode()
                            showingSongInfo = true
                        }
                    }
                }
                // Returning true reports the item as handled for any item id, including ids that
                // match neither branch.
                true
            }
        )
        // buildItemContextPopupNavView can return null, in which case no popup is shown.
        if (popupView != null) {
            popupView.showAsDropDown(findViewById<LinearLayout>(R.id.topContextMenu), 0, 0, Gravity.BOTTOM)
        }
    }

    /**
     * The layout has to be inflated and added before init() runs, because every findViewById in
     * init() looks up children of include_nowplay.
     */
    init {
        addView(FrameLayout.inflate(context, R.layout.include_nowplay, null))
        init()
    }

    /**
     * Offers only the entry for the other mode, so the menu always holds exactly one switch item:
     * Cover Art while song info is shown, and Song Info otherwise.
     */
    private fun setupTopContextMenu(menu: Menu, itemDecorator: NavigationViewItemDecoration) {
        val allIds = ArrayList<Int>()
        if (showingSongInfo) {
            allIds.add(R.id.coverArt)
        } else {
            allIds.add(R.id.songInfo)
        }
        setMenuVisible(allIds, menu)
        // The array is empty, so no menu item is given an accent.
        val accentIds = intArrayOf()
        itemDecorator.setAccentAtMenuId(accentIds, menu)
    }

    /**
     * Wires the click listeners that never change. linearRepeat gets its listener in
     * handleJsonPlayNowEvent, and the seek bars get theirs in setSlidingInit.
     */
    private fun init() {
        findViewById<ImageButton>(R.id.seekUp).setOnClickListener(btnClick)
        findViewById<ImageButton>(R.id.seekDown).setOnClickListener(btnClick)
        findViewById<ImageButton>(R.id.tuneUp).setOnClickListener(btnClick)
        findViewById<ImageButton>(R.id.tuneDown).setOnClickListener(btnClick)
        findViewById<LinearLayout>(R.id.nowplayCloseBtn).setOnClickListener(btnClick)
        findViewById<ImageButton>(R.id.volumeContainerVolumeBtn).setOnClickListener(btnClick)
        findViewById<LinearLayout>(R.id.topContextMenu).setOnClickListener(topCtxMenuHandler)
        // A TextView set to marquee scrolls only while it is selected, so selecting the title lets
        // a long name scroll.
        findViewById<TextView>(R.id.nowplayTitle).isSelected = true
    }

    /**
     * Each time the window becomes visible, the current mode is applied in full: the default
     * coverArtLayoutOnly=false reloads the cover art and, in song-info mode, refreshes the form.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) {
            if (showingSongInfo) {
                setSongInfoMode()
            } else {
                setCoverArtMode()
            }
        }
    }


    /**
     * @param coverArtLayoutOnly true to update layout only, false to load new cover art as well
     */
    fun updateCoverArtMode(coverArtLayoutOnly: Boolean = true) {
        // Unlike the private mode methods, the default here is true, so callers only resize unless
        // they ask for new cover art.
        if (showingSongInfo) {
            setSongInfoMode(coverArtLayoutOnly)
        } else {
            setCoverArtMode(coverArtLayoutOnly)
        }
    }

    /**
     * Only a real size change triggers a layout-only update. This matters because setCoverArtMode
     * takes its sizes from formScrollView, and those are 0 until the first layout pass.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            updateCoverArtMode()
        }
    }

    /**
     * Clears the song-info form first, then stretches formLayout and albumCover to the scroll
     * view's current size. For example, a 1080x900 scroll view gets a centered 1080x900 cover.
     */
    private fun setCoverArtMode(coverArtLayoutOnly: Boolean = false) {
        findViewById<FormView>(R.id.formScrollView).removeAllFormEntries()
        // Before the first layout the scroll view measures 0x0, so sizing is skipped here, and the
        // later onLayout call with changed=true applies it.
        if (findViewById<FormView>(R.id.formScrollView).height > 0 &&
            findViewById<FormView>(R.id.formScrollView).width > 0
        ) {
            //fill the form layout
            var layoutParamsFrame = findViewById<LinearLayout>(R.id.formLayout).layoutParams as FrameLayout.LayoutParams
            layoutParamsFrame.width = findViewById<FormView>(R.id.formScrollView).width
            layoutParamsFrame.height = findViewById<FormView>(R.id.formScrollView).height
            findViewById<LinearLayout>(R.id.formLayout).layoutParams = layoutParamsFrame

            //make cover art centered
            val layoutParamsLinear = findViewById<ImageView>(R.id.albumCover).layoutParams as LinearLayout.LayoutParams
            layoutParamsLinear.width = findViewById<FormView>(R.id.formScrollView).width
            layoutParamsLinear.height = findViewById<FormView>(R.id.formScrollView).height
            layoutParamsLinear.gravity = Gravity.CENTER
            findViewById<ImageView>(R.id.albumCover).layoutParams = layoutParamsLinear
        }
        // Layout-only calls stop here and keep the image already loaded.
        if (!coverArtLayoutOnly) {
            //update cover art
            val coverArtUrl = lastJsonObj.optString("CoverArt")
            // A blank or missing CoverArt leaves the previous image in place rather than clearing
            // it.
            if (coverArtUrl.isNotBlank()) {
                // Glide includes the signature in its cache key, so when
                // Global.getGlideSignature() changes, the same URL is loaded again.
                GlideApp.with(context)
                    .load(coverArtUrl)
                    .signature(Global.getGlideSignature())
                    .apply(RequestOptions().fitCenter())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(findViewById<ImageView>(R.id.albumCover))
            }
        }
    }


    /**
     * Unlike setCoverArtMode, this keeps the form entries, so populateSongInfoInFormView can
     * update the existing rows in place.
     */
    private fun setSongInfoMode(coverArtLayoutOnly: Boolean = false) {
        // square cover art, 3/5 of the shorter display side
        val iconSize = if (Global.displayWidth > Global.displayHeight) {
            (Global.displayHeight * 3) / 5
        } else {
            (Global.displayWidth * 3) / 5
        }
        //make cover art centered
        val layoutParamsLinear = findViewById<ImageView>(R.id.albumCover).layoutParams as LinearLayout.LayoutParams
        // With a 1920x1080 display the shorter side is 1080, which gives 1080*3/5 = 648 px per
        // side. Integer division truncates, so a side of 1001 also gives 600.
        layoutParamsLinear.width = iconSize
        layoutParamsLinear.height = iconSize
        layoutParamsLinear.gravity = Gravity.CENTER
        findViewById<ImageView>(R.id.albumCover).layoutParams = layoutParamsLinear
        // Unless only the layout is being updated, this reloads the cover art and hands the text
        // to requestSongInfo, which decides between a network request and the cached dictionary.
        if (!coverArtLayoutOnly) {
            //update cover art
            val coverArtUrl = lastJsonObj.optString("CoverArt")
            if (coverArtUrl.isNotBlank()) {
                GlideApp.with(context)
                    .load(coverArtUrl)
                    .signature(Global.getGlideSignature())
                    .apply(RequestOptions().fitCenter())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(findViewById<ImageView>(R.id.albumCover))
            }
            //update text info
            requestSongInfo()
        }
    }

    /**
     * Posts {"Cmd0":"Remote","Key":"SHUFFLE"} to the address saved under the "url" preference. If
     * that preference is missing, the !! throws.
     */
    private fun setHttpRequestShuffle() {
        val jsonObj = JSONObject()
        jsonObj.put("Cmd0", "Remote")
        jsonObj.put("Key", "SHUFFLE")
        HttpRequestPostJson(
            Util.loadSharedPreferences(context, "url")!!,
            0,
            jsonObj,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    // A reply without a "success" flag counts as failure, so its "msg" is shown,
                    // and that text is empty if "msg" is missing too.
                    if (!parsingJsonObj.optBoolean("success")
                    ) {
                        Util.toast(
                            context,
                            parsingJsonObj.optString("msg"),
                            Toast.LENGTH_LONG
                        )
                    }
                }

                override fun httpRequestError() {
                    Util.toast(context, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                }
            }
        )
    }

    /**
     * Prefers the text under "Desc". Otherwise it shows the text under "msg" unless that text is
     * "OK" in any letter case. For example, {"msg":"ok"} shows nothing, and {"Desc":"x","msg":"y"}
     * shows "x".
     */
    private fun toastMsgDesc(parsingJsonObj: JSONObject) {
        val msg = parsingJsonObj.optString("Desc")
        val desc = parsingJsonObj.optString("msg")
        if (msg.isNotBlank()) {
            Util.toast(context, msg, Toast.LENGTH_LONG)
        } else if (desc.isNotBlank()) {
            if (desc.uppercase() != "OK") Util.toast(context, desc, Toast.LENGTH_LONG)
        }
    }

    /**
     * Builds a listener shared by the generic requests. It toasts on every reply before checking
     * success, and it calls cb only on success.
     */
    private fun newHttpResultHandler(cb: ((JSONObject) -> Unit)? = null):
        HttpRequestPostJson.HHttpRequestPostJsonListener =
        object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                toastMsgDesc(parsingJsonObj)
                if (parsingJsonObj.optBoolean("success")) {
                    // With no callback, a successful reply produces only the toast from
                    // toastMsgDesc.
                    cb?.also { it(parsingJsonObj) }
                }
            }

            // Transport errors show a fixed English text here, not the Request_Error_Msg string
            // resource that the other handlers use.
            override fun httpRequestError() {
                Util.toast(context, "not available.", Toast.LENGTH_LONG)
            }
        }

    /**
     * Posts the remote MUTE key. The button's selected state follows the "Mute" field of the next
     * event, not this reply.
     */
    private fun setHttpRequestMute() {
        val jsonObj = JSONObject()
        jsonObj.put("Cmd0", "Remote")
        jsonObj.put("Key", "MUTE")
        HttpRequestPostJson(
            Util.loadSharedPreferences(context, "url")!!,
            0,
            jsonObj,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    // optString turns a JSON boolean true into "true", so both true and the string
                    // "true" count as success here.
                    if (parsingJsonObj.optString("success") != "true") {
                        Util.toast(
                            context,
                            parsingJsonObj.optString("msg"),
                            Toast.LENGTH_LONG
                        )
                    }
                }

                override fun httpRequestError() {
                    Util.toast(context, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                }
            }
        )
    }

    /**
     * Maps the seek buttons to "SeekUp" and the tune buttons to "TuneUp", with the direction sent
     * separately as "Up". For example, tuneDown sends command TuneUp with Up=false.
     */
    private fun requestFmTuneControl(
        v: View,
    ) {
        val goUp: Boolean
        val command: String
        if (v === findViewById<ImageButton>(R.id.seekUp) ||
            v === findViewById<ImageButton>(R.id.seekDown)
        ) {
            goUp = v === findViewById<ImageButton>(R.id.seekUp)
            command = "SeekUp"
        } else if (v === findViewById<ImageButton>(R.id.tuneUp) ||
            v === findViewById<ImageButton>(R.id.tuneDown)
        ) {
            goUp = v === findViewById<ImageButton>(R.id.tuneUp)
            command = "TuneUp"
        } else {
            // Any other view returns without sending a request.
            return
        }
        // JSONObject.put returns the same object, so the "Up" field is added to the object built
        // for FmRadio before it goes to buildDefault with the generic result handler.
        HttpRequestPostJson
            .buildJsonObjectCmd1(context, "FmRadio", command)
            .put("Up", goUp)
            .let {
                HttpRequestPostJson
                    .buildDefault(context, it, newHttpResultHandler())
            }
    }

    /**
     * Called when a seek drag ends. Posts Play/SetPos with the bar's progress as "Pos".
     */
    private fun setHttpRequestSeek(pos: Int) {
        val jsonObj = JSONObject()
        jsonObj.put("Cmd0", "Play")
        jsonObj.put("Cmd1", "SetPos")
        jsonObj.put("Pos", pos)
        HttpRequestPostJson(
            Util.loadSharedPreferences(context, "url")!!,
            0,
            jsonObj,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    if (!parsingJsonObj.optBoolean("success")
                    ) {
                        Util.toast(
                            context,
                            parsingJsonObj.optString("msg"),
                            Toast.LENGTH_LONG
                        )
                    }
                }

                override fun httpRequestError() {
                    Util.toast(context, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                }
            }
        )
    }

    /**
     * Called when a volume drag ends, with progress already capped by the max-volume check. Posts
     * Play/SetVol.
     */
    private fun setHttpRequestSetVolume(volume: Int) {
        val jsonObj = JSONObject()
        jsonObj.put("Cmd0", "Play")
        jsonObj.put("Cmd1", "SetVol")
        jsonObj.put("Volume", volume)
        HttpRequestPostJson(
            Util.loadSharedPreferences(context, "url")!!,
            0,
            jsonObj,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    if (!parsingJsonObj.optBoolean("success")
                    ) {
                        Util.toast(
                            context,
                            parsingJsonObj.optString("msg"),
                            Toast.LENGTH_LONG
                        )
                    }
                }

                override fun httpRequestError() {
                    Util.toast(context, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                }
            }
        )
    }

    /**
     * Copies every top-level key of the reply into a Dictionary as text, including bookkeeping
     * keys such as "success". getString turns numbers and booleans into their text form, which is
     * why callers compare "Conv" with "true".
     */
    private fun getDictFromJson(parsingJsonObj: JSONObject): Dictionary {
        val rDict = Dictionary()
        val keys = parsingJsonObj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = parsingJsonObj.getString(key)
            rDict.addString(key, value)
        }
        return rDict
    }

    /**
     * Snapshots the track-identifying fields of lastJsonObj first, so the cache check and the
     * later bookkeeping use the same values.
     */
    private fun requestSongInfo() {
        val songInfoTop = lastJsonObj.optString("Top")
        val songInfoAlbum = lastJsonObj.optString("Album")
        val songInfoBot = lastJsonObj.optString("Bot")
        val songInfoCoverArt = lastJsonObj.optString("CoverArt")
        // A new request is sent when any of the four fields differs from the last fetch, or when
        // there is no cached reply or it is empty. The same track with the same cover reuses the
        // cache.
        if (lastSongInfoTop != songInfoTop ||
            lastSongInfoAlbum != songInfoAlbum ||
            lastSongInfoBot != songInfoBot ||
            lastSongInfoCoverArt != songInfoCoverArt ||
            songInfoDict == null ||
            songInfoDict!!.size <= 0
        ) {
            // A missing or negative CurrPlay becomes index 0.
            val plidx = lastJsonObj.optInt("CurrPlay", -1).let { if (it >= 0) it else 0 }
            HttpRequestPostJson
                .buildJsonObjectCmd1(context, "Play", "SongInfo")
                .put("Index", plidx)
                .let {
                    HttpRequestPostJson
                        .buildDefault(
                            context,
                            it,
                            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                                    // Only a successful reply updates the cache. The snapshot
                                    // stored here comes from when the request was made, even if
                                    // newer events arrived while it was in flight.
                                    if (parsingJsonObj.optString("success") == "true") {
                                        val songInfoDictTmp = getDictFromJson(
                                            parsingJsonObj
                                        )
                                        //update saved top/state for cover art
                                        lastSongInfoTop = songInfoTop
                                        lastSongInfoAlbum = songInfoAlbum
                                        lastSongInfoBot = songInfoBot
                                        lastSongInfoCoverArt = songInfoCoverArt
                                        //populate the song info in the view
                                        populateSongInfoInFormView(
                                            songInfoDictTmp
                                        )
                                        //save the song info so we can redraw without reloading
                                        songInfoDict = songInfoDictTmp
                                    } else {
                                        Util.toast(
                                            context,
                                            parsingJsonObj.optString("msg"),
                                            Toast.LENGTH_LONG
                                        )
                                    }
                                }

                                override fun httpRequestError() {
                                    Util.toast(
                                        context,
                                        resources.getString(R.string.Request_Error_Msg),
                                        Toast.LENGTH_LONG
                                    )
                                }
                            }
                        )
                }
        } else {
            // Cache hit: the form is redrawn from the saved dictionary without a network request.
            populateSongInfoInFormView(songInfoDict!!)
        }
    }

    /**
     * If the form already has rows, it updates their values by key. Otherwise it adds labeled
     * rows. Because setCoverArtMode removes all entries, returning to song-info mode always goes
     * through the add branch.
     */
    private fun populateSongInfoInFormView(dict: Dictionary) {
        // The row set depends on Global.devScanDB compared with this true flag: Path is shown only
        // when devScanDB equals true, and Converted only when it does not.
        var isDevMode = true
        if (findViewById<FormView>(R.id.formScrollView).getAllFormEntries().size > 0) {
            findViewById<FormView>(R.id.formScrollView).apply {
                if (Global.devScanDB != isDevMode) {
                    // The dictionary holds text, so a JSON boolean true in "Conv" arrives as
                    // "true" and picks the Converted label. Anything else, including a missing
                    // value, gives Not_Converted.
                    setStringValue(
                        "Converted",
                        if (dict.getString("Conv") == "true") context.getString(R.string.Converted) else context.getString(
                            R.string.Not_Converted
                        )
                    )
                }
                // Any field the reply lacks is shown as an empty string.
                setStringValue("Title", dict.getObject("Title")?.toString() ?: "")
                setStringValue("Album", dict.getObject("Album")?.toString() ?: "")
                setStringValue("Artist", dict.getObject("Artist")?.toString() ?: "")
                setStringValue("Genre", dict.getObject("Genre")?.toString() ?: "")
                setStringValue("AlbumArtist", dict.getObject("AlbumArtist")?.toString() ?: "")
                setStringValue("Composer", dict.getObject("Composer")?.toString() ?: "")
                setStringValue("Mood", dict.getObject("Mood")?.toString() ?: "")
                setStringValue("Tempo", dict.getObject("Tempo")?.toString() ?: "")
                setStringValue("Track", dict.getObject("Track")?.toString() ?: "")
                setStringValue("Year", dict.getObject("Year")?.toString() ?: "")
                setStringValue("CdYear", dict.getObject("CdYear")?.toString() ?: "")
                setStringValue("CdNumber", dict.getObject("CdNumber")?.toString() ?: "")
                setStringValue("CdTotal", dict.getObject("CdTotal")?.toString() ?: "")
                if (Global.devScanDB == isDevMode) {
                    setStringValue("Path", dict.getObject("Path")?.toString() ?: "")
                }
            }
        } else {
            findViewById<FormView>(R.id.formScrollView).apply {
                if (Global.devScanDB != isDevMode) {
                    // Each row gets a visible label from resources and a key. The update branch
                    // above finds the row again by that key.
                    addLabeledText(
                        context.getString(R.string.Converted), "Converted",
                        if (dict.getString("Conv") == "true") context.getString(R.string.Converted) else context.getString(
                            R.string.Not_Converted
                        )
                    )
                }
                addLabeledText(
                    context.getString(R.string.Title),
                    "Title",
                    dict.getObject("Title")?.toString() ?: ""
                )
                addLabeledText(
                    context.getString(R.string.Album),
                    "Album",
                    dict.getObject("Album")?.toString() ?: ""
                )
                addLabeledText(
                    context.getString(R.string.Artist),
                    "Artist",
                    dict.getObject("Artist")?.toString() ?: ""
                )
                addLabeledText(
                    context.getString(R.string.Genre),
                    "Genre",
                    dict.getObject("Genre")?.toString() ?: ""
                )
                addLabeledText(
                    context.getString(R.string.Album_Artist), "AlbumArtist", dict.getObject(
                        "AlbumArtist"
                    )?.toString() ?: ""
                )
                addLabeledText(
                    context.getString(R.string.Composer),
                    "Composer",
                    dict.getObject("Composer")?.toString() ?: ""
                )
                addLabeledText(
                    context.getString(R.string.Mood),
                    "Mood",
                    dict.getObject("Mood")?.toString() ?: ""
                )
                addLabeledText(
                    context.getString(R.string.Tempo),
                    "Tempo",
                    dict.getObject("Tempo")?.toString() ?: ""
                )
                addLabeledText(
                    context.getString(R.string.Track),
                    "Track",
                    dict.getObject("Track")?.toString() ?: ""
                )
                addLabeledText(
                    context.getString(R.string.Year),
                    "Year",
                    dict.getObject("Year")?.toString() ?: ""
                )
                addLabeledText(
                    context.getString(R.string.CD_Year),
                    "CdYear",
                    dict.getObject("CdYear")?.toString() ?: ""
                )
                addLabeledText(
                    context.getString(R.string.CD_Number),
                    "CdNumber",
                    dict.getObject("CdNumber")?.toString() ?: ""
                )
                addLabeledText(
                    context.getString(R.string.CD_Total),
                    "CdTotal",
                    dict.getObject("CdTotal")?.toString() ?: ""
                )
                if (Global.devScanDB == isDevMode) {
                    addLabeledText(
                        context.getString(R.string.Path),
                        "Path",
                        dict.getObject("Path")?.toString() ?: ""
                    )
                }
            }
        }
    }

    /**
     * Called on a timer between events.
     */
    fun setPlayTimeByTimer(total: Long, playTime: Long) {
        if (total > 0) {
            findViewById<AppCompatSeekBar>(R.id.seekBar).apply {
                // The timer path only advances the bar by 1000 ms, one second; max and the time
                // text are left to setPlayTimeByEvent.
                progress += 1000
            }
        } else {
            // With no known total the bar is hidden by setPlayTimeByEvent, so only the
            // elapsed-time text is updated here.
            findViewById<TextView>(R.id.time).text = Util.getTimeFormat(playTime)
        }
    }

    /**
     * Used when an event arrives. It sets the bar's range and position in the same millisecond
     * units as PlayTime, for example max=245000 and progress=61000. Values above Int.MAX_VALUE
     * wrap when toInt() runs.
     */
    fun setPlayTimeByEvent(total: Long, playTime: Long) {
        if (total > 0) {
            findViewById<AppCompatSeekBar>(R.id.seekBar).max = total.toInt()
            findViewById<AppCompatSeekBar>(R.id.seekBar).progress = playTime.toInt()
            findViewById<AppCompatSeekBar>(R.id.seekBar).visibility = VISIBLE

            findViewById<TextView>(R.id.totalTime).text = Util.getTimeFormat(total)
            findViewById<TextView>(R.id.totalTime).visibility = VISIBLE
        } else {
            // A total of zero or less resets the bar to 0 of 100 and hides the bar and the total
            // time.
            findViewById<AppCompatSeekBar>(R.id.seekBar).max = 100
            findViewById<AppCompatSeekBar>(R.id.seekBar).progress = 0
            findViewById<AppCompatSeekBar>(R.id.seekBar).visibility = GONE

            findViewById<TextView>(R.id.totalTime).visibility = GONE
        }
        // A play time of 0 hides the elapsed text rather than showing a zero time.
        if (playTime > 0) {
            findViewById<TextView>(R.id.time).text = Util.getTimeFormat(playTime)
            findViewById<TextView>(R.id.time).visibility = VISIBLE
        } else {
            findViewById<TextView>(R.id.time).visibility = GONE
        }
    }

    /**
     * Applies one play-state event to the whole screen, then stores it in lastJsonObj for the
     * cover-mode and song-info code.
     */
    fun handleJsonPlayNowEvent(jsonObj: JSONObject) {
        // Seeking is allowed only when the event says so. A missing "Seek" disables the bar.
        val seek = jsonObj.optBoolean("Seek")
        findViewById<AppCompatSeekBar>(R.id.seekBar).isEnabled = seek
        var isRecordable = jsonObj.optBoolean("Recordable")
        val isRecording = jsonObj.optBoolean("Record")
        // While recording, the time and both cover titles turn to the red-check tint. Otherwise
        // they are black.
        val color = if (!isRecording) {
            context.getColor(android.R.color.black)
        } else {
            context.getColor(R.color.icon_tint_redcheck)
        }
        findViewById<TextView>(R.id.time).setTextColor(color)
        findViewById<TextView>(R.id.textviewTopCoverTitle).setTextColor(color)
        findViewById<TextView>(R.id.textviewTopCoverSubTitle).setTextColor(color)

        findViewById<TextView>(R.id.textviewTopCoverTitle).text = jsonObj.optString("Top")
        findViewById<TextView>(R.id.textviewTopCoverTitle).isSelected = true
        findViewById<TextView>(R.id.textviewTopCoverSubTitle).text = jsonObj.optString("Bot")
        findViewById<TextView>(R.id.textviewTopCoverSubTitle).isSelected = true

        // Checks only that the key exists, so a blank value is still passed to Glide. The first
        // load fills the cover image, and the second decodes a bitmap only to derive the header
        // color.
        if (jsonObj.has("CoverArt")) {
            val coverArt = jsonObj.optString("CoverArt")
            GlideApp.with(context)
                .load(coverArt)
                .signature(Global.getGlideSignature())
                .apply(RequestOptions().fitCenter())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(findViewById<ImageView>(R.id.albumCover))
            GlideApp.with(context)
                .asBitmap()
                .load(coverArt)
                .signature(Global.getGlideSignature())
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        // Uses the vibrant swatch's color. Failing that, it uses the swatch with
                        // the largest population, and with no swatches at all, white.
                        Palette.from(resource).generate { vibrantPalette ->
                            val color = vibrantPalette!!.getVibrantSwatch()?.getRgb() ?: run {
                                if (vibrantPalette.getSwatches().size > 0) {
                                    var dom = vibrantPalette.getSwatches()[0]
                                    for (swatch in vibrantPalette.getSwatches()) {
                                        if (swatch.population > dom.population) dom = swatch
                                    }
                                    dom.rgb
                                } else ContextCompat.getColor(context, android.R.color.white)
                            }
                            // The header fades from that color at the top to white at the bottom.
                            val drawableGrad = GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM,
                                intArrayOf(
                                    color,
                                    ContextCompat.getColor(context, android.R.color.white)
                                )
                            )
                            findViewById<FrameLayout>(R.id.topCover).background = drawableGrad
                        }
                    }

                    // Nothing to release here, because the bitmap is used only inside
                    // onResourceReady.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        } else {
            // An event without CoverArt clears the cover. The header background keeps its last
            // gradient.
            findViewById<ImageView>(R.id.albumCover).setImageDrawable(null)
        }
        findViewById<ImageButton>(R.id.volumeContainerVolumeBtn).isSelected = jsonObj.optBoolean("Mute")
        findViewById<AppCompatSeekBar>(R.id.volumeContainerSeek).progress = jsonObj.optInt("Volume")
        // The listener is attached again on every event, replacing the previous one with the same
        // btnClick.
        findViewById<LinearLayout>(R.id.linearRepeat).setOnClickListener(btnClick)

        // The header title is the album. It falls back to the source name when the album is blank
        // or the source is GroupPlay.
        val src = jsonObj.optString("Src")
        var title = jsonObj.optString("Album")
        if (title.isBlank() || src == "GroupPlay") {
            title = src
        }
        findViewById<TextView>(R.id.nowplayTitle).text = title

        // CurrPlay is zero-based, so CurrPlay=4 with Total=12 shows "5/12". A missing CurrPlay
        // (-1) or a Total of 0 clears the text.
        val currPlay = jsonObj.optInt("CurrPlay", -1)
        val total = jsonObj.optInt("Total")
        if (total > 0 && currPlay >= 0) {
            findViewById<TextView>(R.id.playlistPos).text = "${currPlay + 1}/${total}"
        } else {
            findViewById<TextView>(R.id.playlistPos).text = ""
        }

        val format = jsonObj.optString("Format")
        if (format.isNotBlank()) {
            findViewById<TextView>(R.id.audioFormat).text = format
        } else {
            findViewById<TextView>(R.id.audioFormat).text = ""
        }

        val repeat = jsonObj.optString("Repeat")
        repeatIcon(repeat)

        // Only "Green" and "Blue" show the MQA badge, each with its own icon. Every other value
        // hides it.
        when (jsonObj.optString("MQA")) {
            "Green", "Blue" -> {
                findViewById<ImageView>(R.id.imageMqa).setImageResource(
                    if (jsonObj.optString("MQA") == "Green") R.drawable.mqa_green else R.drawable.mqa_blue
                )
                findViewById<ImageView>(R.id.imageMqa).visibility = VISIBLE
            }

            else -> {
                findViewById<ImageView>(R.id.imageMqa).visibility = GONE
            }
        }

        // The FLAC badge changes only for the Deezer source. For other sources it keeps whatever
        // visibility it had.
        if (src == "Deezer") {
            if (jsonObj.optString("Codec") == "FLAC") {
                findViewById<ImageView>(R.id.imageFlac).visibility = VISIBLE
            } else {
                findViewById<ImageView>(R.id.imageFlac).visibility = GONE
            }
            findViewById<ImageView>(R.id.imageDeezer).visibility = VISIBLE
        } else {
            findViewById<ImageView>(R.id.imageDeezer).visibility = GONE
        }

        val input = jsonObj.optString("Input")
        val src2 = jsonObj.optString("Src")
        // The input list is reloaded only when it is not yet visible, so repeated events from the
        // same input do not reload it.
        if (input == "Input") {
            if (findViewById<InputView>(R.id.inputViewNowPlay).visibility != VISIBLE) {
                findViewById<InputView>(R.id.inputViewNowPlay).reload()
                findViewById<LinearLayout>(R.id.fmTuneControl).visibility = GONE
                findViewById<FmDabRadioListView>(R.id.fmDabRadioViewNowPlay).visibility = GONE
                findViewById<InputView>(R.id.inputViewNowPlay).visibility = VISIBLE
            }
        } else if (src2 == "FM Radio") {
            // When the list is already showing, it is re-initialized only if its dab flag is set.
            // Otherwise the FM list and tune controls are revealed after initialize(false, null).
            if (findViewById<FmDabRadioListView>(R.id.fmDabRadioViewNowPlay).visibility == VISIBLE) {
                if (findViewById<FmDabRadioListView>(R.id.fmDabRadioViewNowPlay).dab) {
                    findViewById<FmDabRadioListView>(R.id.fmDabRadioViewNowPlay).initialize(false, null)
                }
            } else {
                findViewById<FmDabRadioListView>(R.id.fmDabRadioViewNowPlay).initialize(false, null)
                findViewById<InputView>(R.id.inputViewNowPlay).visibility = GONE
                findViewById<FmDabRadioListView>(R.id.fmDabRadioViewNowPlay).visibility = VISIBLE
                findViewById<LinearLayout>(R.id.fmTuneControl).visibility = VISIBLE
            }
        } else {
            findViewById<LinearLayout>(R.id.fmTuneControl).visibility = GONE
            findViewById<InputView>(R.id.inputViewNowPlay).visibility = GONE
            findViewById<FmDabRadioListView>(R.id.fmDabRadioViewNowPlay).visibility = GONE
        }

        // Must be stored before requestSongInfo, which reads the cover art, index and track fields
        // from lastJsonObj.
        lastJsonObj = jsonObj
        if (showingSongInfo) {
            requestSongInfo()
        }
        // A missing Volume gives -1, which becomes 0. Values are capped to 0..100, so 130 becomes
        // 100. This overwrites the unclamped value set earlier.
        val volOuter = jsonObj.optInt("Volume", -1)
        val maxVol = Global.getMaxVolume(context)
        val vol = min(100, max(0, volOuter))
        findViewById<AppCompatSeekBar>(R.id.volumeContainerSeek).progress = vol
    }

    /**
     * Maps positions 0 to 5 of Global.REPEATARRAY to their icons. Any other value, including "",
     * falls back to the normal icon.
     */
    private fun repeatIcon(repeat: String) {
        findViewById<ImageView>(R.id.repeatBtn).setBackgroundResource(
            when (repeat) {
                Global.REPEATARRAY[0] -> R.drawable.ic_rm_normal
                Global.REPEATARRAY[1] -> R.drawable.ic_rm_shuffle
                Global.REPEATARRAY[2] -> R.drawable.ic_rm_random
                Global.REPEATARRAY[3] -> R.drawable.ic_rm_once
                Global.REPEATARRAY[4] -> R.drawable.ic_rm_r_one
                Global.REPEATARRAY[5] -> R.drawable.ic_rm_r_all
                else -> R.drawable.ic_rm_normal
            }
        )
    }

    /**
     * Resets the texts and the bar but leaves visibilities, badges and the header gradient as they
     * were. Resource id 0 leaves the cover with no drawable.
     */
    fun setStopState() {
        findViewById<TextView>(R.id.textviewTopCoverTitle).text = ""
        findViewById<TextView>(R.id.textviewTopCoverSubTitle).text = ""
        findViewById<TextView>(R.id.time).text = "00:00"
        findViewById<TextView>(R.id.totalTime).text = "00:00"
        findViewById<AppCompatSeekBar>(R.id.seekBar).progress = 0
        findViewById<ImageView>(R.id.albumCover).setImageResource(0)
    }


    /**
     * Sets the header height to the display height divided by 2.1 and truncates it. For example,
     * 2400 px gives 1142.
     */
    fun handleGlobalLayout() {
        val lp = findViewById<FrameLayout>(R.id.topCover).layoutParams as FrameLayout.LayoutParams
        if (Util.loadSharedPreferencesBoolean(context, "istablet")) {
            lp.height = (Util.getDisplayHeight(mainActivity) / 2.1).toInt()
        } else {
            lp.height = (Util.getDisplayHeight(mainActivity) / 2.1).toInt()
        }
        // Assigning layoutParams requests a new layout, so it is done only when the height
        // differs. This prevents repeated layout passes when the method runs during layout.
        if (findViewById<FrameLayout>(R.id.topCover).height != lp.height) findViewById<FrameLayout>(R.id.topCover).layoutParams = lp
    }

    /**
     * Attaches both seek-bar listeners. Until this runs, dragging the bars sends no requests.
     */
    fun setSlidingInit() {
        findViewById<AppCompatSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {
                // Updates the elapsed text on every change, both from dragging and from code
                // setting progress.
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    findViewById<TextView>(R.id.time).text =
                        Util.getTimeFormat(seekBar.progress.toLong())
                }

                // Turns off touch handling in the activity's sliding layout while the thumb is
                // dragged, so the drag moves the bar and not the panel.
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    mainActivity.slidingLayoutIsTouchEnabled(false)
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // The seek bar counts milliseconds, as the event's PlayTime and the request's Pos.
                    setHttpRequestSeek(seekBar.progress)
                    // Touch handling is restored only after the seek request is sent.
                    mainActivity.slidingLayoutIsTouchEnabled(true)
                }
            })
        findViewById<AppCompatSeekBar>(R.id.volumeContainerSeek).setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {
                // One toast is reused for every capped change, so repeated hits update the same
                // toast instead of queueing many.
                val maxVolToast = Toast.makeText(
                    context,
                    context.resources.getString(R.string.Check_the_Max_Volume_setting),
                    Toast.LENGTH_SHORT
                )

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    val maxVol = Global.getMaxVolume(context)
                    // With a max volume of 60, dragging to 75 snaps the bar back to 60 and shows
                    // the toast. Setting progress calls this method again with 60, which then
                    // passes.
                    if (maxVol < progress) {
                        seekBar.progress = maxVol
                        maxVolToast.setText(R.string.Check_the_Max_Volume_setting)
                        maxVolToast.show()
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    mainActivity.slidingLayoutIsTouchEnabled(false)
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // Sends the bar's final, possibly capped, value once when the drag ends, not
                    // on every step.
                    setHttpRequestSetVolume(findViewById<AppCompatSeekBar>(R.id.volumeContainerSeek).progress)
                    mainActivity.slidingLayoutIsTouchEnabled(true)
                }
            })
    }
}
