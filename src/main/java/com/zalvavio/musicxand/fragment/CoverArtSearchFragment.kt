/*
 * Shows cover-art search results in a grid, loads further pages as the user scrolls, and passes
 * the item the user confirms to a callback. newInstance sets the activity, the search bundle, the
 * source listing and the callback, and it must run before the fragment is shown because init and
 * the click handler read those fields. On activity creation, init reads the saved cover size and
 * the search terms, builds the grid, sets the title and span count, then calls reload. getContent
 * posts a search command, and its response appends entries to arrayList, which the adapter shares.
 * strNextUrl, set by the response and read by the scroll listener, decides whether another page is
 * fetched.
 */
package com.zalvavio.musicxand.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.adapter.CoverArtSearchAdapter
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.CoverArtConfirmDialog
import org.json.JSONArray
import org.json.JSONObject

class CoverArtSearchFragment : BaseFragment() {
    private lateinit var mAdapter: CoverArtSearchAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * These three are set only from arguments, so the bundle must be present; without it, the
     * first read in setTitle throws because the values were never initialized.
     */
    private lateinit var site: String
    private lateinit var search1: String
    private lateinit var search2: String
    /**
     * Handed unchanged to the confirmation dialog.
     */
    private lateinit var fromListing: MusicXDefs.Listing
    /**
     * Receives the confirmed entry, which by then also carries an "isAlbumArtOnly" flag.
     */
    lateinit var onItemSelected: (Dictionary) -> Unit
    /**
     * The adapter is built on this same list, and the click handler indexes it by adapter
     * position. Results are only appended here and never cleared.
     */
    val arrayList = ArrayList<Dictionary>()
    /**
     * A blank value means there is no further page, so scrolling does not trigger another fetch.
     */
    private var strNextUrl = ""

