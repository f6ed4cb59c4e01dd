/*
 * Shows one level of a music-library browser: a paged, searchable grid of songs, albums, album CDs
 * or categories fetched from a server by query, where tapping a row pushes a deeper SubFragment
 * that carries one more filter. init runs once the activity exists and wires the RecyclerView,
 * index bar and adapter. reload then clears the shared arrayList, and requestListing picks a query
 * by listing; each response appends to arrayList and notifies the adapter, and scrolling near the
 * end asks for the next page until endOfListing is set. Row menus and the right-hand navigation
 * menu turn single or checked rows into MusicDBCmd or JSON commands for playing, playlist adding,
 * replay gain, export, deletion, renaming and cover art. Selector mode and playlist-add mode
 * change what taps and menus do, and both travel to child fragments through the bundle.
 */
package com.zalvavio.musicxand.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.core.JsonProcessingException
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.adapter.ListingAdapter
import com.zalvavio.musicxand.adapter.ListingAdapterInterface
import com.zalvavio.musicxand.adapter.ListingItemDecoration
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.NavigationViewItemDecoration
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.data.cmd.common.BaseFilter
import com.zalvavio.musicxand.data.cmd.common.CatFilter
import com.zalvavio.musicxand.data.cmd.common.Category
import com.zalvavio.musicxand.data.cmd.common.SongIDFilter
import com.zalvavio.musicxand.data.cmd.common.TimeFilter
import com.zalvavio.musicxand.data.cmd.common.YearFilter
import com.zalvavio.musicxand.data.cmd.musicdb.MusicDBCmd
import com.zalvavio.musicxand.dialog.DeleteDialog
import com.zalvavio.musicxand.dialog.LoadPartiallyDialog
import com.zalvavio.musicxand.dialog.ProgressDialog
import com.zalvavio.musicxand.dialog.ProgressDialogResultListener
import com.zalvavio.musicxand.dialog.RenameDialog
import com.zalvavio.musicxand.fragment.sql.SqlQueryBuilder
import com.zalvavio.musicxand.fragment.view.OverlayInfoView
import com.zalvavio.musicxand.fragment.view.OverlaySearchCoverArt
import com.zalvavio.musicxand.fragment.view.RecyclerViewIndexBar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Opened through newInstance or newSelector, which set listing, the parent listing, the top-level
 * listing, the tapped parent row and the filters as properties before the fragment is shown; only
 * the bundle travels as arguments.
 */
open class SubFragment : BaseFragment() {

    /**
     * Rows currently shown, in display order. The same list object is handed to ListingAdapter, so
     * every change here must be followed by a notify call on mAdapter, and positions from the
     * adapter index straight into it.
     */
    val arrayList = ArrayList<Dictionary>()
    /**
     * Created by installAdapterToRecyclerView during init; any method that touches it before init
     * has run throws for an uninitialized lateinit.
     */
    lateinit var mAdapter: ListingAdapter
    private lateinit var gridLayoutManager: GridLayoutManager

    /**
     * When false, the title text view gets no click listener, so the listing-switch popup can't be
     * opened; the value is copied into each child's bundle.
     */
    private var enableListingSelector: Boolean = true
    /**
     * Page size sent with every list query. init replaces this default with the saved count for
     * the listing, and zero or less makes the first response end paging, shown as Load All in the
     * menu.
     */
    var loadPartially = 1000

    /**
     * Listing of the fragment that opened this one; a Song listing opened from Album makes
     * requestListing ask for the album's CDs first.
     */
    protected lateinit var previousListing: MusicXDefs.Listing
    /**
     * Listing of the first level in this chain, passed unchanged to every child; the row menu
     * offers rename at that level besides for songs.
     */
    protected lateinit var topLevelListing: MusicXDefs.Listing
    /**
     * Row tapped in the parent to open this level; its Top gives the album title for cover-art
     * searches of songs and its Bot fills the all-CDs row.
     */
    protected lateinit var previousItemDictionary: Dictionary

    // args
    private var plsId = 0
    /**
     * Read from the bundle; when true, tapping a song checks it and menus offer adding to playlist
     * plsId instead of playback.
     */
    private var playlistAddSongMode = false
    /**
     * Filters gathered down the chain, each level adding the tapped row's filter to a copy; null
     * at the top level.
     */
    private var filters: ArrayList<out BaseFilter>? = null
    /**
     * CD number from the bundle, passed to the songs query to narrow an album to one disc.
     */
    private var cdNumber: String? = null
    /**
     * Title text from the bundle, or "--undefined--" when the key is absent; setTitle reads it, so
     * arguments must be set before init runs.
     */
    protected lateinit var Top: String
    protected lateinit var Bot: String
    /**
     * Set once a page comes back empty, a load-all request returns, the CD list is shown or a
     * request fails; the scroll listener then stops asking for pages until reload clears it.
     */
    protected var endOfListing = false

    /**
     * Current search text, null when the box is empty; each list request captures it and compares
     * it again when the response arrives.
     */
    var searchKeyword: String? = null
    /**
     * Created in init; the search text watcher posts MSG_DO_SEARCH through it.
     */
    var searchHandler: Handler? = null

    /**
     * Given only by newSelector; it receives the chosen row in selector mode and is passed on to
     * each child selector.
     */
    private var selectCallback: ((Dictionary) -> Unit)? = null

