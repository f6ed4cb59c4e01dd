/*
 * Shows the tracks of an audio CD held by a server and sends it JSON commands to play, inspect,
 * eject, pick a metadata source and rip. init fixes the listing mode and the stored cover layout,
 * builds the grid and adapter, sets the title and span count, then calls reload; reload clears the
 * rows and sends the List request. That response is kept in audioCdInfo, fills arrayList (the
 * adapter's rows) and sets srrIndex, which the next List request sends back as its Source. Ripping
 * goes requestRipInfo, then showRipInfo's form overlay, then a Rip command; the cover art search
 * briefly swaps the form out of overlayWindow for a search overlay and puts it back afterwards.
 */
package com.zalvavio.musicxand.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.adapter.AudioCdListingAdapter
import com.zalvavio.musicxand.adapter.ListingAdapter
import com.zalvavio.musicxand.adapter.ListingAdapterInterface
import com.zalvavio.musicxand.adapter.ListingItemDecoration
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.NavigationViewItemDecoration
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.data.cmd.common.Category
import com.zalvavio.musicxand.dialog.FormDialog
import com.zalvavio.musicxand.dialog.ProgressDialogResultListener
import com.zalvavio.musicxand.fragment.view.FormView
import com.zalvavio.musicxand.fragment.view.OverlayFormView
import com.zalvavio.musicxand.fragment.view.OverlayInfoView
import com.zalvavio.musicxand.fragment.view.OverlaySearchCoverArt
import org.json.JSONArray
import org.json.JSONObject

class AudioCdFragment : BaseFragment() {