    private val btnClick = View.OnClickListener { v ->
        if (v == view?.findViewById<LinearLayout>(R.id.topContextMenu)) {
            (activity as MainActivity).toggleTopContextMenu(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_listing, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
    }

    /**
     * Stores the enum name, which init turns back into a value with valueOf.
     */
    private fun saveCoverViewPreference(context: Context, position: MusicXDefs.CoverView) {
        Util.saveSharedPreferences_string(context, "cover_searchcover", position.name)
    }

    private fun init() {
        // A missing preference (the !! throws) or an unknown name both land in the catch, so the
        // view falls back to Small.
        coverView =
            try { MusicXDefs.CoverView.valueOf(Util.loadSharedPreferences(mainActivity, "cover_searchcover")!!) }
            catch (e:Exception) { MusicXDefs.CoverView.Small }

        arguments?.let { arg ->
            site    = arg.getString("Site"   , "Google" )
            search1 = arg.getString("Search1", ""       )
            search2 = arg.getString("Search2", ""       )
        }

        this.view!!.findViewById<LinearLayout>(R.id.topContextMenu).setOnClickListener(btnClick)

        // This runs first because it creates gridLayoutManager and mAdapter, which
        // recalculateSpanCount uses next.
        setupRecyclerViewAdapter()
        setTitle()
        recalculateSpanCount()
        reload()
    }

    /**
     * For example, site "Google" with search1 "A" and search2 "B" gives "Google : A & B", only
     * search2 "B" gives "Google : B", and both blank give "Google : ".
     */
    override fun setTitle() {
        val stringBuilder = StringBuilder()
        stringBuilder.append(site).append(" : ")
        if (!search1.isNullOrBlank()) {
            stringBuilder.append(search1)
            if (!search2.isNullOrBlank()) { stringBuilder.append(" & ") }
        }
        if (!search2.isNullOrBlank()) { stringBuilder.append(search2) }

        view!!.findViewById<TextView>(R.id.textviewTitle).text = stringBuilder.toString()
    }

    private fun getNewAdapter() : CoverArtSearchAdapter {
        val listener = object: CoverArtSearchAdapter.OnClickHandler  {
            override fun onClick(pos: Int) {
                val strImageUrl = arrayList[pos].getString("Image")
                val strThumUrl  = arrayList[pos].getString("Thum" )
                CoverArtConfirmDialog(mainActivity, strImageUrl, strThumUrl, fromListing, object: CoverArtConfirmDialog.OkHandler {
                    override fun onOk(isAlbumArtOnly: Boolean) {
                        // Adds the flag to the list entry in place before passing that same object
                        // on.
                        arrayList[pos].addObject("isAlbumArtOnly", isAlbumArtOnly)
                        onItemSelected(arrayList[pos])
                    }
                }).show()
            }
        }

        return CoverArtSearchAdapter(context!!, arrayList, listener)
    }

    override fun recalculateSpanCount() {
        // The layout manager and the adapter get the same count so that item sizing matches the
        // grid.
        val spanCount = MusicXDefs.calculateSpanCount(mainActivity.applicationContext, coverView)
        gridLayoutManager.spanCount = spanCount
        mAdapter.spanCount = spanCount
    }

    private fun installAdapterToRecyclerView() {
        mAdapter = getNewAdapter()
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
    }

    private fun setupRecyclerViewAdapter() {
        // The grid starts with one column, and init sets the real count right after.
        gridLayoutManager = getGridLayoutManager()
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = gridLayoutManager
        installAdapterToRecyclerView()

        // Attach the Listener to RecyclerView to Detect Scroll to End
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).setOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                super.onScrolled(recyclerView, dx, dy)
                // lastVisibleItem and visibleThreshold are inherited fields.
                lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition()
                // No new page is requested while any request is running, so repeated scroll events
                // cannot queue duplicate fetches.
                if (!HttpRequestPostJson.isAnyInProgress()) {
                    val endLastVisibleItem =
                        lastVisibleItem + 1 + visibleThreshold // last + 1 because last item count from 0 +
                    // threshold number of items so the next page is requested before the user reaches the end
                    if (mAdapter.itemCount <= endLastVisibleItem) {
                        if (strNextUrl.isNotBlank()) {
                            WLog.e("Get Next ****************************************")
                            getContent()
                        }
                    }
                }
            }
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}
        })
    }

    private fun getGridLayoutManager() = GridLayoutManager(activity, 1, GridLayoutManager.VERTICAL, false)

    override fun loadTopContextMenu() {
        topContextNavView.menu.also {
            // The menu is cleared before inflating so that repeated loads do not duplicate its
            // items.
            it.clear()
            topContextNavView.inflateMenu(R.menu.coverart_topmenu)
        }
    }

    override fun prepareTopContextMenuForShowing() {
        // Only the option that switches away from the current cover size is shown.
        topContextNavView.menu.also { menu ->
            if (coverView == MusicXDefs.CoverView.Small) {
                menu.findItem(R.id.coverSmall).isVisible = false
                menu.findItem(R.id.coverLarge).isVisible = true
            }
            else {
                menu.findItem(R.id.coverSmall).isVisible = true
                menu.findItem(R.id.coverLarge).isVisible = false
            }
            setRightMenuAccentAt(intArrayOf(R.id.playListClose))
        }
    }

    override fun setCoverView(newCoverView: MusicXDefs.CoverView, forceApply: Boolean) {
        // forceApply re-saves and recalculates even when the size has not changed.
        if (coverView != newCoverView || forceApply ) {
            coverView = newCoverView
            saveCoverViewPreference(mainActivity.applicationContext, coverView)
            recalculateSpanCount()
        }
    }

    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.coverSmall -> { setCoverView(MusicXDefs.CoverView.Small) }
            R.id.coverLarge -> { setCoverView(MusicXDefs.CoverView.Large) }
            R.id.playListClose -> { mainActivity.removeLastFragment() }
        }
        // Reports the event as handled for every item id, including ones not matched above.
        return true
    }

    override fun clearCheckedItems() { }

    override fun reload(onComplete: (() -> Unit)?) {
        // Nothing is fetched until a "url" preference has been saved.
        if (Util.loadSharedPreferences(requireContext(), "url").isNullOrBlank()) return
        getContent()
    }

    fun getContent() {
        val jsonObj = HttpRequestPostJson.buildJsonObjectCmd2(mainActivity, "Etc", "CoverArt", "Search")
        jsonObj.put("Site"    , site   )
        jsonObj.put("Search1" , search1)
        jsonObj.put("Search2" , search2)
        // The first request has no NextUrl. Later requests send the value from the previous
        // response to continue paging.
        if (strNextUrl.isNotBlank()) {
            jsonObj.put("NextUrl", strNextUrl)
        }
        HttpRequestPostJson.buildLoadingNow(mainActivity, jsonObj, object: HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                // Cleared first so that a failed response, or one without a Urls array, stops
                // further paging.
                strNextUrl = ""
                if (parsingJsonObj.optBoolean("success")) {
                    if (parsingJsonObj.opt("Urls") is JSONArray) {
                        // optString returns an empty string when NextUrl is absent, which ends
                        // paging.
                        strNextUrl = parsingJsonObj.optString("NextUrl")
                        WLog.e("strNextUrl = [ $strNextUrl ]")
                        // Entries are appended after those from earlier pages, and
                        // notifyDataSetChanged redraws the whole grid.
                        arrayList.addAll(getArrayDictFromListing(parsingJsonObj.getJSONArray("Urls")))
                        mAdapter.notifyDataSetChanged()
                    }
                }
                else {
                    // Shows the server's msg, or "unknown error" when the response has none.
                    Util.toast(mainActivity, parsingJsonObj.optString("msg", "unknown error"), Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                // A transport error also ends paging until reload is called again.
                strNextUrl = ""
                Util.toast(mainActivity, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        }).start()
    }

    companion object {
        /**
         * All fields are assigned on the new instance before the fragment is attached.
         */
        fun newInstance(mainActivity: MainActivity, bundle: Bundle, fromListing: MusicXDefs.Listing, onItemSelected: (Dictionary) -> Unit) =
            CoverArtSearchFragment().apply {
                this.mainActivity = mainActivity
                arguments = bundle
                this.fromListing = fromListing
                // The pair holds the right-side navigation view and its divider decoration.
                val rightNavMenuSetting = mainActivity.getRightNavigationView()
                this.topContextNavView = rightNavMenuSetting.first
                this.menuRightDividerItemDecoration = rightNavMenuSetting.second
                this.onItemSelected = onItemSelected
            }
    }
}
