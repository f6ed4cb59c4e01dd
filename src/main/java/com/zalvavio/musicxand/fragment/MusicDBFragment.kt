/*
 * Shows the music database as a paged, searchable list of albums, artists, genres, years,
 * import-time buckets or songs, and lets the user play, export, delete, tag or add the checked
 * rows to a playlist. init reads the arguments and saved preferences, builds the grid and adapter,
 * then calls reload, which clears the rows and calls requestListing. requestListing picks the
 * query builder for the current listing, and each result listener appends rows to arrayList,
 * updates the index bar and title, and sets endOfListing when nothing more should be fetched. A
 * scroll listener fetches the next page near the bottom, and the SearchHandler reloads when a
 * search message arrives. The same class also serves as a category selector, a song selector and a
 * playlist add-song screen, chosen by bundle flags that buildBundleFromDictionary passes on to the
 * next screen.
 */
package com.zalvavio.musicxand.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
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
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.adapter.ListingAdapter
import com.zalvavio.musicxand.adapter.ListingItemDecoration
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.data.cmd.common.BaseFilter
import com.zalvavio.musicxand.data.cmd.common.CatFilter
import com.zalvavio.musicxand.data.cmd.common.Category
import com.zalvavio.musicxand.data.cmd.common.FilterUtil
import com.zalvavio.musicxand.data.cmd.common.SongIDFilter
import com.zalvavio.musicxand.data.cmd.common.TimeFilter
import com.zalvavio.musicxand.data.cmd.common.YearFilter
import com.zalvavio.musicxand.data.cmd.musicdb.MusicDBCmd
import com.zalvavio.musicxand.dialog.DeleteDialog
import com.zalvavio.musicxand.dialog.LoadPartiallyDialog
import com.zalvavio.musicxand.dialog.ProgressDialogResultListener
import com.zalvavio.musicxand.fragment.sql.SqlQueryBuilder
import com.zalvavio.musicxand.fragment.view.OverlayInfoView
import com.zalvavio.musicxand.fragment.view.OverlaySearchCoverArt
import com.zalvavio.musicxand.fragment.view.RecyclerViewIndexBar
import kotlin.collections.withDefault
import org.json.JSONArray
import org.json.JSONObject

class MusicDBFragment: BaseFragment() {
    companion object {
        /**
         * Sets mainActivity, topContextNavView and menuRightDividerItemDecoration straight on the
         * new instance rather than through the bundle, so init, the menu code and the popups rely
         * on fragments being created through this factory. The right navigation view pair gives
         * the nav view as first and the divider decoration as second.
         */
        fun newInstance(mainActivity: MainActivity, bundle: Bundle): MusicDBFragment {
            val frag = MusicDBFragment()
            frag.arguments = bundle
            frag.mainActivity = mainActivity
            val actView = mainActivity.getRightNavigationView()
            frag.topContextNavView = actView.first
            frag.menuRightDividerItemDecoration = actView.second
            return frag
        }

        /**
         * Indexed by ID minus one in requestImportTimeList, so a server ID of 1 maps to
         * In_Last_1_Day and 7 to Others; the array's order must match those IDs.
         */
        private val importTimeTextResources = arrayOf( R.string.In_Last_1_Day,
            R.string.In_Last_3_Day,
            R.string.In_Last_1_Week,
            R.string.In_Last_1_Month,
            R.string.In_Last_3_Months,
            R.string.In_Last_1_Year,
            R.string.Others)

        /**
         * Read with getValue in newCategorySelector, so passing a Category that has no entry here
         * throws NoSuchElementException instead of falling back to a default title.
         */
        val categorySelectorTitlePrefixMap: Map<Category, Int> = mapOf(
            Category.Album to R.string.Select_Album,
            Category.AlbumArtist to R.string.Select_Album_Artist,
            Category.Artist to R.string.Select_Artist,
            Category.Composer to R.string.Select_Composer,
            Category.Genre to R.string.Select_Genre,
            Category.Mood to R.string.Select_Mood,
            Category.Folder to R.string.Select_Folder
        )

        /**
         * Turns on selector mode for a fixed category: enableListingSelector false makes init use
         * selectorTarget as the listing and leaves the title without its click handler, so the
         * user cannot switch to another listing. The title prefix string is resolved here, from
         * the map above, before the fragment exists.
         */
        fun newCategorySelector(mainActivity: MainActivity, bundle: Bundle, category: Category, selectCallback: (Dictionary) -> Unit): MusicDBFragment {
            bundle.putBoolean("selectorMode", true)
            bundle.putString("selectorTarget", category.value)
            bundle.putString("selectorTitlePrefix", mainActivity.resources.getString(categorySelectorTitlePrefixMap.getValue(category)))
            bundle.putBoolean("enableListingSelector", false)
            val frag = newInstance(mainActivity, bundle)
            frag.selectCallback = selectCallback
            return frag
        }

        /**
         * Unlike the category selector, this one builds its own bundle and keeps
         * enableListingSelector true, so init loads the saved musicdb_listing preference and the
         * user may still move between listings while looking for songs.
         */
        fun newSongSelector(mainActivity: MainActivity, selectorTitlePrefix: String, selectCallback: (Dictionary) -> Unit): MusicDBFragment {
            val bundle = Bundle()
            bundle.putBoolean("selectorMode", true)
            bundle.putString("selectorTarget", MusicXDefs.Listing.Song.name)
            bundle.putString("selectorTitlePrefix", selectorTitlePrefix)
            bundle.putBoolean("enableListingSelector", true)
            val frag = newInstance(mainActivity, bundle)
            frag.selectCallback = selectCallback
            return frag
        }
    }

    /**
     * Only inflates the shared listing layout; all view wiring waits for onActivityCreated,
     * because init needs mainActivity and the inflated view through requireView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        WLog.e("MusicDBFragment onCreateView")
        return inflater.inflate(R.layout.fragment_listing, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
    }

    /**
     * withDefault only takes effect through getValue, which setTitle uses, so any listing missing
     * from this map gets the MusicDB title instead of throwing.
     */
    private val musicDBMainTitleMap: Map<MusicXDefs.Listing, Int> = mapOf(
        MusicXDefs.Listing.Album to R.string.Albums,
        MusicXDefs.Listing.AlbumArtist to R.string.Album_Artist,
        MusicXDefs.Listing.Artist to R.string.Artist,
        MusicXDefs.Listing.Composer to R.string.Composer,
        MusicXDefs.Listing.Genre to R.string.Genre,
        MusicXDefs.Listing.Mood to R.string.Mood,
        MusicXDefs.Listing.Folder to R.string.Folder,
        MusicXDefs.Listing.Year to R.string.Year,
        MusicXDefs.Listing.ImportTime to R.string.Import_Time,
        MusicXDefs.Listing.Song to R.string.Title
    ).withDefault { R.string.MusicDB }