    /**
     * Shared listener for the title bar: tapping the context-menu area closes an open search box
     * instead of toggling the menu, and tapping the title opens the listing-switch popup, with the
     * scan-database menu when Global.devScanDB is true.
     */
    private val btnClick = View.OnClickListener { v ->
        if (v == view?.findViewById<LinearLayout>(R.id.topContextMenu)) {
            if (view!!.findViewById<EditText>(R.id.searchTitle).visibility == View.VISIBLE) {
                view!!.findViewById<EditText>(R.id.searchTitle).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.textviewTitle).visibility = View.VISIBLE
            } else {
                mainActivity.toggleTopContextMenu(this)
            }
        } else if (v == view?.findViewById<TextView>(R.id.textviewTitle)) {
            // The listing popup needs no per-item setup, so the setup callback does nothing.
            val menuSetup: (Menu, NavigationViewItemDecoration) -> Unit = { _, _ -> }
            val popup: (MenuItem) -> Boolean = { item ->
                onTopListingMenuClicked(item.itemId)
                true
            }
            val window = buildItemContextPopupNavView(
                if (Global.devScanDB == true) R.menu.musicdb_category_scandb else R.menu.musicdb_category,
                menuSetup, popup)
            if (window != null) {
                showTopListingPopupWindow(view!!.findViewById<View>(R.id.titleBarFrame), window)
            }
        }
    }

    /**
     * Created in init on the main thread, so its messages run there; it turns a search request
     * into a reload of the given fragment.
     */
    class SearchHandler(fr: BaseFragment) : Handler() {
        companion object {
            const val MSG_DO_SEARCH = 1
        }

        private val fr: BaseFragment = fr

        override fun handleMessage(msg: Message) {
            // A search message that arrives while any HTTP request is running is dropped; the
            // running list request then sees the changed keyword in its result handler and
            // reloads, so the newest text is still applied.
            if (msg.what == MSG_DO_SEARCH && !HttpRequestPostJson.isAnyInProgress()) {
                fr.reload()
            }
        }
    }

    /**
     * Only inflates the listing layout without attaching it; all wiring waits for
     * onActivityCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v: View = inflater.inflate(R.layout.fragment_listing, container, false)
        return v
    }

    /**
     * init runs here rather than in onCreateView because it reads view, which is only set after
     * onCreateView has returned.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
    }

    /**
     * Order matters: sorting and coverView are loaded before the adapter and span count use them,
     * setupRecyclerViewAdapter must create gridLayoutManager and mAdapter before
     * recalculateSpanCount touches both, and reload comes last since it clears and refills through
     * mAdapter.
     */
    private fun init() {
        sorting = MusicXDefs.loadSortingPreference(requireContext().applicationContext, listing)
        coverView = MusicXDefs.loadCoverViewPreference(mainActivity.applicationContext, listing)

        WLog.e("${javaClass.name}.init() l:$listing pl:$previousListing tl:$topLevelListing")
        val bundle = arguments

        // Without arguments none of these keys are read, and Top and Bot stay uninitialized.
        bundle?.let {
            playlistAddSongMode = bundle.getBoolean("playlistAddSongMode", false)
            plsId = bundle.getInt("PlsID", 0)
            Top = bundle.getString("Top", "--undefined--")
            Bot = bundle.getString("Bot", "--undefined--")
            cdNumber = bundle.getString("CdNumber")

            enableListingSelector = bundle.getBoolean("enableListingSelector", true)
        }
        // Replaces the default 1000 with the count stored for this listing.
        loadPartially = getPartialLoadCount(listing)

        searchHandler = SearchHandler(this)

        setupOnClickListener()

        // The index bar scrolls the same RecyclerView that shows the rows; updateIndices feeds it
        // letters after each page.
        view!!.findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar)
            .setRecyclerView(view!!.findViewById<RecyclerView>(R.id.mRecyclerView))

        setupRecyclerViewAdapter()
        setTitle()
        recalculateSpanCount()

        reload()
    }

    /**
     * Delegated to the activity, which switches the listing.
     */
    fun onTopListingMenuClicked(itemId: Int) {
        mainActivity.onTopListingMenuClicked(itemId)
    }

    /**
     * Overridable so subclasses can wire other title-bar controls.
     */
    protected open fun setupOnClickListener() {
        if (enableListingSelector) {
            view!!.findViewById<TextView>(R.id.textviewTitle).setOnClickListener(btnClick)
        }
        view!!.findViewById<LinearLayout>(R.id.topContextMenu).setOnClickListener(btnClick)
    }

    /**
     * Builds the title from a mode prefix, Top, a sort marker, the search text and the row count;
     * for example Top "Rock", AtoZ sorting, keyword "lo" and 25 rows give "Rock", then the AtoZ
     * string, then " - lo : 25". The count is left off while the list is empty.
     */
    override fun setTitle() {
        var textViewTitle = ""
        if (selectorMode) {
            textViewTitle = "$selectorTitlePrefix : $Top"
        } else if (playlistAddSongMode) {
            textViewTitle = mainActivity.resources.getString(R.string.Add_Song)
                .toString() + " : " + Top
        } else {
            textViewTitle = Top
        }

        when (sorting) {
            MusicXDefs.Sorting.AtoZ -> textViewTitle +=
                mainActivity.resources.getString(R.string.SortAtoZ).toString()
            MusicXDefs.Sorting.ZtoA -> textViewTitle +=
                mainActivity.resources.getString(R.string.SortZtoA).toString()
            else -> {}
        }

        if (searchKeyword != null) {
            textViewTitle += " - $searchKeyword"
        }

        if (arrayList.size > 0) textViewTitle += " : " + arrayList.size
        view!!.findViewById<TextView>(R.id.textviewTitle).setText(textViewTitle)
    }

    /**
     * Columns depend on the cover view; the adapter gets the same count so its cells match the
     * grid.
     */
    override fun recalculateSpanCount() {
        val spanCount = MusicXDefs.calculateSpanCount(requireContext().applicationContext, coverView)
        gridLayoutManager.setSpanCount(spanCount)
        mAdapter.spanCount = spanCount
    }

    /**
     * Does nothing while no server URL is saved under "url", leaving the current rows in place.
     */
    override fun reload(onComplete: (() -> Unit)?) {
        val urlFromShare = Util.loadSharedPreferences(requireContext(), "url")
        if (urlFromShare.isNullOrBlank()) {
            return
        }
        // Starts paging from offset zero again: every query takes its offset from arrayList.size,
        // so clearing the list resets it, and unchecking first keeps stale checked positions from
        // pointing at new rows.
        endOfListing = false

        arrayList.clear()
        mAdapter.clearCheckedItems(false)
        mAdapter.notifyDataSetChanged()
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).scrollToPosition(0)

        requestListing()
    }

    /**
     * Overridable so subclasses can supply their own adapter through getNewAdapter; the adapter is
     * told the listing and the RecyclerView it serves.
     */
    protected open fun installAdapterToRecyclerView() {
        mAdapter = getNewAdapter()
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        mAdapter.setImageTag(listing)
        mAdapter.setRecyclerView(view!!.findViewById<RecyclerView>(R.id.mRecyclerView))
    }

    /**
     * The scroll listener is added before gridLayoutManager is assigned, which works because it
     * only reads the manager once scrolling happens, after the assignment below.
     */
    protected open fun setupRecyclerViewAdapter() {
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Asks for the next page once the last visible position plus visibleThreshold
                    // reaches the item count, and only when no HTTP request is running, so at most
                    // one page request is in flight; with 1000 rows and a threshold t, the request
                    // fires when position 1000 - t is visible and uses offset 1000.
                    totalItemCount = mAdapter.itemCount

                    if (endOfListing) return

                    lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition()

                    if (!HttpRequestPostJson.isAnyInProgress()
                        && totalItemCount <= (lastVisibleItem + visibleThreshold)
                    ) {
                        requestListing()
                    }
                }
            }
        )

        gridLayoutManager = getGridLayoutManager()
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = gridLayoutManager

        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).addItemDecoration(
            ListingItemDecoration(mainActivity, gridLayoutManager, R.drawable.divider_1dp_lightgray))

        installAdapterToRecyclerView()
    }

    /**
     * Chooses the query by listing; a song list opened from an album first asks for the album's
     * CDs, which may turn this fragment into an AlbumCD listing.
     */
    protected open fun requestListing() {
        WLog.e("setHttpSelect listing = $listing")
        when (listing) {
            MusicXDefs.Listing.Song -> {
                if (previousListing == MusicXDefs.Listing.Album) {
                    requestAlbumCDList()
                } else {
                    requestSongList()
                }
            }

            MusicXDefs.Listing.Album, MusicXDefs.Listing.AlbumArtist, MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.Genre, MusicXDefs.Listing.Composer, MusicXDefs.Listing.Mood,
            MusicXDefs.Listing.Folder -> {
                requestCategoryList()
            }

            MusicXDefs.Listing.AlbumCD -> {
                requestAlbumCDList()
            }
            else -> TODO("BUG: unknown listing for SubFragment")
        }
    }

    override fun clearCheckedItems() {
        mAdapter.clearCheckedItems()
    }

    /**
     * Each checked position becomes a new row holding only an ID string made from the position
     * itself: position 0 gives "-1" and any other position its own number, so checked positions 0
     * and 2 give IDs "-1" and "2".
     */
    fun getCheckedPlayArrayCdNum(): ArrayList<Dictionary> {
        val arr = ArrayList<Dictionary>()
        for (checkedIdx in mAdapter.getCheckedItems()) {
            val dic = Dictionary()
            dic.addString("ID", if (checkedIdx == 0) "-1" else checkedIdx.toString())
            arr.add(dic)
        }
        return arr
    }

    /**
     * Copies only the ID of every loaded row into new Dictionary objects, in list order.
     */
    fun getAllPlayArray(): ArrayList<Dictionary> {
        val arr = ArrayList<Dictionary>()
        for (item in arrayList) {
            val dic = Dictionary()
            dic.addString("ID", item.getString("ID"))
            arr.add(dic)
        }
        return arr
    }

    /**
     * Returns the loaded row objects themselves for each checked position, not copies, so changes
     * to them show in the list.
     */
    fun getCheckedArray(): ArrayList<Dictionary> {
        val arr = ArrayList<Dictionary>()
        for (checkedIdx in mAdapter.getCheckedItems()) {
            arr.add(arrayList[checkedIdx])
        }
        return arr
    }

    /**
     * Like getCheckedArray, but each result is a new row holding only the ID.
     */
    fun getCheckedPlayArray(): ArrayList<Dictionary> {
        val arr = ArrayList<Dictionary>()
        for (checkedIdx in mAdapter.getCheckedItems()) {
            val dic = Dictionary()
            dic.addString("ID", arrayList[checkedIdx].getString("ID"))
            arr.add(dic)
        }
        return arr
    }

    /**
     * Hides the search box and shows the title again.
     */
    private fun closeSearch() {
        view!!.findViewById<EditText>(R.id.searchTitle).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.textviewTitle).visibility = View.VISIBLE
    }

    /**
     * Each callback first closes an open search box and stops there, so the first tap while
     * searching only ends the search; otherwise it forwards to the item handlers.
     */
    protected open fun getNewAdapter() : ListingAdapter {
        val lai = object: ListingAdapterInterface {
            override fun onClick(pos: Int, it: View) {
                if (view!!.findViewById<EditText>(R.id.searchTitle).visibility == View.VISIBLE) {
                    closeSearch()
                    return
                }
                onItemClick(pos, it)
            }

            override fun onClickMore(pos: Int, it: View) {
                if (view!!.findViewById<EditText>(R.id.searchTitle).visibility == View.VISIBLE) {
                    closeSearch()
                    return
                }
                onItemContextMenuClick(pos, it)
            }

            // Outside selector mode a long press clears all checks when any exist, or checks this
            // row, which starts multi-selection; onItemClick then toggles rows for as long as any
            // stay checked.
            override fun onLongClick(pos: Int) {
                if (view!!.findViewById<EditText>(R.id.searchTitle).visibility == View.VISIBLE) {
                    closeSearch()
                    return
                }
                if (selectorMode) return
                if (mAdapter.hasCheckedItems()) { clearCheckedItems() }
                else mAdapter.toggleChecked(pos)
            }

            override fun onItemMoved(fromPosition: Int, toPosition: Int) {
                TODO("this should not be called")
            }
        }

        // The adapter gets arrayList itself, not a copy, so it sees rows added later.
        return ListingAdapter(
            mainActivity.applicationContext,
            R.layout.row_layout,
            arrayList,
            lai
        )
    }

    /**
     * Selector mode offers only Select in the row menu.
     */
    private fun setupSelectorModeMenu(menu: Menu, itemDecorator: NavigationViewItemDecoration) {

        val visible = ArrayList<Int>()
        visible.add(R.id.menu_itemctx_select)

        setMenuVisible(visible, menu)
    }


    /**
     * Playlist-add mode offers only adding this single row.
     */
    private fun setupPlaylistAddSongModeMenu(menu: Menu, itemDecorator: NavigationViewItemDecoration) {
        val visible = ArrayList<Int>()
        visible.add(R.id.menu_itemctx_addsong)

        setMenuVisible(visible, menu)
    }

    /**
     * Builds the normal row menu: playback and playlist entries always, extra entries by listing,
     * rename for songs and at the top level, delete and export unless devScanDB is true, and
     * replay gain unless devSigma is true.
     */
    private fun setupItemContextMenu(menu: Menu, itemDecorator: NavigationViewItemDecoration) {
        val visible = ArrayList<Int>()

        visible.addAll(listOf(
            R.id.menu_itemctx_play_clear,
            R.id.menu_itemctx_play_now,
            R.id.menu_itemctx_play_next,
            R.id.menu_itemctx_play_last,
            R.id.menu_itemctx_add_to_playlist
        ))

        when (listing) {
            MusicXDefs.Listing.Song -> {
                visible.add(R.id.menu_itemctx_song_info)
                visible.add(R.id.menu_itemctx_search_coverart)
                visible.add(R.id.menu_itemctx_rename)
            }
            MusicXDefs.Listing.AlbumCD ->  {
                visible.add(R.id.menu_itemctx_album_info)
            }
            MusicXDefs.Listing.Album -> {
                visible.add(R.id.menu_itemctx_album_info)
                visible.add(R.id.menu_itemctx_search_coverart)
            }
            MusicXDefs.Listing.AlbumArtist, MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.Genre, MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Mood, MusicXDefs.Listing.Folder -> {
                visible.add(R.id.menu_itemctx_search_coverart)
            }
            else -> {}
        }

        if (topLevelListing == listing) {
            visible.add(R.id.menu_itemctx_rename)
        }

        if (Global.devScanDB != true) {
            visible.add(R.id.menu_itemctx_delete)
            visible.add(R.id.menu_itemctx_export)
        }
        if (Global.devSigma != true) {
            visible.add(R.id.menu_itemctx_replaygain)
            visible.add(R.id.menu_itemctx_clear_replaygain)
        }

        setMenuVisible(visible, menu)

        itemDecorator.setAccentAtMenuId(
            intArrayOf(
                R.id.menu_itemctx_addsong,
                R.id.menu_itemctx_play_clear,
                R.id.menu_itemctx_add_to_playlist,
                R.id.menu_itemctx_cat_album,
            ),
            menu
        )

    }

    /**
     * Opens the row's popup menu. The setup depends on mode, and the click handler acts on
     * arrayList[pos]; the row's menu anchor is marked visible while the popup shows and cleared
     * when it closes.
     */
    protected open fun onItemContextMenuClick(pos: Int, it: View) {
        val menuSetup: (Menu,
        NavigationViewItemDecoration) -> Unit = fun(
            menu: Menu, itemDecoration: NavigationViewItemDecoration) {
            when {
                selectorMode -> {
                    setupSelectorModeMenu(menu, itemDecoration)
                }
                playlistAddSongMode -> {
                    setupPlaylistAddSongModeMenu(menu, itemDecoration)
                }
                else -> {
                    setupItemContextMenu(menu, itemDecoration)
                }
            }
        }

        val popup: (MenuItem) -> Boolean = fun(item: MenuItem): Boolean {
            WLog.e("setOnMenuItemClickListener");
            when(item.itemId) {
                // Single-row actions wrap arrayList[pos] in a one-element list so they can share
                // the list-based helpers.
                R.id.menu_itemctx_add_to_playlist -> {
                    val arr = ArrayList<Dictionary>()
                    arr.add(arrayList[pos])
                    doAddToPlayList(arr)
                }

                R.id.menu_itemctx_addsong -> {
                    playlistAddSongTopContextMenuWithSingleItem(arrayList[pos])
                }

                R.id.menu_itemctx_album_info, R.id.menu_itemctx_song_info -> {
                    val inflater = LayoutInflater.from(mainActivity)
                    // Inflates the info overlay with the overlay frame as parent only for layout
                    // parameters, then adds it by hand.
                    val v = inflater.inflate(R.layout.overlay_info, view!!.findViewById<ViewGroup>(R.id.overlayWindow), false)

                    val overlayInfo = v as OverlayInfoView
                    view!!.findViewById<FrameLayout>(R.id.overlayWindow).addView(overlayInfo)
                    view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE

                    // on close, drop the overlay and refresh the item it was opened for
                    overlayInfo.closeHandler = { _ ->
                        view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeView(overlayInfo)
                        view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
                        requestSingleListing(arrayList[pos].getStringToInt("ID")) { dic ->
                            arrayList[pos] = dic
                            mAdapter.notifyItemChanged(pos)
                        }
                    }
                    // A cover-art search started from the info overlay opens the search overlay
                    // and hands the result back to the same info view.
                    overlayInfo.covarArtSearchRequestHandler = { infoView, keyword, artist ->
                        doSearchCoverArtFromInfoView(infoView, keyword, artist)
                    }

                    // Song info loads by song ID; album info uses the row's ID together with its
                    // CdNumber.
                    if (item.itemId == R.id.menu_itemctx_song_info) {
                        overlayInfo.startSong(arrayList[pos].getStringToInt("ID"))
                    }
                    else {
                        overlayInfo.startAlbum(arrayList[pos].getStringToInt("ID"),
                            arrayList[pos].getStringToInt("CdNumber"))
                    }
                }

                R.id.menu_itemctx_clear_replaygain -> {
                    doReplayGain(false, ArrayList(arrayOf(arrayList[pos]).toList()));
                }

                R.id.menu_itemctx_delete -> {
                    val arr = ArrayList<Dictionary>()
                    arr.add(arrayList[pos])
                    // Deletion passes this level's filters and reloads the list once the dialog
                    // reports completion.
                    DeleteDialog(requireContext(), listing, arr, Dictionary(), filters,
                        object : ProgressDialogResultListener {
                            override fun onComplete(jsonObject: JSONObject?) {
                                reload()
                            }
                        }).show()
                }

                R.id.menu_itemctx_export -> {
                    doExport(ArrayList(arrayOf(arrayList[pos]).toList()));
                }

                // Maps each play item to a where code: play now 0, play last 1, play next 2, and
                // clear-and-play 3 as the fallback.
                R.id.menu_itemctx_play_clear, R.id.menu_itemctx_play_now, R.id.menu_itemctx_play_next, R.id.menu_itemctx_play_last -> {
                    val where = when (item.itemId) {
                        R.id.menu_itemctx_play_now -> 0
                        R.id.menu_itemctx_play_next -> 2
                        R.id.menu_itemctx_play_last -> 1
                        else -> 3
                    }

                    playFromTopContextMenuWithSingleItem(where, arrayList[pos])
                }

                R.id.menu_itemctx_rename -> {
                    val dic = Dictionary();
                    dic.addString("ID", arrayList[pos].getString("ID"))
                    // The rename dialog gets the row's ID and its Top as the current name; the
                    // list reloads afterwards to show the new name.
                    dic.addString("Name", arrayList[pos].getString("Top"))

                    RenameDialog(requireContext(), listing, dic,
                        object : ProgressDialogResultListener {
                            override fun onComplete(jsonObject: JSONObject?) {
                                reload()
                            }
                        }).show()
                }

                R.id.menu_itemctx_replaygain -> {
                    doReplayGain(true, ArrayList(arrayOf(arrayList[pos]).toList()));
                }

                R.id.menu_itemctx_search_coverart -> {
                    doSearchCoverArt(ArrayList(arrayOf(arrayList[pos]).toList()));
                }

                R.id.menu_itemctx_select -> {
                    if (selectorMode) {
                        // Marks the chosen row with the listing name under "Type" before handing
                        // it to the callback; the row in arrayList keeps this key.
                        arrayList[pos].addString("Type", listing.name)
                        if (selectCallback != null) selectCallback!!(arrayList[pos])
                    }
                }

                else -> Util.toast(mainActivity.applicationContext, "Coming soon...",
                    Toast.LENGTH_LONG)
            }

            // Returns true for every item, the placeholder toast included.
            return true
        }

        // buildItemContextPopupNavView may return null, in which case no popup appears and the
        // anchor stays as it is.
        val but = buildItemContextPopupNavView(R.menu.musicdb_itemctx, menuSetup, popup)

        if (but != null) {
            but.setOnDismissListener {
                mAdapter.setItemCtxMenuAnchorVisible(pos, false)
            }

            showItemContextPopupWindow(view!!.findViewById(R.id.mRecyclerView), pos, but)
            mAdapter.setItemCtxMenuAnchorVisible(pos, true)
        }
    }

    /**
     * Copies Top, Bot and ID, and any extra keys, only when the row holds them, then adds the
     * flags the child's init reads: PlsID and playlistAddSongMode, the selector settings, and
     * enableListingSelector.
     */
    private fun buildBundleFromDictionary(dic: Dictionary, vararg additionalKeys: String) : Bundle {
        val bundle = Bundle()

        var keys = arrayOf("Top", "Bot", "ID")
        for (k in keys) {
            dic.getObject(k)?.let { bundle.putString(k, dic.getString(k)) }
        }

        for (k in additionalKeys) {
            dic.getObject(k)?.let { bundle.putString(k, dic.getString(k)) }
        }

        if (selectorMode) {
            bundle.putBoolean("selectorMode", true)
            bundle.putString("selectorTarget", selectorTarget.name)
            bundle.putString("selectorTitlePrefix", selectorTitlePrefix)
        }

        if (playlistAddSongMode) {
            bundle.putInt("PlsID", plsId)
            bundle.putBoolean("playlistAddSongMode", true)
        }

        bundle.putBoolean("enableListingSelector", enableListingSelector)

        return bundle
    }

    /**
     * A tap finishes a selection, toggles a check, acts on a song, or opens a child SubFragment
     * for the tapped row.
     */
    protected open fun onItemClick(pos: Int, it: View) {

        WLog.e( "getNewAdapter onClick : $pos")

        if (selectorMode) {
            // in selectorMode, an item of the target listing (or a song) is handed to the callback,
            // otherwise a new selector is pushed for the item
            if (selectorTarget == listing || listing == MusicXDefs.Listing.Song) {
                if (selectCallback != null) selectCallback!!(arrayList[pos])
                return
            }
        } else if (mAdapter.hasCheckedItems()) {
            mAdapter.toggleChecked(pos)
            return
        }

        // Copies the parent's filters so adding this row's filter never changes the list this
        // fragment still queries; for example filters [Genre 7] and a tapped Artist row with ID 42
        // give the child [Genre 7, Artist 42].
        val filters = this.filters?.let { ArrayList<BaseFilter>(it) } ?: ArrayList<BaseFilter>(1)

        val bundle = buildBundleFromDictionary(arrayList[pos])

        // The child always lists songs: newInstance takes previousListing before listing, so this
        // fragment's listing becomes the child's previous listing and this value its listing.
        var pl_previousListing = MusicXDefs.Listing.Song

        when (listing) {
            MusicXDefs.Listing.Song -> {
                // Selector mode with a song listing already returned through the callback above.
                if (selectorMode) return // done at top

                if (playlistAddSongMode) mAdapter.toggleChecked(pos)
                else playFromTopContextMenuWithSingleItem(0, arrayList[pos])
                return
            }
            MusicXDefs.Listing.AlbumCD -> {
                // The child reads CdNumber from its bundle into cdNumber, which limits its songs
                // query to that disc.
                bundle.putString("CdNumber", arrayList[pos].getString("CdNumber"))
            }
            MusicXDefs.Listing.Genre, MusicXDefs.Listing.Artist, MusicXDefs.Listing.AlbumArtist,
            MusicXDefs.Listing.Album, MusicXDefs.Listing.Composer, MusicXDefs.Listing.Mood,
            MusicXDefs.Listing.Folder -> {
                // Category.valueOf needs a Category constant named exactly like the listing; an
                // unmatched name throws IllegalArgumentException.
                filters.add(CatFilter(Category.valueOf(listing.name), arrayList[pos].getStringToInt("ID")))
            }
            MusicXDefs.Listing.Year -> {
                // The Year row's Top text is its year, parsed to an int.
                filters.add(YearFilter(arrayList[pos].getStringToInt("Top")))
            }
            MusicXDefs.Listing.ImportTime -> {
                // Missing or non-numeric bounds become null and go to TimeFilter as they are.
                val st = arrayList[pos].getString("start").toLongOrNull()
                val en = arrayList[pos].getString("end").toLongOrNull()
                filters.add(TimeFilter(st, en))
            }
            else -> TODO("invalid listing $listing !!")
        }

        // A child selector inherits selectCallback so that a pick deep in the chain still reaches
        // the original caller.
        val newfr: SubFragment = if (selectorMode) {
            newSelector(
                mainActivity,
                bundle,
                filters,
                topLevelListing,
                listing,
                pl_previousListing,
                arrayList[pos],
                selectCallback
            )
        } else {
            newInstance(
                mainActivity,
                bundle,
                filters,
                topLevelListing,
                listing,
                pl_previousListing,
                arrayList[pos]
            )
        }

        (activity as MainActivity).addAndShowFragment(newfr)
    }

    /**
     * Starts with one column; recalculateSpanCount sets the real count once the adapter exists.
     */
    private fun getGridLayoutManager(): GridLayoutManager {
        val glm = GridLayoutManager(activity, 1, RecyclerView.VERTICAL, false)
        return glm
    }

    /**
     * Hides the item for the current cover view and shows the other two, so the menu only offers
     * switching away.
     */
    protected fun setCoverViewMenu(coverView: MusicXDefs.CoverView) {
        val menu = topContextNavView.menu
        when(coverView) {
            MusicXDefs.CoverView.List -> {
                menu.findItem(R.id.coverList).setVisible(false)
                menu.findItem(R.id.coverSmall).setVisible(true)
                menu.findItem(R.id.coverLarge).setVisible(true)
            }
            MusicXDefs.CoverView.Large -> {
                menu.findItem(R.id.coverList).setVisible(true)
                menu.findItem(R.id.coverSmall).setVisible(true)
                menu.findItem(R.id.coverLarge).setVisible(false)
            }
            MusicXDefs.CoverView.Small -> {
                menu.findItem(R.id.coverList).setVisible(true)
                menu.findItem(R.id.coverSmall).setVisible(false)
                menu.findItem(R.id.coverLarge).setVisible(true)
            }
        }
    }

    /**
     * Rebuilds the right-hand menu from groups: the view groups always, the playlist-add group in
     * selector and playlist-add modes, playback and library management otherwise.
     */
    override fun loadTopContextMenu() {
        val menu = topContextNavView.menu
        menu.clear()

        topContextNavView.inflateMenu(R.menu.grp_coverview)
        topContextNavView.inflateMenu(R.menu.grp_viewutil)
        if (selectorMode) {
            topContextNavView.inflateMenu(R.menu.grp_playlistadd)
        } else {
            if (playlistAddSongMode) {
                topContextNavView.inflateMenu(R.menu.grp_playlistadd)
            }
            else {
                topContextNavView.inflateMenu(R.menu.grp_playback)
                topContextNavView.inflateMenu(R.menu.grp_musicdbmgr)
            }
        }
    }

    /**
     * Visibility is worked out each time the menu is about to show, since checked rows, mode and
     * settings can change between openings.
     */
    override fun prepareTopContextMenuForShowing() {
        val invisible = ArrayList<Int>()
        val visible = ArrayList<Int>()

        setCoverViewMenu(this.coverView)

        // Selector mode hides bulk selection, song deletion and playlist adding; export is hidden
        // here unless devScanDB is true, and the devScanDB check further down hides it in that
        // case.
        if (selectorMode) {
            invisible.addAll(listOf(
                R.id.selectAll,
                R.id.clearAll,
                R.id.menu_itemctx_delete_song,
                R.id.playListAddSong))

            if (Global.devScanDB != true) {
                invisible.add(R.id.menu_itemctx_export)
            }
        } else if (playlistAddSongMode){
            invisible.add(R.id.menu_itemctx_delete_song)

            if (Global.devScanDB != true) {
                invisible.add(R.id.menu_itemctx_export)
            }

            // Select all and clear all swap depending on whether anything is checked.
            if (mAdapter.hasCheckedItems()) {
                visible.add(R.id.clearAll)
                invisible.add(R.id.selectAll)
            }
            else {
                visible.add(R.id.selectAll)
                invisible.add(R.id.clearAll)
            }
        } else {
            // Cover-art search and add-to-playlist in this menu act only on checked rows, so they
            // show only while some exist.
            if (mAdapter.hasCheckedItems()) {
                visible.add(R.id.menu_itemctx_search_coverart)
            }
            else {
                invisible.add(R.id.menu_itemctx_search_coverart)
            }

            if (mAdapter.hasCheckedItems()) {
                visible.add(R.id.clearAll)
                invisible.add(R.id.selectAll)
            }
            else {
                visible.add(R.id.selectAll)
                invisible.add(R.id.clearAll)
            }

            if (mAdapter.hasCheckedItems()) {
                visible.add(R.id.menu_itemctx_add_to_playlist)
            }
            else {
                invisible.add(R.id.menu_itemctx_add_to_playlist)
            }

            if (Global.devSigma == true) {
                invisible.add(R.id.menu_itemctx_replaygain)
                invisible.add(R.id.menu_itemctx_clear_replaygain)
            }
        }


        // The loading limit, sorting and search are offered in every listing but AlbumCD.
        if (listing == MusicXDefs.Listing.AlbumCD) {
            invisible.add(R.id.loadPartially)
            invisible.add(R.id.optionalSort)
            invisible.add(R.id.searchMenu)
        }
        else {
            visible.add(R.id.loadPartially)
            visible.add(R.id.optionalSort)
            visible.add(R.id.searchMenu)
        }

        if (Global.devScanDB == true) {
            invisible.add(R.id.menu_itemctx_delete)
            invisible.add(R.id.menu_itemctx_export)
        }

        // Visible ids are applied before invisible ones, so an id in both lists ends up invisible.
        setMenuVisible(visible, topContextNavView.menu, true)
        setMenuVisible(invisible, topContextNavView.menu, false)

        // The load-limit item reads Load All for zero or less, otherwise the count through a
        // format string, so 500 gives the formatted text with 500.
        topContextNavView.menu.findItem(R.id.loadPartially)?.let { mi ->
           if (mi.isVisible) {
               mi.title = when {
                   loadPartially <= 0 -> {
                       mainActivity.getString(R.string.Load_All)
                   }
                   else -> {
                       mainActivity.getString(
                           R.string.Load_Items_Msg_Format,
                           loadPartially
                       )
                   }
               }
           }
        }

        setRightMenuAccentAt(intArrayOf(R.id.optionReload, R.id.clearPlay, R.id.selectAll));
    }

    /**
     * Returns false for ids it doesn't handle so the caller can take them; play and bulk actions
     * use the checked rows when any exist and the whole listing otherwise.
     */
    @Throws(JsonProcessingException::class)
    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {

        when (menuItem.itemId) {
            R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast -> {
                // Same where codes as the row menu: play now 0, play last 1, play next 2,
                // clear-and-play 3.
                val where = when (menuItem.itemId) {
                    R.id.playNow -> {
                        0
                    }
                    R.id.playNext -> {
                        2
                    }
                    R.id.playLast -> {
                        1
                    }
                    else -> { // default for R.id.clearPlay
                        3
                    }
                }

                if (mAdapter.hasCheckedItems()) playFromTopContextMenuWithCheckedItems(where)
                else playFromTopContextMenuWithNoCheckedItems(where)
            }

            R.id.selectAll -> {
                mAdapter.setAllChecked()
            }

            R.id.clearAll -> {
                mAdapter.clearCheckedItems()
            }

            R.id.menu_itemctx_search_coverart -> {
                doSearchCoverArt(mAdapter.getCheckedDictArray())
            }

            // Advances the sort order for this listing, then reload fetches again from offset zero
            // in the new order.
            R.id.optionalSort -> {
                cycleSorting(listing)
                reload()
            }

            R.id.loadPartially -> {
                // The dialog hands back the new page size, and reload restarts paging with it.
                LoadPartiallyDialog(mainActivity, loadPartially) { count ->
                    loadPartially = count
                    reload()
                }.show()
            }

            R.id.optionReload -> {
                reload()
            }

            R.id.playListAddSong -> { // batch add song to playlist
                if (mAdapter.hasCheckedItems()) {
                    playlistAddSongTopContextMenuWithCheckedItems()
                } else {
                    playlistAddSongTopContextMenuWithNoCheckedItems()
                }
            }

            R.id.playListClose -> {
                mainActivity.removeSubMusicDBFragment()
            }

            R.id.coverLarge, R.id.coverList, R.id.coverSmall -> {
                val cv = when(menuItem.itemId) {
                    R.id.coverLarge -> MusicXDefs.CoverView.Large
                    R.id.coverSmall -> MusicXDefs.CoverView.Small
                    else -> MusicXDefs.CoverView.List
                }

                setCoverView(cv)
            }

            R.id.searchMenu -> {

                // Shows the search box in place of the title, prefilled with the current keyword.
                if (view!!.findViewById<EditText>(R.id.searchTitle).visibility != View.VISIBLE) {
                    view!!.findViewById<TextView>(R.id.textviewTitle).visibility = View.GONE
                    view!!.findViewById<EditText>(R.id.searchTitle).setText(if (searchKeyword != null) searchKeyword else "")
                    view!!.findViewById<EditText>(R.id.searchTitle).visibility = View.VISIBLE
                }

                val watcher : TextWatcher = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    // Each change stores the text, null when empty, and replaces any pending
                    // search message, so at most one search message waits in the queue.
                    override fun afterTextChanged(s: Editable?) {
                        searchKeyword = if (s.isNullOrEmpty()) null else s.toString()
                        searchHandler?.removeMessages(SearchHandler.MSG_DO_SEARCH)
                        searchHandler?.sendEmptyMessage(SearchHandler.MSG_DO_SEARCH)
                    }
                }
                view!!.findViewById<EditText>(R.id.searchTitle).addTextChangedListener(watcher)
                view!!.findViewById<EditText>(R.id.searchTitle).requestFocus()

                // When the box loses focus the watcher is removed and the title returns; the
                // keyword stays set, so later reloads keep filtering by it.
                view!!.findViewById<EditText>(R.id.searchTitle)
                    .setOnFocusChangeListener { v, hasFocus ->
                        if (!hasFocus) {
                            view!!.findViewById<EditText>(R.id.searchTitle).removeTextChangedListener(watcher)
                            view!!.findViewById<EditText>(R.id.searchTitle).visibility = View.GONE
                            view!!.findViewById<TextView>(R.id.textviewTitle).visibility = View.VISIBLE
                        }
                    }
            }

            R.id.menu_itemctx_delete -> {
                // Deletes the checked rows, or a copy of every loaded row when none are checked.
                val l = if (mAdapter.hasCheckedItems()) { mAdapter.getCheckedDictArray() } else { ArrayList(arrayList) }
                DeleteDialog(requireContext(), listing, l, Dictionary(), filters,
                    object : ProgressDialogResultListener {
                        override fun onComplete(jsonObject: JSONObject?) {
                            reload()
                        }
                    }).show()
            }

            R.id.menu_itemctx_replaygain -> {
                if (mAdapter.hasCheckedItems()) {
                    doReplayGain(true, mAdapter.getCheckedDictArray())
                }
                else {
                    doReplayGain(true)
                }
            }

            R.id.menu_itemctx_clear_replaygain -> {
                if (mAdapter.hasCheckedItems()) {
                    doReplayGain(false, mAdapter.getCheckedDictArray())
                }
                else {
                    doReplayGain(false)
                }
            }

            R.id.menu_itemctx_export -> {
                if (mAdapter.hasCheckedItems()) {
                    doExport(mAdapter.getCheckedDictArray())
                }
                else {
                    doExport()
                }
            }

            // Adding to a playlist from this menu needs checked rows; without them nothing
            // happens.
            R.id.menu_itemctx_add_to_playlist -> {
                if (mAdapter.hasCheckedItems()) {
                    doAddToPlayList(mAdapter.getCheckedDictArray())
                }
            }

            else -> {
                return false
            }
        }

        return true
    }

    /**
     * An empty arrDic, the default, applies the command to the whole listing through
     * populateCmdForAll; otherwise it applies to the given rows, and a false result from
     * populateCmdForSelectedItems stops before anything is sent.
     */
    fun doReplayGain(setReplayGain: Boolean,
                     arrDic : ArrayList<Dictionary> = ArrayList<Dictionary>()) {
        val cmd = MusicDBCmd("MusicDB",
            if (setReplayGain) "GainSet" else "GainClear", null, Global.getEventId(mainActivity))

        if (arrDic.size > 0) {
            val r = populateCmdForSelectedItems(arrDic, cmd, listing, filters, false)
            if (!r) return
        } else {
            populateCmdForAll(cmd, listing, previousListing, previousItemDictionary, filters, false)
        }

        // The progress dialog stays up until the server answers or the request fails.
        val pd = ProgressDialog(mainActivity, null)
        pd.show()

        sendMusicDBCmd(cmd, object: ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                pd.dismiss()
            }
            override fun onFail(jsonObj: JSONObject?) {
                pd.dismiss()
                // optString gives an empty string when "msg" is absent, so the resource text is
                // used only when no JSON came back at all.
                val errMsg = jsonObj?.optString("msg") ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, errMsg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Opens a directory selector; the chosen folder, joined with the picked item's Path when an
     * item was picked, becomes the export target.
     */
    fun doExport(arrDic : ArrayList<Dictionary> = ArrayList<Dictionary>()) {
        val newfr = BrowserFragment.newDirSelector(
            mainActivity,
            BrowserFragment.SelectorAction.ExportInto,
        ) { itemPath: String, itemDic: Dictionary? ->
            mainActivity.removeSelector()
            if (itemDic == null) {
                requestExport(arrDic, itemPath)
            } else {
                requestExport(arrDic, itemPath + "/" + itemDic.getString("Path"))
            }
        }
        mainActivity.addAndShowFragment(newfr)
    }

    /**
     * Builds the Export command the same way doReplayGain builds its command, then sets its path
     * to the chosen folder.
     */
    fun requestExport(arrDic : ArrayList<Dictionary> = ArrayList<Dictionary>(), exportInto: String) {
        val cmd = MusicDBCmd("MusicDB", "Export", null, Global.getEventId(mainActivity))

        if (arrDic.size > 0) {
            val r = populateCmdForSelectedItems(arrDic, cmd, listing, filters, false)
            if (!r) return
        } else {
            populateCmdForAll(cmd, listing, previousListing, previousItemDictionary, filters, false)
        }

        cmd.path = exportInto

        val pd = ProgressDialog(mainActivity, null)
        pd.show()

        sendMusicDBCmd(cmd, object: ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                pd.dismiss()
            }
            override fun onFail(jsonObj: JSONObject?) {
                pd.dismiss()
                val errMsg = jsonObj?.optString("msg") ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, errMsg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Derives (keyword, artist) for the cover-art search from the listing: songs under an album
     * use the album title from the parent row, albums use title and artist, artists and composers
     * only the name as artist, genres only the name as keyword, and other listings nothing.
     * Example: song "X" by "Y" inside album "Z" gives ("Z", "Y").
     */
    private fun getSearchKeywords(arrDic: ArrayList<Dictionary>) : Pair<String, String> {
        // only the first item is used for the search keywords
        val firstItemDic = arrDic.get(0)

        val firstItemKeyword = firstItemDic.getString("Top")
        val firstItemArtist = firstItemDic.getString("Bot")

        val pair = when (listing) {
            MusicXDefs.Listing.Song -> {
                when (previousListing) {
                    MusicXDefs.Listing.Album, MusicXDefs.Listing.AlbumCD -> Pair(previousItemDictionary.getString("Top"),
                        firstItemArtist)
                    else -> Pair(firstItemKeyword, firstItemArtist)
                }
            }

            MusicXDefs.Listing.Album -> {
                Pair(firstItemKeyword, firstItemArtist)
            }

            MusicXDefs.Listing.AlbumArtist, MusicXDefs.Listing.Artist -> {
                Pair("", firstItemKeyword)
            }

            MusicXDefs.Listing.Genre -> {
                Pair(firstItemKeyword, "")
            }

            MusicXDefs.Listing.Composer -> {
                Pair("", firstItemKeyword)
            }

            else -> {
                Pair("", "")
            }
        }

        return pair
    }

    /**
     * Opens the cover-art search overlay seeded from the first row; on confirm it clears the
     * overlay frame and, if either URL is non-blank, applies the art to every row in arrDic.
     */
    private fun doSearchCoverArt(arrDic: ArrayList<Dictionary>) {
        if (arrDic.size == 0) return

        val inflater = LayoutInflater.from(mainActivity)
        val v = inflater.inflate(R.layout.overlay_searchcoverart,
            view!!.findViewById<ViewGroup>(R.id.overlayWindow), false)

        val searchCoverArt = v as OverlaySearchCoverArt
        val kwPair = getSearchKeywords(arrDic)
        val searchStr = kwPair.first
        val searchAlbumArtistOrArtist = kwPair.second
        searchCoverArt.setSearchKeyword(searchStr)
        searchCoverArt.setSearchArtist(searchAlbumArtistOrArtist)
        searchCoverArt.setFromListing(listing)

        if (arrDic.isEmpty()) {
            arrDic.addAll(arrayList)
        }

        searchCoverArt.setCloseHandler(object: OverlaySearchCoverArt.CloseHandler {
            override fun onCoverArtConfirmed(iurl: String, turl: String, artOnly: Boolean) {
                view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
                view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()

                if (iurl.isNotBlank() || turl.isNotBlank()) {
                    requestSetCoverArt(iurl, turl, artOnly, arrDic)
                }
            }
        })

        view!!.findViewById<FrameLayout>(R.id.overlayWindow).addView(searchCoverArt)
        view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }

    /**
     * Same search overlay, opened from the info view; on confirm it removes the search overlay,
     * adds infoView to the frame and gives the result to infoView instead of the server.
     */
    fun doSearchCoverArtFromInfoView(infoView: OverlayInfoView, searchStr: String,
                                                   searchAlbumArtistOrArtist: String) {
        val inflater = LayoutInflater.from(mainActivity)
        val v = inflater.inflate(R.layout.overlay_searchcoverart,
            view!!.findViewById<ViewGroup>(R.id.overlayWindow), false)

        val searchCoverArt = v as OverlaySearchCoverArt
        searchCoverArt.setSearchKeyword(searchStr)
        searchCoverArt.setSearchArtist(searchAlbumArtistOrArtist)
        searchCoverArt.setFromListing(listing)

        searchCoverArt.setCloseHandler(object: OverlaySearchCoverArt.CloseHandler {
            override fun onCoverArtConfirmed(iurl: String, turl: String, artOnly: Boolean) {
                view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeView(searchCoverArt)
                view!!.findViewById<FrameLayout>(R.id.overlayWindow).addView(infoView)

                if (iurl.isNotBlank() || turl.isNotBlank()) {
                    // The thumbnail URL is passed first here.
                    infoView.setNewCoverArt(turl, iurl)
                }
            }
        })

        view!!.findViewById<FrameLayout>(R.id.overlayWindow).addView(searchCoverArt)
        view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }

    fun requestSetCoverArt(iurl: String, turl: String, artOnly: Boolean, arrDic: ArrayList<Dictionary>) {
        // Song art goes to all given IDs in one request. Album and category art take one ID each,
        // so each item gets a request of its own.
        if (listing != MusicXDefs.Listing.Song && arrDic.size > 1) {
            // For example three selected albums become three calls, each with a one-element list.
            arrDic.forEach { requestSetCoverArt(iurl, turl, artOnly, arrayListOf(it)) }
            return
        }
        val jsonObject = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "MusicDB", "SetArt")

        // When asyncApply is true the command goes through the progress dialog, otherwise it is
        // sent quietly; both refresh the adapter on success.
        val asyncApply: Boolean
        // Album switches to the Cat form when artOnly is set. Listings not named here send nothing.
        when (listing) {
            MusicXDefs.Listing.Song -> {
                val intList = dictGetIntList(arrDic, "ID")

                jsonObject.put("Cmd2", "Song")
                jsonObject.put("IDs", JSONArray(intList))

                asyncApply = true
            }
            MusicXDefs.Listing.Album -> {
                if (artOnly) {
                    jsonObject.put("Cmd2", "Cat")
                    jsonObject.put("ID", arrDic[0].getStringToInt("ID"))
                    jsonObject.put("Cat", listing.name)
                    asyncApply = false
                }
                else {
                    jsonObject.put("Cmd2", "Album")
                    jsonObject.put("ID", arrDic[0].getStringToInt("ID"))
                    asyncApply = true
                }
            }

            MusicXDefs.Listing.Genre, MusicXDefs.Listing.Artist, MusicXDefs.Listing.AlbumArtist,
            MusicXDefs.Listing.Composer, MusicXDefs.Listing.Mood, MusicXDefs.Listing.Folder -> {
                jsonObject.put("Cmd2", "Cat")
                jsonObject.put("ID", arrDic[0].getStringToInt("ID"))
                jsonObject.put("Cat", listing.name)
                asyncApply = false
            }

            else -> return
        }

        val coverArtObjIurlTurl = JSONObject()
        coverArtObjIurlTurl.put("ImageUrl", iurl)
        coverArtObjIurlTurl.put("ThumUrl", turl)
        jsonObject.put("CoverArt", coverArtObjIurlTurl)

        if (asyncApply) {
            sendCmdWithProgressDialog(jsonObject.toString(),
                object : ProgressDialogResultListener {
                    override fun onComplete(respObj: JSONObject?) {
                        mAdapter.notifyDataSetChanged()
                    }
                })
        }
        else {
            sendCmd(jsonObject.toString(), object : ResultListener {
                override fun onResult(jsonObj: JSONObject) {
                    mAdapter.notifyDataSetChanged()
                }

                override fun onFail(jsonObj: JSONObject?) {
                    // A missing "msg" gives "unknown error" here, since has() is checked before
                    // reading it.
                    val errMsg = if (jsonObj != null && jsonObj.has("msg")) {
                        jsonObj.getString("msg")
                    } else {
                        "unknown error"
                    }
                    Util.toast(mainActivity, errMsg, Toast.LENGTH_LONG)
                }
            })
        }
    }

    /**
     * Re-queries one row by ID and hands it to onUpdate only when found; failures are ignored and
     * other listings do nothing. The info overlay uses it on close to refresh its row.
     */
    fun requestSingleListing(id: Int, onUpdate: (d: Dictionary) -> Unit) {
        when (listing) {
            MusicXDefs.Listing.Song -> {
                // The song lookup keeps this level's filters and cdNumber, adds the song ID, and
                // asks for offset 0 and count 1.
                val l = ArrayList<BaseFilter>(filters?.size ?: 1)
                filters?.let { l.addAll(it) }

                l.add(SongIDFilter(id))

                doQuerySongRequest(SqlQueryBuilder.buildSongsQuery(sorting, l, cdNumber, null, 0, 1),
                    object: QuerySongResultListener {
                        override fun onResult(listDic: ArrayList<Dictionary>) {
                            if (listDic.size > 0) onUpdate(listDic[0])
                        }

                        override fun onFail(msg: String) {}
                    })
            }

            MusicXDefs.Listing.AlbumArtist, MusicXDefs.Listing.Artist, MusicXDefs.Listing.Album,
            MusicXDefs.Listing.Genre, MusicXDefs.Listing.Composer, MusicXDefs.Listing.Mood,
            MusicXDefs.Listing.Folder -> {
                // The category lookup uses only the category filter for the ID, not this level's
                // filters.
                val l = ArrayList<BaseFilter>(1)

                l.add(CatFilter(Category.valueOf(listing.name), id))

                doQuerySongRequest(SqlQueryBuilder.buildCategoryQuery(listing, sorting, l, null, 0, 1),
                    object: QuerySongResultListener {
                        override fun onResult(listDic: ArrayList<Dictionary>) {
                            if (listDic.size > 0) onUpdate(listDic[0])
                        }

                        override fun onFail(msg: String) {}
                    })
            }

            else -> {}
        }
    }

    /**
     * The letter index shows only for a sorted list of more than 100 rows; each row contributes
     * the first character of its Top, so 150 rows give 150 characters in list order.
     */
    private fun updateIndices() {
        if (sorting != MusicXDefs.Sorting.Default && arrayList.size > 100) {
            view!!.findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar).visibility = View.VISIBLE

            val arrIndices = CharArray(arrayList.size)
            for (i in arrayList.indices) {
                arrIndices[i] = arrayList[i].getString("Top").get(0)
            }

            view!!.findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar)
                .setBackDataForIndices(arrIndices)
        } else {
            view!!.findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar).visibility =
                View.GONE
        }
    }

    /**
     * Asks for the next page at offset arrayList.size with page size loadPartially; with 1000 rows
     * loaded and a page of 1000 it asks for rows 1000 to 1999.
     */
    private fun requestCategoryList() {
        val mySearchKeyword = searchKeyword // see below
        doQuerySongRequest(SqlQueryBuilder.buildCategoryQuery(listing, sorting, filters, mySearchKeyword, arrayList.size, loadPartially),
            object: QuerySongResultListener {
                override fun onResult(listDic: ArrayList<Dictionary>) {
                    val initialSize = arrayList.size
                    arrayList.addAll(listDic)
                    mAdapter.notifyItemRangeInserted(initialSize, listDic.size)

                    // An empty page or a request without a page limit means there is nothing more
                    // to fetch.
                    if (listDic.size == 0 || loadPartially <= 0) {
                        endOfListing = true
                    }

                    updateIndices()
                    setTitle()

                    if (mySearchKeyword != searchKeyword) reload()
                    // above, incoming data may be out of sync with searchKeyword,
                    // this scenario occurs after keyboard typing search input,
                    // and a prior request causes current list to update again
                }

                override fun onFail(msg: String) {
                    endOfListing = true
                    Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
                }
            })
    }

    /**
     * Lists the CDs of an album. With two or more it prepends a row standing for all CDs and
     * switches to the AlbumCD listing; otherwise the fragment becomes a song listing and fetches
     * songs.
     */
    private fun requestAlbumCDList() {
        doQuerySongRequest(SqlQueryBuilder.buildAlbumCdsQuery(filters),
            object: QuerySongResultListener {
                override fun onResult(listDic: ArrayList<Dictionary>) {
                    if (listDic.size > 1) {
                        for (alb in listDic) {
                            // Bot becomes "Various" for several album artists, else the
                            // album-artist names, else the artist names when there is exactly one
                            // artist, else "Various".
                            val cnt = alb.getStringToInt("AlbumArtistCnt")
                            val n = when {
                                cnt > 1 -> {
                                    "Various"
                                }
                                else -> {
                                    val nameList = alb.getObject("AlbumArtistNames")
                                    if (nameList == null) {
                                        if (alb.getStringToInt("ArtistCnt") == 1) {
                                            alb.getString("ArtistNames")
                                        } else {
                                            "Various"
                                        }
                                    } else {
                                        nameList.toString()
                                    }
                                }
                            }
                            alb.addString("Bot", n)
                        }

                        // The extra first row copies the first CD's ID and Top, uses CdNumber "-1"
                        // and the parent row's Bot; three CDs thus give four rows.
                        val d = Dictionary()
                        d.addString("ID", listDic[0].getString("ID"))
                        d.addString("Top", listDic[0].getString("Top"))
                        d.addString("CdNumber", "-1")
                        d.addString("Bot", previousItemDictionary.getString("Bot"))
                        listDic.add(0, d)

                        // The CD list comes in full in one response, so paging stops.
                        setListing(MusicXDefs.Listing.AlbumCD)
                        loadPartially = getPartialLoadCount(listing)
                        mAdapter.setImageTag(listing)

                        endOfListing = true

                        val initialSize = arrayList.size
                        arrayList.addAll(listDic)
                        mAdapter.notifyItemRangeInserted(initialSize, listDic.size)

                        updateIndices()
                        setTitle()
                    } else {
                        // fewer than 2 CDs: list the songs directly
                        setListing(MusicXDefs.Listing.Song)
                        // The page size and image tag follow the new listing before the songs are
                        // requested.
                        loadPartially = getPartialLoadCount(listing)
                        mAdapter.setImageTag(listing)
                        requestSongList()
                    }
                }

                override fun onFail(msg: String) {
                    endOfListing = true
                    Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
                }
            })
    }

    /**
     * Same paging and keyword check as requestCategoryList, with cdNumber narrowing the songs to
     * one disc.
     */
    private fun requestSongList() {
        val mySearchKeyword = searchKeyword // see below
        doQuerySongRequest(SqlQueryBuilder.buildSongsQuery(sorting, filters, cdNumber, mySearchKeyword, arrayList.size, loadPartially),
            object: QuerySongResultListener {
                override fun onResult(listDic: ArrayList<Dictionary>) {
                    val initialSize = arrayList.size
                    arrayList.addAll(listDic)
                    mAdapter.notifyItemRangeInserted(initialSize, listDic.size)

                    if (listDic.size == 0 || loadPartially <= 0) {
                        endOfListing = true
                    }

                    updateIndices()
                    setTitle()

                    if (mySearchKeyword != searchKeyword) reload()
                    // above, incoming data may be out of sync with searchKeyword,
                    // this scenario occurs after keyboard typing search input,
                    // and a prior request causes current list to update again
                }

                override fun onFail(msg: String) {
                    endOfListing = true
                    Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
                }
            })
    }

    /**
     * Plays one row at whereToPlay, passing this level's filters along; nothing is sent when
     * populateCmdForSelectedItems returns false.
     */
    private fun playFromTopContextMenuWithSingleItem(whereToPlay: Int, dic: Dictionary) {
        val cmd = MusicDBCmd("MusicDB", "Play")

        val dicArr = ArrayList<Dictionary>()
        dicArr.add(dic)
        val r = populateCmdForSelectedItems(dicArr, cmd, listing, filters, true)
        if (!r) return
        cmd.where = whereToPlay

        sendMusicDBCmd(cmd, object: ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }
            override fun onFail(jsonObj: JSONObject?) {
                val errMsg = jsonObj?.optString("msg") ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, errMsg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Adds one row to playlist plsId, passing this level's filters along.
     */
    private fun playlistAddSongTopContextMenuWithSingleItem(dic: Dictionary) {
        val cmd = MusicDBCmd("Playlist", "Add")

        val dicArr = ArrayList<Dictionary>()
        dicArr.add(dic)
        val r = populateCmdForSelectedItems(dicArr, cmd, listing, filters, true)
        if (!r) return
        cmd.plsID = plsId

        sendMusicDBCmd(cmd, object: ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }
            override fun onFail(jsonObj: JSONObject?) {
                val errMsg = jsonObj?.optString("msg") ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, errMsg, Toast.LENGTH_LONG)

            }
        })
    }

    /**
     * Plays the whole listing, described to populateCmdForAll by the listing, the parent listing,
     * the parent row and the filters instead of by loaded rows.
     */
    private fun playFromTopContextMenuWithNoCheckedItems(whereToPlay: Int) {
        val cmd = MusicDBCmd("MusicDB", "Play")
        populateCmdForAll(cmd, listing, previousListing, previousItemDictionary, filters, true)
        cmd.where = whereToPlay
        sendMusicDBCmd(cmd, object: ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }
            override fun onFail(jsonObj: JSONObject?) {
                val errMsg = jsonObj?.optString("msg") ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, errMsg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Adds the whole listing to playlist plsId, described the same way as for playback.
     */
    private fun playlistAddSongTopContextMenuWithNoCheckedItems() {
        val cmd = MusicDBCmd("Playlist", "Add")
        populateCmdForAll(cmd, listing, previousListing, previousItemDictionary, filters, true)
        cmd.plsID = plsId
        sendMusicDBCmd(cmd, object: ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }
            override fun onFail(jsonObj: JSONObject?) {
                val errMsg = jsonObj?.optString("msg") ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, errMsg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Plays the checked rows, taken as the row objects themselves, at whereToPlay.
     */
    private fun playFromTopContextMenuWithCheckedItems(whereToPlay: Int) {

        val dicArr = getCheckedArray()

        val cmd = MusicDBCmd("MusicDB", "Play")

        val r = populateCmdForSelectedItems(dicArr, cmd, listing, filters, true)
        if (!r) return
        cmd.where = whereToPlay

        sendMusicDBCmd(cmd, object: ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }
            override fun onFail(jsonObj: JSONObject?) {
                val errMsg = jsonObj?.optString("msg") ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, errMsg, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Adds the checked rows to playlist plsId.
     */
    private fun playlistAddSongTopContextMenuWithCheckedItems() {

        val dicArr = getCheckedArray()

        val cmd = MusicDBCmd("Playlist", "Add")

        val r = populateCmdForSelectedItems(dicArr, cmd, listing, filters, true)
        if (!r) return
        cmd.plsID = plsId

        sendMusicDBCmd(cmd, object: ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }
            override fun onFail(jsonObj: JSONObject?) {
                val errMsg = jsonObj?.optString("msg") ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, errMsg, Toast.LENGTH_LONG)
            }
        })
    }


    /**
     * Empty input only logs and returns. Otherwise it opens the playlist selector, and the pick
     * builds an Add command with that playlist's ID, the saved sort order for this listing, and
     * the rows without filters.
     */
    fun doAddToPlayList(arrDic : ArrayList<Dictionary>) {
        if (arrDic.size <= 0) {
            WLog.e("arrDic.size <= 0")
            return
        }

        val newfr = PlayListFragment.newSelectorInstance(mainActivity, Bundle(),
            { selectedPlsDic ->
                // the selector closed without a pick gives an empty Dictionary
                if (!selectedPlsDic.has("ID")) return@newSelectorInstance
                val cmd = MusicDBCmd(
                    "Playlist", "Add", null, Global.getEventId(mainActivity)
                )

                // songOrder takes the value field of the stored sorting preference.
                cmd.songOrder = MusicXDefs.loadSortingPreference(mainActivity.applicationContext, listing).value

                val plsId = selectedPlsDic.getStringToInt("ID")
                cmd.plsID = plsId

                val r = populateCmdForSelectedItems(arrDic, cmd, listing, null, false)

                if (r) {
                    sendMusicDBCmd(cmd, object: ResultListener {
                        override fun onResult(jsonObj: JSONObject) {
                            WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
                        }
                        override fun onFail(jsonObj: JSONObject?) {
                            val errMsg = jsonObj?.optString("msg") ?: mainActivity.getString(R.string.Request_Error_Msg)
                            Util.toast(mainActivity.applicationContext, errMsg, Toast.LENGTH_LONG)
                        }
                    })
                }
            }
        )

        mainActivity.addAndShowFragment(newfr)
    }

    companion object {

        /**
         * Creates the fragment and sets its state directly as properties; the bundle becomes the
         * arguments that init reads, and the right-hand navigation view and its decoration come
         * from the activity.
         */
        fun newInstance(
            mainActivity: MainActivity,
            bundle: Bundle,
            filters: ArrayList<out BaseFilter>?,
            topLevelListing: MusicXDefs.Listing,
            previousListing: MusicXDefs.Listing,
            listing: MusicXDefs.Listing,
            previousItemDictionary: Dictionary
        ): SubFragment {
            val subfr = SubFragment()
            subfr.arguments = bundle
            subfr.mainActivity = mainActivity
            subfr.listing = listing
            subfr.previousListing = previousListing
            subfr.topLevelListing = topLevelListing
            subfr.previousItemDictionary = previousItemDictionary

            val (navView, itemDec) = mainActivity.getRightNavigationView()
            subfr.topContextNavView = navView
            subfr.menuRightDividerItemDecoration = itemDec

            subfr.filters = filters

            return subfr
        }

        /**
         * Same as newInstance, plus the callback that receives the chosen row.
         */
        fun newSelector(
            mainActivity: MainActivity,
            bundle: Bundle,
            filters: ArrayList<out BaseFilter>?,
            topLevelListing: MusicXDefs.Listing,
            previousListing: MusicXDefs.Listing,
            listing: MusicXDefs.Listing,
            previousItemDictionary: Dictionary,
            selectorCallback: ((Dictionary) -> Unit)?
        ): SubFragment {

            val subfr = newInstance(
                mainActivity, bundle, filters, topLevelListing, previousListing, listing, previousItemDictionary
            )

            subfr.selectCallback = selectorCallback
            return subfr
        }

    }
}