    /**
     * Last full response of the List command, or null before the first one. Whether its "Source"
     * is a String, a JSONArray or something else decides the title and whether the metainfo menu
     * item is shown.
     */
    private var audioCdInfo: JSONObject? = null
    /**
     * Index of the chosen metadata source. A negative value makes requestTrackList send -1. It is
     * reset to -1 by clearContent, overwritten from each List response's "SrrIndex", and set by
     * the metainfo selector.
     */
    private var srrIndex = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_listing, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        init()
    }

    /**
     * Parses the stored enum name back with valueOf. A missing preference, or a name that is not a
     * CoverView constant (valueOf throws), both give List.
     */
    private fun loadAudioCdCoverView(context: Context): MusicXDefs.CoverView {
        return try {
            Util.loadSharedPreferences(context, "cover_audiocd")?.let { MusicXDefs.CoverView.valueOf(it) }
                ?: MusicXDefs.CoverView.List
        } catch (e: Exception) {
            MusicXDefs.CoverView.List
        }
    }

    /**
     * Stored as the enum name so loadAudioCdCoverView can read it back with valueOf.
     */
    private fun saveAudioCdCoverView(context: Context, coverView: MusicXDefs.CoverView) {
        Util.saveSharedPreferences_string(context, "cover_audiocd", coverView.name)
    }

    /**
     * The order matters. listing and coverView must be set first, because
     * installAdapterToRecyclerView tags images with listing and recalculateSpanCount reads
     * coverView. setupRecyclerViewAdapter assigns the lateinit gridLayoutManager and mAdapter, so
     * recalculateSpanCount and reload must run after it.
     */
    private fun init() {

        super.listing = MusicXDefs.Listing.Song
        super.sorting = MusicXDefs.Sorting.Default

        super.coverView = loadAudioCdCoverView(mainActivity.applicationContext)

        view!!.findViewById<LinearLayout>(R.id.topContextMenu).setOnClickListener(btnClick)

        setupRecyclerViewAdapter()

        setTitle()

        recalculateSpanCount()

        reload()

    }

    /**
     * Picks the title from the last response. A String Source gives "Source : Album". A JSONArray
     * Source gives the entry at the response's own "SrrIndex". Otherwise the title is the album if
     * it is not blank, else the generic Audio CD string. With no response yet, the generic string
     * is used.
     */
    override fun setTitle() {
        val audioCdInfo = this.audioCdInfo
        if (audioCdInfo == null) {
            view!!.findViewById<TextView>(R.id.textviewTitle).text = mainActivity.getString(R.string.Audio_Cd)
        }
        else {
            val stgSources = audioCdInfo.opt("Source")
            if (stgSources is String) {
                val album = audioCdInfo.optString("Album")
                view!!.findViewById<TextView>(R.id.textviewTitle).text =
                    audioCdInfo.getString("Source") + " : " + album
            }
            else if (stgSources is JSONArray) {
                // This reads "SrrIndex" from the response, not the srrIndex field. Any index
                // outside the array falls back to entry 0: with two sources, SrrIndex 2 or -1 both
                // show sources[0], while SrrIndex 1 shows sources[1].
                val index = audioCdInfo.optInt("SrrIndex", 0)
                val source = if (index >= 0) {
                    if (index < stgSources.length()) {
                        stgSources.getString(index)
                    } else {
                        stgSources.getString(0)
                    }
                } else {
                    stgSources.getString(0)
                }
                view!!.findViewById<TextView>(R.id.textviewTitle).text = source
            }
            else {
                val album = audioCdInfo.optString("Album")
                if (album.isNotBlank()) {
                    view!!.findViewById<TextView>(R.id.textviewTitle).text = album
                }
                else {
                    view!!.findViewById<TextView>(R.id.textviewTitle).text = mainActivity.getString(R.string.Audio_Cd)
                }
            }
        }
    }

    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var mAdapter: ListingAdapter

    /**
     * Rows shown by the adapter. It is handed to AudioCdListingAdapter and only changed in place
     * (clear/addAll) followed by notifyDataSetChanged. Click positions from the adapter index into
     * it.
     */
    private val arrayList = ArrayList<Dictionary>()

    /**
     * Starts with one span; recalculateSpanCount sets the real count from the cover view right
     * after.
     */
    private fun getGridLayoutManager (): GridLayoutManager {
        return GridLayoutManager(mainActivity, 1, RecyclerView.VERTICAL, false)
    }

    /**
     * mAdapter is assigned here, before any row can be clicked, because the listener built in
     * getNewAdapter calls back into mAdapter.
     */
    private fun installAdapterToRecyclerView() {
        mAdapter = getNewAdapter()

        val mRecyclerView = view!!.findViewById<RecyclerView>(R.id.mRecyclerView)
        mRecyclerView.adapter = mAdapter

        mAdapter.setImageTag(listing)
        mAdapter.setRecyclerView(view!!.findViewById(R.id.mRecyclerView))
    }

    private fun setupRecyclerViewAdapter() {
        gridLayoutManager = getGridLayoutManager()
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = gridLayoutManager
        // The divider decoration gets the same GridLayoutManager instance that
        // recalculateSpanCount later changes.
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).addItemDecoration(ListingItemDecoration(mainActivity, gridLayoutManager, R.drawable.divider_1dp_lightgray))

        installAdapterToRecyclerView()
    }

    /**
     * Grid and adapter receive the same count, so the rows the adapter binds match the grid's
     * columns.
     */
    override fun recalculateSpanCount() {
        val spanCount = MusicXDefs.calculateSpanCount(mainActivity.applicationContext, coverView)
        gridLayoutManager.spanCount = spanCount
        mAdapter.spanCount = spanCount
    }

    /**
     * If no server URL is stored, this returns before clearing, so the old rows stay on screen.
     * onComplete is not used here.
     */
    override fun reload(onComplete: (()-> Unit)?) {

        val url_base = Util.loadSharedPreferences(requireContext(), "url")
        if (url_base.isNullOrBlank()) {
            return
        }

        // clearContent sets srrIndex back to -1, so every reload asks the server with Source -1
        // rather than keeping the earlier choice.
        clearContent()

        requestTrackList()

    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Becoming visible again refetches the list, for example after the disc changed while
        // another fragment was shown.
        if (!hidden) {
            reload()
        }
    }

    private val btnClick = View.OnClickListener {
        if (it === view?.findViewById<View>(R.id.topContextMenu)) {
            mainActivity.toggleTopContextMenu(this)
        }
    }

    /**
     * Hides the item for the current mode, so the menu only offers the two other layouts. For
     * Small, List and Large are shown and Small is hidden.
     */
    private fun setCoverViewMenu(coverView: MusicXDefs.CoverView) {
        val menu = topContextNavView.menu
        when (coverView) {
            MusicXDefs.CoverView.Large -> {
                menu.findItem(R.id.coverList).isVisible = true
                menu.findItem(R.id.coverSmall).isVisible = true
                menu.findItem(R.id.coverLarge).isVisible = false
            }
            MusicXDefs.CoverView.Small -> {
                menu.findItem(R.id.coverList).isVisible = true
                menu.findItem(R.id.coverSmall).isVisible = false
                menu.findItem(R.id.coverLarge).isVisible = true
            }
            else -> { //MusicXDefs.CoverView.List
                menu.findItem(R.id.coverList).isVisible = false
                menu.findItem(R.id.coverSmall).isVisible = true
                menu.findItem(R.id.coverLarge).isVisible = true
            }
        }
    }

    override fun clearCheckedItems() {
        mAdapter.clearCheckedItems()
    }

    override fun loadTopContextMenu() {
        val menu = topContextNavView.menu
        // The menu is cleared before inflating so that repeated calls do not stack a second copy
        // of the items.
        menu.clear()
        topContextNavView.inflateMenu(R.menu.audiocd_topmenu)
    }

    override fun prepareTopContextMenuForShowing() {

        val listForShow = ArrayList<Int>()
        val listForHide = ArrayList<Int>()

        setCoverViewMenu(coverView)

        val audioCdInfo = this.audioCdInfo
        // The metadata choice is offered only when the response lists sources as a JSONArray, the
        // same case showMetaInfoSelector requires.
        if (audioCdInfo?.opt("Source") is JSONArray) {
            listForShow.add(R.id.changeMetainfo)
        } else {
            listForHide.add(R.id.changeMetainfo)
        }

        setMenuVisible(listForShow, topContextNavView.menu, true)
        setMenuVisible(listForHide, topContextNavView.menu, false)

        setRightMenuAccentAt(intArrayOf(R.id.changeMetainfo))
    }

    override fun handleTopContextMenu (menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // A cover change is saved to preferences, then the span count is recomputed and every
            // row is rebound for the new layout.
            R.id.coverLarge, R.id.coverSmall, R.id.coverList -> {
                val coverView = when (menuItem.itemId) {
                    R.id.coverLarge -> MusicXDefs.CoverView.Large
                    R.id.coverSmall -> MusicXDefs.CoverView.Small
                    else -> MusicXDefs.CoverView.List
                }
                saveAudioCdCoverView(mainActivity, coverView)

                super.coverView = coverView
                recalculateSpanCount()
                mAdapter.notifyDataSetChanged()
                return true
            }
            R.id.changeMetainfo -> {
                showMetaInfoSelector()
                return true
            }
            R.id.eject -> {
                requestEject()
                return true
            }
            R.id.cdRip -> {
                requestRipInfo()
                return true
            }
        }

        // Any unhandled item id returns false.
        return false
    }

    private fun getNewAdapter(): ListingAdapter {
        // A tap toggles the row's check while any row is checked (selection mode); otherwise it
        // plays the track. A long press leaves selection mode by clearing all checks, or enters it
        // by checking the pressed row.
        val lai = object : ListingAdapterInterface {
            override fun onClick(pos: Int, it: View) {
                if (mAdapter.hasCheckedItems()) {
                    mAdapter.toggleChecked(pos)
                }
                else {
                    requestPlay(pos)
                }
            }
            override fun onClickMore(pos: Int, it: View) {

                // No-op modifier: the item context menu is shown as inflated.
                val fnUpdateMenuModifier = { menu: Menu, decor: NavigationViewItemDecoration -> }
                val popupMenuWindow = buildItemContextPopupNavView(R.menu.audiocd_itemctx, fnUpdateMenuModifier) { item ->
                    WLog.e("setOnMenuItemClickListener")

                    when (item.itemId) {
                        R.id.play -> {
                            requestPlay(pos)
                        }
                        R.id.info -> {
                            requestInfo(pos)
                        }
                    }

                    true
                }

                // The row's menu anchor stays visible while the popup is open and is hidden again
                // by the dismiss listener. Nothing happens if no popup was built.
                if (popupMenuWindow != null) {
                    popupMenuWindow.setOnDismissListener {
                        mAdapter.setItemCtxMenuAnchorVisible(pos, false)
                    }

                    val recyclerView = view!!.findViewById<RecyclerView>(R.id.mRecyclerView)
                    showItemContextPopupWindow(recyclerView, pos, popupMenuWindow)
                    mAdapter.setItemCtxMenuAnchorVisible(pos, true)
                }

            }
            override fun onItemMoved(fromPosition: Int, toPosition: Int) {
                TODO("drag and drop not enabled.")
            }
            override fun onLongClick(pos: Int) {
                if (mAdapter.hasCheckedItems()) {
                    clearCheckedItems()
                }
                else {
                    mAdapter.toggleChecked(pos)
                }
            }
        }

        return AudioCdListingAdapter(mainActivity.applicationContext, R.layout.row_layout, arrayList, lai)
    }

    /**
     * Empties the rows and the checked set and resets srrIndex, so the next List response starts
     * from an empty list.
     */
    fun clearContent() {
        srrIndex = -1
        arrayList.clear()
        mAdapter.clearCheckedItems(false)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Sends List with Source -1 when srrIndex is negative (-5 becomes -1), else the index itself.
     * The whole response is stored first. The rows are replaced only when "Result" is a JSONArray;
     * otherwise the current rows stay as they are. srrIndex then takes the response's "SrrIndex"
     * (-1 if absent), and setTitle runs last because it reads the stored response.
     */
    private fun requestTrackList() {
        val jsonObject = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "AudioCd", "List")

        jsonObject.put("Source", if (srrIndex < 0) -1 else srrIndex)

        HttpRequestPostJson.buildDefault(mainActivity, jsonObject, newHttpResultHandler { jsonObj: JSONObject ->
            this.audioCdInfo = jsonObj

            if (jsonObj.opt("Result") is JSONArray) {
                val playlist = jsonObj.getJSONArray("Result")

                val listing = getArrayDictFromListing(playlist)
                arrayList.clear()
                arrayList.addAll(listing)
                mAdapter.notifyDataSetChanged()
            }

            srrIndex = jsonObj.optInt("SrrIndex", -1)

            setTitle()
        })
    }

    /**
     * Reads the track number from the row's "Track" field. The overlay is inflated with
     * overlayWindow as parent only for layout params (attach false), added by hand, then shown.
     * Closing it hides and empties overlayWindow.
     */
    fun requestInfo(pos: Int) {
        val audiocd = arrayList[pos]
        val trackNumber = audiocd.getStringToInt("Track")

        val layoutInflater = LayoutInflater.from(mainActivity)
        val mOverlayView = layoutInflater.inflate(R.layout.overlay_info, view?.findViewById<ViewGroup>(R.id.overlayWindow), false)
        val mOverlayInfoView = mOverlayView as OverlayInfoView

        mOverlayInfoView.setCloseHandler { _: Boolean ->
            view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
        }

        mOverlayInfoView.setCovarArtSearchRequestHandler { view, artist, album ->

        }

        view!!.findViewById<FrameLayout>(R.id.overlayWindow).addView(mOverlayInfoView)
        view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE

        mOverlayInfoView.startAudioCdTrack(trackNumber)
    }

    /**
     * Only the track number of the tapped row is sent; no reply handling is given.
     */
    fun requestPlay (pos: Int) {
        val dict = arrayList[pos]

        val jsonObject = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "AudioCd", "Play")
        jsonObject.put("Track", dict.getStringToInt("Track"))

        HttpRequestPostJson.buildDefault(mainActivity, jsonObject, newHttpResultHandler(null))
    }

    /**
     * Does nothing unless the last response lists several sources as a JSONArray. An srrIndex
     * outside the labels is clamped to 0 before it seeds the spinner, for example -1 after a
     * reload that returned no SrrIndex. Select closes the overlay, takes the spinner index as
     * srrIndex and requests the list again with it.
     */
    private fun showMetaInfoSelector() {

        val metainfos = audioCdInfo ?: return

        val sources = metainfos.opt("Source")
        if (sources !is JSONArray) {
            return
        }

        val layoutInflater = LayoutInflater.from(mainActivity)
        val mOverlayFormView = layoutInflater.inflate(R.layout.overlay_form, view?.findViewById<ViewGroup>(R.id.overlayWindow), false)
        val mOverlayView = mOverlayFormView as OverlayFormView

        val arraySources = metainfos.getJSONArray("Source")
        val labels = ArrayList<String>()
        val k = arraySources.length()
        for (i in 0 until k) {
            val label = arraySources.getString(i)
            labels.add(label)
        }
        if (srrIndex < 0 || srrIndex >= labels.size) {
            srrIndex = 0
        }
        mOverlayView.addSpinner("", "Source", labels, srrIndex)

        val title = mainActivity.getString(R.string.Change_Metainfo)
        mOverlayView.setTitle(title)

        val buttonLabel = mainActivity.getString(R.string.Select)
        mOverlayView.setApplyButton(buttonLabel) {
            view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
            srrIndex = mOverlayView.getIntValue("Source")!!

            requestTrackList()
        }

        val cancelLabel = mainActivity.getString(R.string.Cancel)
        mOverlayView.setCancelButton(cancelLabel) {
            view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
        }

        mOverlayView.alignLabels()

        view!!.findViewById<FrameLayout>(R.id.overlayWindow).addView(mOverlayView)
        view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE

    }

    private fun requestEject() {
        val jsonObject = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "AudioCd", "Eject")

        HttpRequestPostJson.buildDefault(mainActivity, jsonObject, newHttpResultHandler(null))

    }

    /**
     * Collects the "Track" numbers of the checked rows and sorts them ascending; checked rows
     * holding tracks 5 and 2 give [2, 5]. "Tracks" is left out when nothing is checked, and
     * "Source" is sent only when a source was picked in showRipInfo's spinner. Unlike the other
     * requests, this one is built with buildLoadingNow and started explicitly.
     */
    fun requestRipInfo(newSrrIndex: Int? = null) {
        val listTrackNumbers = ArrayList<Int>()
        listTrackNumbers.addAll(mAdapter.getCheckedItems().map { arrayList[it].getStringToInt("Track") })
        listTrackNumbers.sort()

        val jsonObject = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "AudioCd", "RipInfo")

        if (newSrrIndex != null) jsonObject.put("Source", newSrrIndex)
        if (listTrackNumbers.size > 0) jsonObject.put("Tracks", JSONArray(listTrackNumbers))

        val httpRequestPostJson = HttpRequestPostJson.buildLoadingNow(mainActivity, jsonObject, newHttpResultHandler { jsonObj: JSONObject ->
            this.showRipInfo(jsonObj)
        })

        httpRequestPostJson.start()
    }

    /**
     * Returns each array entry via getString. A missing key, or one whose value is not a
     * JSONArray, gives an empty list.
     */
    private fun getStringArrayFromJSON (jsonObj: JSONObject, key: String): ArrayList<String> {
        if (jsonObj.opt(key) is JSONArray) {
            val arrayValues = jsonObj.getJSONArray(key)
            val listValues = ArrayList<String>(arrayValues.length())
            val k = arrayValues.length()
            for (i in 0 until k) {
                val value = arrayValues.getString(i)
                listValues.add(value)
            }
            return listValues
        }
        else {
            val listValues = ArrayList<String>(0)
            return listValues
        }
    }

    /**
     * Builds the rip form from the RipInfo reply: album-level fields first, then one block of
     * fields per track, then Rip and Cancel buttons. The overlay is shown only after alignLabels
     * has run on the complete form.
     */
    private fun showRipInfo(jsonObj: JSONObject) {

        val layoutInflater = LayoutInflater.from(mainActivity)
        val mOverlayFormView = layoutInflater.inflate(R.layout.overlay_form, view?.findViewById<ViewGroup>(R.id.overlayWindow), false)
        val mOverlayView = mOverlayFormView as OverlayFormView

        val title = mainActivity.getString(R.string.CD_Rip)
        mOverlayView.setTitle(title)

        if (jsonObj.opt("Source") is JSONArray) {
            val labels = getStringArrayFromJSON(jsonObj, "Source")
            val optInt = jsonObj.optInt("SrrIndex", 0)
            val label = mainActivity.getString(R.string.Metadata)
            // Picking a different source closes this form and asks for RipInfo again with that
            // index. The new request rebuilds the track list from whatever rows are checked at
            // that moment.
            mOverlayView.addSpinner(label, "Source", labels, optInt) { value: Int, label: String? ->
                if (optInt != value) {
                    view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
                    view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()

                    requestRipInfo(value)
                }
            }
        }
        else {
            val label = mainActivity.getString(R.string.Metadata)
            mOverlayView.addLabeledText(label, "Source", jsonObj.optString("Source"))
        }

        if (jsonObj.opt("Formats") is JSONArray) {
            val values = getStringArrayFromJSON(jsonObj, "Formats")
            val wavIndex = values.indexOf("WAV")
            // Default format: the reply's "Format" if present, else the position of "WAV", else 0.
            // Formats [FLAC, WAV, MP3] with no Format give 1.
            val optInt = jsonObj.optInt("Format", if (wavIndex >= 0) wavIndex else 0)
            val label = mainActivity.getString(R.string.Format)
            mOverlayView.addSpinner(label, "Format", values, optInt)
        }

        val albumTitle = mainActivity.getString(R.string.Album)
        mOverlayView.addCategorySelector(albumTitle, "Album", jsonObj.optString("Album"), Category.Album)

        val albumArtist = mainActivity.getString(R.string.Album_Artist)
        mOverlayView.addCategorySelector(albumArtist, "AlbumArtist", jsonObj.optString("AlbumArtist"), Category.AlbumArtist)

        val cdYearLabel = mainActivity.getString(R.string.CD_Year)
        // optInt gives 0 for a missing value, so an absent year or number shows as "0".
        mOverlayView.addTextInputDigits(cdYearLabel, "CdYear", jsonObj.optInt("CdYear").toString())

        val cdNumberLabel = mainActivity.getString(R.string.CD_Number)
        mOverlayView.addTextInputDigits(cdNumberLabel, "CdNumber", jsonObj.optInt("CdNumber").toString())

        val cdTotalLabel = mainActivity.getString(R.string.CD_Total)
        mOverlayView.addTextInputDigits(cdTotalLabel, "CdTotal", jsonObj.optInt("CdTotal").toString())

        val coverart = jsonObj.optString("CoverArt")
        val coverartCaption = mainActivity.getString(R.string.Coverart)
        val formEntryCoverArt = mOverlayView.addImage(coverartCaption, "CoverArt", coverart)
        // Only the form is removed from overlayWindow, which stays visible. The confirm handler in
        // doSearchCoverArtFromInfoView adds this same form back.
        mOverlayView.setImageClickHandler(formEntryCoverArt) {
            view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeView(mOverlayView)

            doSearchCoverArtFromInfoView(mOverlayView, jsonObj.optString("Album"), jsonObj.optString("AlbumArtist"), formEntryCoverArt)
        }

        // Track numbers that got fields in the form. The Rip button walks this list to read each
        // field by its "<track>_<name>" key; track 3 uses "3_Title", "3_Artist" and so on.
        val listTracks = ArrayList<Int>()
        if (jsonObj.opt("Tracks") is JSONArray) {
            val tracksArray = jsonObj.getJSONArray("Tracks")

            val k = tracksArray.length()
            for (i in 0 until k) {
                val tracksObj = tracksArray.getJSONObject(i)

                //track number, title, artist, genre, composer, mood, tempo, year
                val trackNumber = tracksObj.optInt("Track")
                listTracks.add(trackNumber)

                mOverlayView.addText(trackNumber.toString() + "_Track", "${mainActivity.getString(R.string.Track)} ${trackNumber}")

                val titleLabel = mainActivity.getString(R.string.Title)
                mOverlayView.addTextInputNormal(titleLabel, "${trackNumber}_Title", tracksObj.optString("Title"))

                val artistLabel = mainActivity.getString(R.string.Artist)
                mOverlayView.addCategorySelector(artistLabel, "${trackNumber}_Artist", tracksObj.optString("Artist"), Category.Artist)

                val genreLabel = mainActivity.getString(R.string.Genre)
                mOverlayView.addCategorySelector(genreLabel, "${trackNumber}_Genre", tracksObj.optString("Genre"), Category.Genre)

                val composerLabel = mainActivity.getString(R.string.Composer)
                mOverlayView.addCategorySelector(composerLabel, "${trackNumber}_Composer", tracksObj.optString("Composer"), Category.Composer)

                val moodLabel = mainActivity.getString(R.string.Mood)
                mOverlayView.addCategorySelector(moodLabel, "${trackNumber}_Mood", tracksObj.optString("Mood"), Category.Mood)

                val tempoLabel = mainActivity.getString(R.string.Tempo)
                mOverlayView.addTextInputNormal(tempoLabel, "${trackNumber}_Tempo", tracksObj.optString("Tempo"))

                val yearLabel = mainActivity.getString(R.string.Year)
                mOverlayView.addTextInputDigits(yearLabel, "${trackNumber}_Year", tracksObj.optString("Year"))
            }
        }

        val buttonLabel = mainActivity.getString(R.string.CD_Rip)
        mOverlayView.setApplyButton(buttonLabel) {
            // Builds the Rip request as a string. "AlbumID" is added only when the album selector
            // also yields an integer. The CD year, number and total are sent as the strings typed,
            // under keys written with spaces.
            val jsReqStr = buildString {
                val json = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "AudioCd", "Rip")
                mOverlayView.getIntValue("Format")?.let { json.put("Format", it) }
                json.put("Album", mOverlayView.getStringValue("Album")!!)
                if (mOverlayView.getIntValue("Album") != null) json.put("AlbumID", mOverlayView.getIntValue("Album")!!)
                json.put("AlbumArtist", mOverlayView.getStringValue("AlbumArtist")!!)
                json.put("CD Year", mOverlayView.getStringValue("CdYear")!!)
                json.put("CD Number", mOverlayView.getStringValue("CdNumber")!!)
                json.put("CD Total", mOverlayView.getStringValue("CdTotal")!!)

                // The cover art value holds the thumbnail URL and, after a newline, the full image
                // URL. "t\ni" gives ThumUrl t and ImageUrl i; a value with no newline gives
                // ThumUrl only.
                val arrCoverArt = mOverlayView.getStringValue("CoverArt")!!.split('\n')
                val objCoverArt = JSONObject()
                if (arrCoverArt.size >= 2) {
                    objCoverArt.put("ImageUrl", arrCoverArt[1])
                }
                objCoverArt.put("ThumUrl", arrCoverArt[0])
                json.put("Coverart", objCoverArt)

                val tracksArray = JSONArray()

                listTracks.forEach { trackNumber ->
                    val tracksObj = JSONObject().also { _track ->
                        _track.put("Track", trackNumber)
                        _track.put("Title", mOverlayView.getStringValue("${trackNumber}_Title")!!)
                        _track.put("Artist", mOverlayView.getStringValue("${trackNumber}_Artist")!!)
                        _track.put("Genre", mOverlayView.getStringValue("${trackNumber}_Genre")!!)
                        _track.put("Composer", mOverlayView.getStringValue("${trackNumber}_Composer")!!)
                        _track.put("Mood", mOverlayView.getStringValue("${trackNumber}_Mood")!!)
                        _track.put("Tempo", mOverlayView.getStringValue("${trackNumber}_Tempo")!!)
                        // Year is added only when the text parses as an Int, so an empty or
                        // non-numeric entry leaves the key out.
                        mOverlayView.getStringValue("${trackNumber}_Year")!!.let {
                            if (it.toIntOrNull() != null) _track.put("Year", it.toInt())
                        }
                    }
                    tracksArray.put(tracksObj)
                }
                json.put("Tracks", tracksArray)

                val jsonStr = json.toString()
                append(jsonStr)
            }

            // When the command finishes, the form overlay is closed. A result dialog with only an
            // OK button appears only when the reply has a non-blank "msg".
            sendCmdWithProgressDialog(jsReqStr, object : ProgressDialogResultListener {
                override fun onComplete(jsonObj: JSONObject?) {
                    view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
                    view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()

                    val msg = jsonObj?.optString("msg")
                    if (msg != null) {
                        if (msg.isNotBlank()) {

                            val formDialog = FormDialog(requireContext(), getString(R.string.CD_Rip_Result), getString(R.string.Ok))
                            formDialog.getFormView().addText("msg", msg)
                            formDialog.cancelBtn.visibility = View.GONE
                            formDialog.show()
                        }
                    }
                }
            })
        }

        val cancelLabel = mainActivity.getString(R.string.Cancel)
        mOverlayView.setCancelButton(cancelLabel) {
            view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
            view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
        }

        mOverlayView.alignLabels()

        view!!.findViewById<FrameLayout>(R.id.overlayWindow).addView(mOverlayView)
        view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE

    }

    /**
     * Replaces the rip form with a cover art search that starts from the album and album artist.
     * On confirm, the search view is swapped back for the same form. The cover entry is updated
     * only if at least one URL is non-blank, passed as (thumb, image), the same order the Rip
     * button splits back out.
     */
    private fun doSearchCoverArtFromInfoView(formView: OverlayFormView, keyword: String, artist: String, coverArtHolder: FormView.FormEntryHolder) {

        val layoutInflater = LayoutInflater.from(mainActivity)
        val mOverlayView = layoutInflater.inflate(R.layout.overlay_searchcoverart, view?.findViewById<ViewGroup>(R.id.overlayWindow), false)!!
        val searchView = mOverlayView as OverlaySearchCoverArt

        searchView.setSearchKeyword(keyword)
        searchView.setSearchArtist(artist)
        searchView.setFromListing(listing)

        searchView.setCloseHandler(object : OverlaySearchCoverArt.CloseHandler {
            override fun onCoverArtConfirmed(imageUrl: String, thumbUrl: String, isAlbumArtOnly: Boolean) {
                view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeView(mOverlayView)
                view!!.findViewById<FrameLayout>(R.id.overlayWindow).addView(formView)

                if (imageUrl.isNotBlank() || thumbUrl.isNotBlank()) {
                    coverArtHolder.setModifiedValueFn?.invoke(Pair(thumbUrl, imageUrl))
                }
            }
        })

        view!!.findViewById<FrameLayout>(R.id.overlayWindow).addView(searchView)
        view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE

    }

    companion object {
        /**
         * Besides the arguments bundle, this sets mainActivity and the right navigation view with
         * its divider decoration. The menu methods use topContextNavView, so a fragment made with
         * the bare constructor lacks them.
         */
        fun newInstance(mainActivity: MainActivity, bundle: Bundle): AudioCdFragment {
            val fragment = AudioCdFragment().apply {
                arguments = bundle
            }
            fragment.mainActivity = mainActivity
            val (navView, decoration) = mainActivity.getRightNavigationView()
            fragment.topContextNavView = navView

            fragment.menuRightDividerItemDecoration = decoration

            return fragment
        }
    }
}