    /**
     * When true, the fragment is adding songs to the playlist whose ID is in plsId: setTitle adds
     * the Add_Song prefix, the menu shows the playlist-add group and the play commands are
     * replaced by Playlist Add.
     */
    var playlistAddSongMode = false
    private var plsId: Int = 0
    /**
     * Set once a page comes back empty, loading is unlimited, the import-time list arrives or a
     * request fails; while true the scroll listener asks for no more pages, and reload resets it.
     */
    private var endOfListing = false
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * Defaults to true and is overwritten from the arguments in init; false pins the listing to
     * selectorTarget and leaves the title unclickable.
     */
    private var enableListingSelector = true

    /**
     * The order matters: listing must be settled before sorting, coverView and loadPartially are
     * read for it, and setupRecyclerViewAdapter must run before recalculateSpanCount and reload
     * because it initializes the lateinit gridLayoutManager and mAdapter they use.
     */
    private fun init() {
        arguments?.let {
            playlistAddSongMode = it.getBoolean("playlistAddSongMode", false)
            plsId = it.getInt("PlsID", 0)
            enableListingSelector = it.getBoolean("enableListingSelector", true)
        }
        // A selector that may not switch listings always shows its target; every other mode starts
        // from the listing the user last chose, stored under musicdb_listing.
        listing = if (selectorMode && !enableListingSelector) {
            selectorTarget
        } else {
            MusicXDefs.loadListingPreference(mainActivity.applicationContext, "musicdb_listing")
        }
        sorting = MusicXDefs.loadSortingPreference(mainActivity.applicationContext, listing)
        coverView = MusicXDefs.loadCoverViewPreference(mainActivity.applicationContext, listing)
        loadPartially = getPartialLoadCount(listing)
        searchHandler = SearchHandler(this)
        requireView().findViewById<LinearLayout>(R.id.topContextMenu).setOnClickListener(btnClick)
        if (enableListingSelector) {
            requireView().findViewById<TextView>(R.id.textviewTitle).setOnClickListener(btnClick)
        }
        // The index bar is tied to the same RecyclerView the adapter is installed on, so it can
        // scroll that list; updateIndices later supplies its letters.
        requireView().findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar).setRecyclerView(requireView().findViewById(R.id.mRecyclerView))
        setupRecyclerViewAdapter()
        setTitle()
        recalculateSpanCount()
        reload()
    }

    override fun setTitle() {
        // The title is built in stages. For example, listing Album in playlist-add mode with
        // A-to-Z sorting, search keyword "bea" and 25 loaded rows gives the Add_Song text, " : ",
        // the Albums text, the SortAtoZ text, " - bea" and then " : 25". Selector mode takes the
        // place of the playlist prefix, and the count is left off while the list is empty.
        var title = mainActivity.resources.getString(musicDBMainTitleMap.getValue(listing))
        if (selectorMode) {
            title = "$selectorTitlePrefix : $title"
        } else if (playlistAddSongMode) {
            title = "${mainActivity.resources.getString(R.string.Add_Song)} : $title"
        }
        when (sorting) {
            MusicXDefs.Sorting.AtoZ -> title += mainActivity.resources.getString(R.string.SortAtoZ)
            MusicXDefs.Sorting.ZtoA -> title += mainActivity.resources.getString(R.string.SortZtoA)
            else -> {}
        }
        if (searchKeyword!=null) {
            title = "$title - " + searchKeyword
        }
        if (arrayList.size > 0) {
            title = "$title : ${arrayList.size}"
        }
        requireView().findViewById<TextView>(R.id.textviewTitle).text = title
    }

    /**
     * The span count comes from the cover view mode and is pushed to both the layout manager and
     * the adapter, so the grid and the adapter's row layout stay in step; it must be called again
     * whenever coverView changes.
     */
    override fun recalculateSpanCount() {
        val newSpan = MusicXDefs.calculateSpanCount(mainActivity.applicationContext, coverView)
        gridLayoutManager.spanCount = newSpan
        mAdapter.spanCount = newSpan
    }

    /**
     * Does nothing until a server URL has been saved under "url". Otherwise it drops every row and
     * check mark and resets paging so requestListing starts from an empty list; the import-time
     * listing also has its time ranges prepared by FilterUtil first.
     */
    override fun reload(onComplete: (() -> Unit)?) {
        if (Util.loadSharedPreferences(requireContext(), "url").isNullOrBlank()) {
            return
        }
        endOfListing = false
        arrayList.clear()
        mAdapter.clearCheckedItems(false)
        mAdapter.notifyDataSetChanged()
        if (listing== MusicXDefs.Listing.ImportTime) {
            FilterUtil.initImportTimes()
        }
        requestListing()
    }

    /**
     * Used once from setupRecyclerViewAdapter; the image tag is set to the current listing, and
     * onTopListingMenuClicked updates it again when the listing changes.
     */
    private fun installAdapterToRecyclerView() {
        mAdapter = getNewAdapter()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        mAdapter.setImageTag(listing)
        mAdapter.setRecyclerView(requireView().findViewById(R.id.mRecyclerView))
    }

    private fun setupRecyclerViewAdapter() {
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Paging trigger: when the adapter holds 1000 rows and the last visible position is
            // 995, a new page is requested once 1000 <= 995 + visibleThreshold, that is for any
            // threshold of at least 5. The import-time listing is loaded in one reply and never
            // paged, and no page is asked for while any HTTP request is in progress, so one scroll
            // gesture does not start several overlapping fetches.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (endOfListing) { return }
                if (listing != MusicXDefs.Listing.ImportTime) {
                    totalItemCount = mAdapter.itemCount
                    lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition()
                    if (!HttpRequestPostJson.isAnyInProgress() && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        requestListing()
                    }
                }
            }
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            }
        })

        // The layout manager starts with one vertical span; recalculateSpanCount sets the real
        // span count once the adapter exists.
        gridLayoutManager = getGridLayoutManager()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = gridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).addItemDecoration(ListingItemDecoration(mainActivity,
            gridLayoutManager, R.drawable.divider_1dp_lightgray))
        installAdapterToRecyclerView()
    }

    /**
     * Assigned in installAdapterToRecyclerView during init; every method that touches it must run
     * after init.
     */
    lateinit var mAdapter: ListingAdapter

    /**
     * The rows shown by the adapter. It is given to ListingAdapter as its data, so it is cleared
     * and filled in place, never replaced, and every change is followed by notifyDataSetChanged.
     */
    val arrayList = ArrayList<Dictionary>()

    // search
    var searchHandler: Handler? = null
    /**
     * Null means no search; the request methods snapshot it before each query so a change while a
     * request is outstanding can be detected.
     */
    var searchKeyword: String? = null

    /**
     * Page size for each query; init overwrites the 1000 starting value with getPartialLoadCount
     * for the listing. A value of 0 or less means everything is loaded at once, so the first reply
     * ends the listing.
     */
    internal var loadPartially = 1000

    /**
     * Given to selector instances by the factories; it receives the picked row's Dictionary.
     */
    var selectCallback: ((Dictionary) -> Unit)? = null

    /**
     * Builds a list holding only an "ID" entry per checked row, taking the value from fromKey. For
     * example, with fromKey "SongID" and rows 2 and 5 checked, the result holds two Dictionaries
     * whose ID is each row's SongID. Checked positions index straight into arrayList, so they must
     * refer to rows currently loaded.
     */
    fun getCheckedPlayArray(fromKey:String="ID"): ArrayList<Dictionary> {
        val list = ArrayList<Dictionary>()
        for (idx in mAdapter.getCheckedItems()) {
            val item = arrayList[idx]
            val dic = Dictionary()
            dic.addString("ID", item.getString(fromKey))
            list.add(dic)
        }
        return list
    }

    private val btnClick = View.OnClickListener { view ->
        handleBtnClick(view)
    }

    /**
     * Handles the menu button and the title. With the search box open, the menu button closes it
     * instead of opening the menu, so a single press dismisses search first.
     */
    private fun handleBtnClick(view: View?) {
        if (view === requireView().findViewById<View>(R.id.topContextMenu)) { // menu button
            if (requireView().findViewById<EditText>(R.id.searchTitle).visibility === View.VISIBLE) {
                closeSearch()
            } else {
                mainActivity.toggleTopContextMenu(this)
            }
            return
        }
        if (view === requireView().findViewById<View>(R.id.textviewTitle)) { // listing
            // The scan-DB build gets its own listing menu, chosen by Global.devScanDB; the popup
            // is shown only when the builder returns a view.
            val resId = if (Global.devScanDB==true) {
                R.menu.musicdb_category_scandb
            } else {
                R.menu.musicdb_category
            }
            val rightSelectPopup = buildItemContextPopupNavView(resId, TopListingMenuSetup, TopListingPopup(this))
            if (rightSelectPopup!=null) {
                showTopListingPopupWindow(requireView().findViewById(R.id.titleBarFrame), rightSelectPopup)
            }
            return
        }
    }

    /**
     * Copies "Top", "Bot" and "ID", plus any extra keys, from the clicked row into a new bundle,
     * skipping keys whose object is null. For example, buildBundleFromDictionary(dict, "Path") on
     * a folder row gives Top, Bot, ID and Path. The selector and playlist-add flags and
     * enableListingSelector are forwarded so the next screen keeps working in the same mode.
     */
    internal fun buildBundleFromDictionary(dict: Dictionary, vararg keys: String) : Bundle{
        val bundle = Bundle()
        val items = arrayOf("Top","Bot","ID")
        items.forEach{
            if (dict.getObject(it)!==null) {
                bundle.putString(it, dict.getString(it))
            }
        }
        keys.forEach{
            if (dict.getObject(it)!==null) {
                bundle.putString(it, dict.getString(it))
            }
        }
        if (selectorMode) {
            bundle.putBoolean("selectorMode", true)
            // Stores selectorTarget.name, while the factories store category.value or
            // Listing.Song.name, so the next screen's reader must accept the form written here.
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
     * Builds the filter that narrows the next screen to the clicked row. Category listings use
     * Category.valueOf(listing.name), so each of those Listing names must also be a Category name.
     * Year takes the number in "Top", and ImportTime passes "start" and "end" as Longs, each null
     * when the text is not a number. Song and any other listing return null, meaning no filter.
     */
    internal fun getFilterForNextFragment(dict: Dictionary, currentListing: MusicXDefs.Listing) : ArrayList<BaseFilter>?{
        return when (currentListing) {
            MusicXDefs.Listing.Album,
            MusicXDefs.Listing.AlbumArtist,
            MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.Genre,
            MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Mood,
            MusicXDefs.Listing.Folder -> {
                arrayListOf(CatFilter(Category.valueOf(currentListing.name), dict.getStringToInt("ID")))
            }

            MusicXDefs.Listing.Year -> {
                arrayListOf(YearFilter(dict.getStringToInt("Top")))
            }

            MusicXDefs.Listing.ImportTime -> {
                arrayListOf(TimeFilter(dict.getString("start").toLongOrNull(), dict.getString("end").toLongOrNull()))
            }

            else -> { null }
        }
    }

    /**
     * Only swaps which of the two title views is visible; the text the user typed remains in the
     * search box.
     */
    internal fun closeSearch() {
        requireView().findViewById<EditText>(R.id.searchTitle).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.textviewTitle).visibility = View.VISIBLE
    }

    /**
     * The adapter receives arrayList itself, not a copy, and a MusicDBListingListener bound to
     * this fragment for row events.
     */
    private fun getNewAdapter(): ListingAdapter {
        val mContext = requireActivity().applicationContext

        return ListingAdapter(
            mContext,
            R.layout.row_layout, arrayList,
            MusicDBListingListener(this)
        )
    }

    private fun getGridLayoutManager(): GridLayoutManager {
        return GridLayoutManager(activity, 1, GridLayoutManager.VERTICAL, false)
    }

    override fun clearCheckedItems() {
        mAdapter.clearCheckedItems()
    }

    /**
     * The index bar appears only for sorted listings with more than 100 rows and is given the
     * first character of each row's "Top", in row order. For example, 150 album rows sorted A to Z
     * yield 150 letters such as A, A, B, and so on; the default sort or 100 rows or fewer hides
     * the bar.
     */
    private fun updateIndices() {
        if (sorting!= MusicXDefs.Sorting.Default && arrayList.size > 100) {
            requireView().findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar).visibility = View.VISIBLE
            val tagArr = CharArray(arrayList.size)
            var i = 0
            val limit = arrayList.size
            while (i < limit) {
                tagArr[i] = arrayList[i].getString("Top")[0]
                i++
            }
            requireView().findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar).setBackDataForIndices(tagArr)
        } else {
            requireView().findViewById<RecyclerViewIndexBar>(R.id.mRecyclerViewIndexBar).visibility = View.GONE
        }
    }

    /**
     * Song page query: the current row count and loadPartially are passed along with sorting and
     * the keyword so the next page follows the rows already appended.
     */
    private fun requestSongList() {
        val saveKeyword = searchKeyword // reload if the search keyword changed while waiting for the reply
        doQuerySongRequest(
            SqlQueryBuilder.buildSongsQuery(
                sorting, null, null, saveKeyword,
                arrayList.size, loadPartially
            ),
            object : QuerySongResultListener {
                // Rows are appended rather than replaced so scrolling builds up the list; check
                // marks are cleared after every page.
                override fun onResult(listDic: ArrayList<Dictionary>) {
                    arrayList.addAll(listDic)
                    clearCheckedItems()
                    mAdapter.notifyDataSetChanged()
                    // An empty page means the server has nothing more; an unlimited page size
                    // means the first reply was already complete.
                    if (listDic.size == 0 || loadPartially <= 0) {
                        endOfListing = true
                    }
                    updateIndices()
                    setTitle()
                    // If the user typed a different keyword while this request was outstanding,
                    // the rows just appended match the old keyword, so the list is rebuilt from
                    // scratch with the new one.
                    if (saveKeyword != searchKeyword) {
                        reload()
                    }
                }

                // Setting endOfListing on failure stops the scroll listener from retrying the same
                // page on every scroll; a reload is needed to try again.
                override fun onFail(msg: String) {
                    endOfListing = true
                    Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
                }
            }
        )
    }

    /**
     * Category page query for the current listing, with the same paging and keyword check as
     * requestSongList; this listener keeps existing check marks when a page arrives.
     */
    private fun requestCategoryList() {
        val saveKeyword = searchKeyword // reload if the search keyword changed while waiting for the reply
        doQuerySongRequest(
            SqlQueryBuilder.buildCategoryQuery(
                listing, sorting, null, saveKeyword,
                arrayList.size, loadPartially
            ),
            object : QuerySongResultListener {
                override fun onResult(listDic: ArrayList<Dictionary>) {
                    arrayList.addAll(listDic)
                    mAdapter.notifyDataSetChanged()
                    if (listDic.size == 0 || loadPartially <= 0) {
                        endOfListing = true
                    }
                    updateIndices()
                    setTitle()
                    if (saveKeyword != searchKeyword) {
                        reload()
                    }
                }

                override fun onFail(msg: String) {
                    endOfListing = true
                    Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
                }
            }
        )
    }

    /**
     * Year page query; unlike the category and song queries it takes no sorting argument.
     */
    private fun requestYearList() {
        val saveKeyword = searchKeyword // reload if the search keyword changed while waiting for the reply
        doQuerySongRequest(
            SqlQueryBuilder.buildYearsQuery(saveKeyword, arrayList.size, loadPartially),
            object : QuerySongResultListener {
                override fun onResult(listDic: ArrayList<Dictionary>) {
                    arrayList.addAll(listDic)
                    clearCheckedItems()
                    mAdapter.notifyDataSetChanged()
                    if (listDic.size == 0 || loadPartially <= 0) {
                        endOfListing = true
                    }
                    updateIndices()
                    setTitle()
                    if (saveKeyword != searchKeyword) {
                        reload()
                    }
                }

                override fun onFail(msg: String) {
                    endOfListing = true
                    Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
                }
            }
        )
    }

    /**
     * The import-time query is not paged and takes no keyword, so its listener sets endOfListing
     * after the single reply.
     */
    private fun requestImportTimeList() {
        doQuerySongRequest(
            SqlQueryBuilder.buildImportTimeQuery(),
            object : QuerySongResultListener {
                override fun onResult(listDic: ArrayList<Dictionary>) {
                    // Each reply row becomes one list row. Rows with SongCnt of 0 or less are
                    // skipped, and IDs outside 1 to 7 are logged and skipped. For example, ID 3
                    // with SongCnt 42 gives a "Top" built from Tracks_Msg_Format with the
                    // In_Last_1_Week text and 42, and keeps "start" and "end" for
                    // getFilterForNextFragment.
                    for (dic in listDic) {
                        val songCount = dic.getStringToInt("SongCnt")
                        if (songCount<=0) {
                            continue
                        }
                        val id = dic.getStringToInt("ID")
                        if (!(id>0 && id <= importTimeTextResources.size)) {
                            WLog.e("invalid id $id")
                            continue
                        }
                        val title = mainActivity.resources.getString(importTimeTextResources[id-1])
                        val item = Dictionary()
                        item.addString("Top", mainActivity.resources.getString(R.string.Tracks_Msg_Format, title, songCount))
                        item.addString("start", dic.getString("start"))
                        item.addString("end", dic.getString("end"))
                        arrayList.add(item)
                    }
                    clearCheckedItems()
                    mAdapter.notifyDataSetChanged()
                    endOfListing = true
                    setTitle()
                }

                override fun onFail(msg: String) {
                    endOfListing = true
                    Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
                }
            }
        )
    }

    fun requestListing() {
        val mContext = requireActivity().applicationContext
        if (Util.loadSharedPreferences(mContext, "urlcheck") != "true") {
            return
        }
        when(listing) {
            MusicXDefs.Listing.Album,
            MusicXDefs.Listing.AlbumArtist,
            MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.Genre,
            MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Mood,
            MusicXDefs.Listing.Folder -> requestCategoryList()
            MusicXDefs.Listing.Year-> requestYearList()
            MusicXDefs.Listing.ImportTime-> requestImportTimeList()
            MusicXDefs.Listing.Song -> requestSongList()
            else -> TODO("BUG: unknown listing $listing")
        }
    }

    /**
     * Hides the menu item for the cover mode already in use and shows the other two, so the menu
     * only offers a change.
     */
    private fun setCoverViewMenu(coverView: MusicXDefs.CoverView) {
        val menu = topContextNavView.getMenu()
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
            else -> { // list
                menu.findItem(R.id.coverList).isVisible = false
                menu.findItem(R.id.coverSmall).isVisible = true
                menu.findItem(R.id.coverLarge).isVisible = true
            }
        }
    }

    /**
     * Ignored while any HTTP request is in progress, so a reply for the old listing cannot be
     * appended after the switch. The keyword is cleared, the new listing is saved under the same
     * musicdb_listing key init reads, and the image tag and page size are updated before reload
     * fetches the first page.
     */
    fun onTopListingMenuClicked(itemId: Int) {
        if (HttpRequestPostJson.isAnyInProgress()) { return }

        val newListing = when (itemId) {
            R.id.Folder -> MusicXDefs.Listing.Folder
            R.id.Albums -> MusicXDefs.Listing.Album
            R.id.Genre -> MusicXDefs.Listing.Genre
            R.id.Artist -> MusicXDefs.Listing.Artist
            R.id.Composer -> MusicXDefs.Listing.Composer
            R.id.AlbumsArtist -> MusicXDefs.Listing.AlbumArtist
            R.id.Mood -> MusicXDefs.Listing.Mood
            R.id.year -> MusicXDefs.Listing.Year
            R.id.titles -> MusicXDefs.Listing.Song
            R.id.Import -> MusicXDefs.Listing.ImportTime
            else -> TODO("unknown menu id")
        }
        searchKeyword = null
        setListing(newListing, "musicdb_listing")
        mAdapter.setImageTag(listing)
        loadPartially = getPartialLoadCount(listing)
        reload()
    }

    /**
     * Rebuilds the right-hand menu from groups: cover view and view tools always, playback and
     * database management in the normal mode, and the playlist-add group in selector or add-song
     * mode.
     */
    override fun loadTopContextMenu() {
        val menu = topContextNavView.getMenu()
        menu.clear()
        topContextNavView.inflateMenu(R.menu.grp_coverview)
        topContextNavView.inflateMenu(R.menu.grp_viewutil)
        if (!selectorMode && !playlistAddSongMode) {
            topContextNavView.inflateMenu(R.menu.grp_playback)
            topContextNavView.inflateMenu(R.menu.grp_musicdbmgr)
        } else {
            topContextNavView.inflateMenu(R.menu.grp_playlistadd)
        }
        WLog.e()
    }

    /**
     * Items to show and items to hide are gathered separately, and the show list is applied first,
     * so an ID that ends up in both lists is hidden. The scan-DB build always hides delete and
     * export this way, whatever was added to the show list before.
     */
    override fun prepareTopContextMenuForShowing() {
        val hideLastAry = ArrayList<Int>()
        val showFirstAry = ArrayList<Int>()
        setCoverViewMenu(coverView)
        // In selector mode check-all, clear-all, song delete and playlist add are hidden; export
        // stays visible only in the scan-DB build.
        if (selectorMode) {
            hideLastAry.addAll(listOf(
                R.id.selectAll,
                R.id.clearAll,
                R.id.menu_itemctx_delete_song,
                R.id.playListAddSong
            ))
            if (Global.devScanDB!=true) {
                hideLastAry.add(R.id.menu_itemctx_export)
            }
        } else if (playlistAddSongMode) {
            hideLastAry.addAll(listOf(R.id.menu_itemctx_delete_song))
            if (Global.devScanDB != true) {
                hideLastAry.add(R.id.menu_itemctx_export)
            }
            // Only one of select-all and clear-all is shown: clear-all while any row is checked,
            // select-all otherwise.
            if (mAdapter.hasCheckedItems()) {
                hideLastAry.add(R.id.selectAll)
                showFirstAry.add(R.id.clearAll)
            } else {
                showFirstAry.add(R.id.selectAll)
                hideLastAry.add(R.id.clearAll)
            }
        } else { // musicdb context
            when (listing) {
                MusicXDefs.Listing.Album,
                MusicXDefs.Listing.AlbumArtist,
                MusicXDefs.Listing.Artist,
                MusicXDefs.Listing.Genre,
                MusicXDefs.Listing.Composer,
                MusicXDefs.Listing.Mood,
                MusicXDefs.Listing.Folder,
                MusicXDefs.Listing.Song-> {
                    showFirstAry.add(R.id.loadPartially)
                    showFirstAry.add(R.id.optionalSort)
                    showFirstAry.add(R.id.searchMenu)
                }

                // Years support paging and search but no optional sort or cover view choice;
                // import time, the remaining case, supports none of these.
                MusicXDefs.Listing.Year-> {
                    showFirstAry.add(R.id.loadPartially)
                    hideLastAry.add(R.id.optionalSort)
                    showFirstAry.add(R.id.searchMenu)
                    hideLastAry.addAll(arrayListOf<Int>(R.id.optionalSort, R.id.coverList, R.id.coverSmall, R.id.coverLarge))
                }
                else -> {
                    hideLastAry.add(R.id.loadPartially)
                    hideLastAry.add(R.id.optionalSort)
                    hideLastAry.add(R.id.searchMenu)
                    hideLastAry.addAll(arrayListOf<Int>(R.id.optionalSort, R.id.coverList, R.id.coverSmall, R.id.coverLarge))
                }
            }

            // Cover art search is offered only for songs with at least one row checked.
            if (listing == MusicXDefs.Listing.Song) {
                if (mAdapter.hasCheckedItems()) {
                    showFirstAry.add(R.id.menu_itemctx_search_coverart)
                } else {
                    hideLastAry.add(R.id.menu_itemctx_search_coverart)
                }
            } else {
                hideLastAry.add(R.id.menu_itemctx_search_coverart)
            }

            if (mAdapter.hasCheckedItems()) {
                hideLastAry.add(R.id.selectAll)
                showFirstAry.add(R.id.clearAll)
            } else {
                showFirstAry.add(R.id.selectAll)
                hideLastAry.add(R.id.clearAll)
            }

            if (mAdapter.hasCheckedItems()) {
                showFirstAry.add(R.id.menu_itemctx_add_to_playlist)
            } else {
                hideLastAry.add(R.id.menu_itemctx_add_to_playlist)
            }
            if (Global.devSigma==true) {
                hideLastAry.add(R.id.menu_itemctx_replaygain)
                hideLastAry.add(R.id.menu_itemctx_clear_replaygain)
            }
        }

        if (Global.devScanDB==true) {
            hideLastAry.add(R.id.menu_itemctx_delete)
            hideLastAry.add(R.id.menu_itemctx_export)
        }

        setMenuVisible(showFirstAry, topContextNavView.getMenu(), true)
        setMenuVisible(hideLastAry, topContextNavView.getMenu(), false)

        // The page size item's label shows the current page size, or Load_All when loadPartially
        // is 0 or less; the label is set only when the item is visible.
        topContextNavView.menu.findItem(R.id.loadPartially).let {
            if (it.isVisible) {
                it.title = if (loadPartially <= 0) {
                    mainActivity.getString(R.string.Load_All)
                } else {
                    mainActivity.getString(R.string.Load_Items_Msg_Format, loadPartially)
                }
            }
        }

        setRightMenuAccentAt(intArrayOf(
            R.id.optionReload,
            R.id.clearPlay,
            R.id.selectAll
        ))
    }

    /**
     * Plays one row by wrapping it in a one-item list. If populateCmdForSelectedItems returns
     * false nothing is sent; where is set after population, so it is not overwritten by it.
     */
    internal fun playFromTopContextMenuWithSingleItem(where: Int, dic: Dictionary) {
        val syncCmd = MusicDBCmd("MusicDB", "Play")
        val arrayList = ArrayList<Dictionary>()
        arrayList.add(dic)
        if (!populateCmdForSelectedItems(arrayList, syncCmd, listing, null, true)) { return }
        syncCmd.where = where
        sendMusicDBCmd(syncCmd, object : ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }

            override fun onFail(jsonObj: JSONObject?) {
                // Falls back to Request_Error_Msg only when the reply itself is null; a reply
                // without "msg" gives the empty string from optString.
                val message = jsonObj?.optString("msg") ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, message, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Adds one row to the playlist in plsId, following the same single-item path as
     * playFromTopContextMenuWithSingleItem.
     */
    internal fun playlistAddSongWithSingleItem(dic: Dictionary) {
        val syncCmd = MusicDBCmd("Playlist", "Add")
        val arrayList = ArrayList<Dictionary>()
        arrayList.add(dic)
        if (!populateCmdForSelectedItems(arrayList, syncCmd, listing, null, true)) { return }
        syncCmd.plsID = plsId
        sendMusicDBCmd(syncCmd, object : ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }

            override fun onFail(jsonObj: JSONObject?) {
                val message = jsonObj?.optString("msg") ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, message, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * With nothing checked, populateCmdForAll fills the command for the whole current listing, so
     * play acts on every item rather than only on the rows loaded so far.
     */
    private fun playFromTopContextMenuWithNoCheckedItems(where: Int) {
        val syncCmd = MusicDBCmd("MusicDB", "Play")
        populateCmdForAll(syncCmd, listing, null, null, null, true)
        syncCmd.where = where
        sendMusicDBCmd(syncCmd, object : ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }

            override fun onFail(jsonObj: JSONObject?) {
                val message = jsonObj?.optString("msg") ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, message, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * With nothing checked, every item of the current listing is added to the playlist in plsId.
     */
    private fun playlistAddSongWithNoCheckedItems() {
        val syncCmd = MusicDBCmd("Playlist", "Add")
        populateCmdForAll(syncCmd, listing, null, null, null, true)
        syncCmd.plsID = plsId
        sendMusicDBCmd(syncCmd, object : ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }

            override fun onFail(jsonObj: JSONObject?) {
                val message = jsonObj?.optString("msg") ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, message, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Plays the checked rows, taken from the adapter as Dictionaries; returns quietly if
     * populateCmdForSelectedItems rejects them.
     */
    private fun playFromTopContextMenuWithCheckedItems(where: Int) {
        val playArray = mAdapter.getCheckedDictArray()
        val syncCmd = MusicDBCmd("MusicDB", "Play")
        if (!populateCmdForSelectedItems(playArray, syncCmd, listing, null, true)) { return }
        syncCmd.where = where
        sendMusicDBCmd(syncCmd, object : ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }

            override fun onFail(jsonObj: JSONObject?) {
                val message = jsonObj?.optString("msg") ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, message, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Adds the checked rows to the playlist in plsId; like the other playlist calls it sets plsID
     * rather than where.
     */
    private fun playlistAddSongWithCheckedItems() {
        val playArray = mAdapter.getCheckedDictArray()
        val syncCmd = MusicDBCmd("Playlist", "Add")
        if (!populateCmdForSelectedItems(playArray, syncCmd, listing, null, true)) { return }
        syncCmd.plsID = plsId
        sendMusicDBCmd(syncCmd, object : ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n${jsonObj.toString(2)}")
            }

            override fun onFail(jsonObj: JSONObject?) {
                val message = jsonObj?.optString("msg") ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, message, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Returns true for every menu ID it handles and false otherwise, so other handlers can take
     * the rest.
     */
    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.selectAll -> {
                mAdapter.setAllChecked()
                return true
            }
            R.id.clearAll -> {
                mAdapter.clearCheckedItems()
                return true
            }
            R.id.playNow, R.id.playNext, R.id.playLast, R.id.clearPlay -> {
                // Each play item maps to a fixed where value for the command: playNow 0, playNext
                // 2, playLast 1 and clearPlay 3. The value is the same whether checked rows or the
                // whole listing is played.
                val where = when (menuItem.itemId) {
                    R.id.playNow -> 0
                    R.id.playNext -> 2
                    R.id.playLast -> 1
                    else -> 3
                }
                if (mAdapter.hasCheckedItems()) {
                    playFromTopContextMenuWithCheckedItems(where)
                } else {
                    playFromTopContextMenuWithNoCheckedItems(where)
                }
                return true
            }
            // cycleSorting moves the listing to its next sort order, and reload refetches from the
            // start since paged rows depend on that order.
            R.id.optionalSort -> {
                cycleSorting(listing)
                reload()
                return true
            }
            R.id.searchMenu -> {
                // The box is filled with the current keyword so a search can be edited instead of
                // retyped.
                if (requireView().findViewById<EditText>(R.id.searchTitle).visibility != View.VISIBLE) {
                    requireView().findViewById<TextView>(R.id.textviewTitle).visibility = View.GONE
                    requireView().findViewById<EditText>(R.id.searchTitle).setText(
                        searchKeyword ?: ""
                    )
                    requireView().findViewById<EditText>(R.id.searchTitle).visibility = View.VISIBLE
                }
                // A fresh watcher is attached on each press, and the focus listener below removes
                // it when the box loses focus, which also hides the box and restores the title.
                val textChanged = MusicDBSearchTextWatcher(this)
                requireView().findViewById<EditText>(R.id.searchTitle).addTextChangedListener(textChanged)
                requireView().findViewById<EditText>(R.id.searchTitle).requestFocus()
                requireView().findViewById<EditText>(R.id.searchTitle).onFocusChangeListener =
                    View.OnFocusChangeListener { _: View?, b: Boolean ->
                        if (!b) {
                            requireView().findViewById<EditText>(R.id.searchTitle).removeTextChangedListener(
                                textChanged
                            )
                            requireView().findViewById<EditText>(R.id.searchTitle).visibility =
                                View.GONE
                            requireView().findViewById<TextView>(R.id.textviewTitle).visibility =
                                View.VISIBLE
                        }
                    }
                return true
            }
            R.id.coverList, R.id.coverLarge, R.id.coverSmall -> {
                val selectedCoverView = when (menuItem.itemId) {
                    R.id.coverList -> MusicXDefs.CoverView.List
                    R.id.coverLarge -> MusicXDefs.CoverView.Large
                    else -> MusicXDefs.CoverView.Small
                }
                // setCoverView applies the chosen mode; the menu items are refreshed by
                // setCoverViewMenu when the menu is next prepared.
                setCoverView(selectedCoverView)
                return true
            }
            R.id.playListAddSong -> {
                if (mAdapter.hasCheckedItems()) {
                    playlistAddSongWithCheckedItems()
                } else {
                    playlistAddSongWithNoCheckedItems()
                }
                return true
            }
            R.id.optionReload -> {
                reload()
                return true
            }
            R.id.playListClose -> {
                mainActivity.removeSubMusicDBFragment()
                return true
            }
            R.id.loadPartially -> {
                // The dialog starts from the current page size and reports the user's choice to
                // MusicDBPartialLoadListener.
                val dlg = LoadPartiallyDialog(mainActivity, loadPartially, MusicDBPartialLoadListener(this))
                dlg.show()
                return true
            }
            R.id.menu_itemctx_search_coverart -> {
                if (mAdapter.hasCheckedItems()) {
                    val arrDic = mAdapter.getCheckedDictArray()
                    doSearchCoverArt(arrDic)
                }
                return true
            }
            R.id.menu_itemctx_add_to_playlist -> {
                if (mAdapter.hasCheckedItems()) {
                    val arrDic = mAdapter.getCheckedDictArray()
                    doAddToPlayList(arrDic)
                }
                return true
            }
            R.id.menu_itemctx_replaygain -> {
                if (mAdapter.hasCheckedItems()) {
                    val arrDic = mAdapter.getCheckedDictArray()
                    doReplayGain(true, arrDic)
                } else {
                    doReplayGain(true)
                }
                return true
            }
            R.id.menu_itemctx_clear_replaygain -> {
                if (mAdapter.hasCheckedItems()) {
                    val arrDic = mAdapter.getCheckedDictArray()
                    doReplayGain(false, arrDic)
                } else {
                    doReplayGain(false)
                }
                return true
            }
            R.id.menu_itemctx_delete -> {
                // With nothing checked, the delete targets are a copy of every loaded row, not the
                // whole database listing; an empty list opens no dialog.
                val items = if (mAdapter.hasCheckedItems()) {
                    mAdapter.getCheckedDictArray()
                } else ArrayList(arrayList)
                if (items.isNotEmpty()) {
                    val doExec: ProgressDialogResultListener = MusicDBTopMenuDialogListener(this)
                    DeleteDialog(requireContext(), listing, items, Dictionary(), null, doExec).show()
                }
                return true
            }
            R.id.menu_itemctx_export -> {
                if (mAdapter.hasCheckedItems()) {
                    val arrDic = mAdapter.getCheckedDictArray()
                    doExport(arrDic)
                } else {
                    doExport()
                }
                return true
            }
            else -> {
                return false
            }
        }
    }

    /**
     * Builds a GainSet or GainClear command tagged with an event ID. An empty list, the default,
     * covers the whole listing through populateCmdForAll, while a non-empty list covers only those
     * rows and aborts if they cannot be converted.
     */
    fun doReplayGain(setReplayGain: Boolean, arrDic: ArrayList<Dictionary> = ArrayList<Dictionary>()) {
        val gainCmd = if (setReplayGain) { "GainSet" } else { "GainClear" }
        val syncCmd = MusicDBCmd("MusicDB", gainCmd, null, Global.getEventId(mainActivity))
        if (arrDic.size > 0) {
            if (!populateCmdForSelectedItems(arrDic, syncCmd, listing, null, false)) { return }
        } else {
            populateCmdForAll(syncCmd, listing, null, null, null, false)
        }
        sendMusicDBCmdWithProgressDialog(syncCmd,null)
    }

    /**
     * Opens a directory picker first; the export request is sent only from its callback, after the
     * picker is removed. A null srcItem exports into the chosen path itself, otherwise into that
     * path plus "/" plus the item's "Path", for example "/music" and "Live" giving "/music/Live".
     */
    fun doExport(arrDic: ArrayList<Dictionary> = ArrayList<Dictionary>()) {
        val destinationSelector = BrowserFragment.newDirSelector(
            mainActivity,
            BrowserFragment.SelectorAction.ExportInto
        ) { path, srcItem ->
            mainActivity.removeSelector()
            if (srcItem==null) {
                requestExport(arrDic, path)
            } else {
                requestExport(arrDic, path + "/" + srcItem.getString("Path"))
            }
        }
        mainActivity.addAndShowFragment(destinationSelector)
    }

    /**
     * As with doReplayGain, an empty list exports the whole listing; the destination path is set
     * after population and the progress dialog tracks the command.
     */
    fun requestExport(arrDic: ArrayList<Dictionary> = ArrayList<Dictionary>(), exportInto: String) {
        val syncCmd = MusicDBCmd("MusicDB", "Export", null, Global.getEventId(mainActivity))
        if (arrDic.size > 0) {
            if (!populateCmdForSelectedItems(arrDic, syncCmd, listing, null, false)) { return }
        } else {
            populateCmdForAll(syncCmd, listing, null, null, null, false)
        }
        syncCmd.path = exportInto
        sendMusicDBCmdWithProgressDialog(syncCmd,null)
    }

    /**
     * Only the first row is used. Albums and songs search by their title and subtitle, artist-type
     * listings by title as the artist, genres by title alone, and the rest with two empty strings.
     */
    private fun getSearchKeywords(arrDic: ArrayList<Dictionary>): Pair<String, String> {
        val item = arrDic[0]
        val title = item.getString("Top")
        val subTitle = item.getString("Bot")
        return when (listing) {
            MusicXDefs.Listing.Album -> Pair(title, subTitle)
            MusicXDefs.Listing.AlbumArtist -> Pair("", title)
            MusicXDefs.Listing.Artist -> Pair("", title)
            MusicXDefs.Listing.Genre -> Pair(title, "")
            MusicXDefs.Listing.Composer -> Pair("", title)
            MusicXDefs.Listing.Song -> Pair(title, subTitle)
            else -> Pair("", "")
        }
    }

    /**
     * The overlay is inflated with overlayWindow as parent but not attached, then added and shown
     * by hand. On confirmation the whole overlay is cleared and hidden, and the art is sent only
     * if at least one of the two URLs is not blank.
     */
    fun doSearchCoverArt(arrDic: ArrayList<Dictionary>) {
        if (arrDic.size == 0) return
        val inflater = LayoutInflater.from(mainActivity)
        val frameView = inflater.inflate(
            R.layout.overlay_searchcoverart,
            requireView().findViewById(R.id.overlayWindow),
            false
        ) as OverlaySearchCoverArt
        val (title, subTitle) = getSearchKeywords(arrDic)
        frameView.setSearchKeyword(title)
        frameView.setSearchArtist(subTitle)
        frameView.setFromListing(listing)
        if (arrDic.isEmpty()) {
            arrDic.addAll(arrayList)
        }
        frameView.setCloseHandler(object : OverlaySearchCoverArt.CloseHandler {
            override fun onCoverArtConfirmed(
                imageUrl: String,
                thumbUrl: String,
                isAlbumArtOnly: Boolean
            ) {
                requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
                if (!imageUrl.isBlank() || !thumbUrl.isBlank()) {
                    requestSetCoverArt(imageUrl, thumbUrl, isAlbumArtOnly, arrDic)
                }
            }
        })
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(frameView)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }

    /**
     * Swaps the info view out for the search overlay and, on confirmation, puts the info view
     * back. The new art is only passed to the info view; this path sends no request to the server.
     */
    internal fun doSearchCoverArtFromInfoView(
        infoView: OverlayInfoView,
        keyword: String,
        artist: String
    ) {
        val inflater = LayoutInflater.from(mainActivity)
        val frameView = inflater.inflate(
            R.layout.overlay_searchcoverart,
            requireView().findViewById(R.id.overlayWindow),
            false
        ) as OverlaySearchCoverArt
        frameView.setSearchKeyword(keyword)
        frameView.setSearchArtist(artist)
        frameView.setFromListing(listing)
        frameView.setCloseHandler(object : OverlaySearchCoverArt.CloseHandler {
            override fun onCoverArtConfirmed(
                imageUrl: String,
                thumbUrl: String,
                isAlbumArtOnly: Boolean
            ) {
                requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeView(frameView)
                requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(infoView)
                if (!imageUrl.isBlank() || !thumbUrl.isBlank()) {
                    infoView.setNewCoverArt(thumbUrl, imageUrl)
                }
            }
        })
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(frameView)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }

    /**
     * The request shape depends on the listing. Songs send every row's ID in "IDs" and show a
     * progress dialog. An album sends either its own art ("Cat" with the category name) or art for
     * its songs ("Album"), depending on isAlbumArtOnly. The other categories always send a single
     * "Cat" ID. Year and import-time listings return without sending anything.
     */
    fun requestSetCoverArt(
        imageUrl: String,
        thumbUrl: String,
        isAlbumArtOnly: Boolean,
        arrDic: ArrayList<Dictionary>
    ) {
        val reqObj = HttpRequestPostJson.buildJsonObjectCmd1(
            mainActivity,
            "MusicDB",
            "SetArt"
        )
        val doProgress: Boolean
        when (listing) {
            MusicXDefs.Listing.Song -> {
                val ids = dictGetIntList(arrDic, "ID")
                reqObj.put("Cmd2", "Song")
                reqObj.put("IDs", JSONArray(ids))
                doProgress = true
            }
            MusicXDefs.Listing.Album -> {
                if (arrDic.size > 1) {
                    TODO("setart/genre can have only on ID")
                }
                if (isAlbumArtOnly) { // single album
                    reqObj.put("Cmd2", "Cat")
                    reqObj.put("ID", arrDic[0].getStringToInt("ID"))
                    reqObj.put("Cat", listing.name)
                    doProgress = false
                } else { // whole songs
                    reqObj.put("Cmd2", "Album")
                    reqObj.put("ID", arrDic[0].getStringToInt("ID"))
                    doProgress = true
                }
            }
            MusicXDefs.Listing.AlbumArtist,
            MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Genre,
            MusicXDefs.Listing.Folder,
            MusicXDefs.Listing.Mood -> {
                if (arrDic.size > 1) {
                    TODO("setart/genre can have only on ID")
                }
                reqObj.put("Cmd2", "Cat")
                reqObj.put("ID", arrDic[0].getStringToInt("ID"))
                reqObj.put("Cat", listing.name)
                doProgress = false
            }
            else -> {
                return
            }
        }
        // Both URLs go into one CoverArt object, the thumbnail under the key "ThumUrl".
        val jsonImage = JSONObject()
        jsonImage.put("ImageUrl", imageUrl)
        jsonImage.put("ThumUrl", thumbUrl)
        reqObj.put("CoverArt", jsonImage)

        // Requests that may touch many songs use the progress dialog; single category art is sent
        // directly and reports failures with the reply's "msg" or "unknown error". Both paths
        // refresh the adapter when finished.
        if (doProgress) {
            sendCmdWithProgressDialog(reqObj.toString(), object : ProgressDialogResultListener {
                override fun onComplete(jsonObject: JSONObject?) {
                    mAdapter.notifyDataSetChanged()
                }
            })
        } else {
            sendCmd(
                reqObj.toString(),
                object : ResultListener {
                    override fun onResult(jsonObj: JSONObject) {
                        mAdapter.notifyDataSetChanged()
                    }

                    override fun onFail(jsonObj: JSONObject?) {
                        val message = if (jsonObj != null && jsonObj.has("msg")) {
                            jsonObj.getString("msg")
                        } else {
                            "unknown error"
                        }
                        Util.toast(mainActivity, message, Toast.LENGTH_LONG)
                    }
                })
        }
    }

    /**
     * Fetches a single row again, filtered to itemId, with the current sorting and keyword,
     * starting at 0 with a count of 1, and hands the first result to onUpdate. An empty reply or a
     * failure leaves onUpdate uncalled, and listings other than songs and categories do nothing.
     */
    internal fun requestSingleListing(itemId: Int, onUpdate: (Dictionary) -> Unit) {
        when (listing) {
            MusicXDefs.Listing.Song -> {
                val filter = ArrayList<BaseFilter>(1)
                filter.add(SongIDFilter(itemId))
                doQuerySongRequest(SqlQueryBuilder.buildSongsQuery(sorting, filter, null, searchKeyword, 0, 1),
                    object : QuerySongResultListener {
                        override fun onResult(listDic: ArrayList<Dictionary>) {
                            if (listDic.size > 0) {
                                onUpdate(listDic[0])
                            }
                        }

                        override fun onFail(msg: String) {
                            WLog.e(msg)
                        }
                    })

            }
            MusicXDefs.Listing.Album,
            MusicXDefs.Listing.AlbumArtist,
            MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.Genre,
            MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Mood,
            MusicXDefs.Listing.Folder-> {
                val filter = ArrayList<BaseFilter>(1)
                filter.add(CatFilter(Category.valueOf(listing.name), itemId))
                doQuerySongRequest(SqlQueryBuilder.buildCategoryQuery(listing, sorting, filter, searchKeyword, 0, 1),
                    object : QuerySongResultListener {
                        override fun onResult(listDic: ArrayList<Dictionary>) {
                            if (listDic.size > 0) {
                                onUpdate(listDic[0])
                            }
                        }

                        override fun onFail(msg: String) {
                            WLog.e(msg)
                        }
                    })
            }
            else -> { }
        }
    }

    /**
     * Does nothing for an empty list. Otherwise it opens the playlist selector, and only a picked
     * playlist with an "ID" leads to a Playlist Add command. songOrder comes from the saved
     * sorting preference for this listing, so the songs are added in the order the user sorts
     * them.
     */
    fun doAddToPlayList(arrDic: ArrayList<Dictionary>) {
        if (arrDic.size <= 0) {
            WLog.e("arrDic.size <= 0")
            return
        }
        val playlistFrag = PlayListFragment.newSelectorInstance(mainActivity, Bundle()) { playlistDict ->
            // the selector closed without a pick gives an empty Dictionary
            if (!playlistDict.has("ID")) return@newSelectorInstance
            val syncCmd = MusicDBCmd("Playlist", "Add", null, Global.getEventId(mainActivity))
            syncCmd.songOrder = (
                MusicXDefs.loadSortingPreference(
                    mainActivity.applicationContext,
                    listing
                ).value
            )
            syncCmd.plsID = playlistDict.getStringToInt("ID")
            if (populateCmdForSelectedItems(arrDic, syncCmd, listing, null, false)) {
                sendMusicDBCmd(syncCmd, DoAddToPlayListListener(this))
            }

        }
        mainActivity.addAndShowFragment(playlistFrag)
    }
    /**
     * Reloads the fragment it was made for when a MSG_DO_SEARCH message arrives, unless an HTTP
     * request is in progress, in which case the message is dropped. Messages with any other what
     * value are ignored, and the reload reads the current searchKeyword.
     */
    class SearchHandler(private val fr: BaseFragment) : Handler() {
        companion object {
            const val MSG_DO_SEARCH = 1
        }

        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_DO_SEARCH && !HttpRequestPostJson.isAnyInProgress()) {
                fr.reload()
            }
        }
    }
}
