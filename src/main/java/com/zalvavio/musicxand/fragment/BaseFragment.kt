/*
 * An abstract base for list fragments that browse a music database on a server over JSON POST
 * requests. The listing kind, sorting and cover view are kept per listing in preferences:
 * setListing reloads the other two for a new listing and then calls the subclass hooks setTitle
 * and recalculateSpanCount. onActivityCreated must run before any member that uses mainActivity or
 * the right navigation view. The populateCmd helpers fill a MusicDBCmd for one item, for selected
 * items or for a whole listing. That command is then serialized with Jackson and sent through
 * sendCmd, which routes the reply's "success" flag to a ResultListener. Context popups are shown
 * at a first guessed position and moved once their content has been measured, in a one-shot
 * pre-draw listener.
 */
package com.zalvavio.musicxand.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnPreDrawListener
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.material.navigation.NavigationView
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.MusicXDefs.Companion.getNewJacksonObjectMapper
import com.zalvavio.musicxand.common.MusicXDefs.Companion.loadCoverViewPreference
import com.zalvavio.musicxand.common.MusicXDefs.Companion.loadSortingPreference
import com.zalvavio.musicxand.common.MusicXDefs.Companion.saveCoverViewPreference
import com.zalvavio.musicxand.common.MusicXDefs.Companion.saveListingPreference
import com.zalvavio.musicxand.common.MusicXDefs.Companion.saveSortingPreference
import com.zalvavio.musicxand.common.MusicXDefs.Listing
import com.zalvavio.musicxand.common.MusicXDefs.Sorting
import com.zalvavio.musicxand.common.NavigationViewItemDecoration
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.common.Util.dpToPx
import com.zalvavio.musicxand.common.Util.getDisplayHeight
import com.zalvavio.musicxand.common.Util.getDisplayWidth
import com.zalvavio.musicxand.data.cmd.common.BaseFilter
import com.zalvavio.musicxand.data.cmd.common.CatFilter
import com.zalvavio.musicxand.data.cmd.common.CatOrder
import com.zalvavio.musicxand.data.cmd.common.Category
import com.zalvavio.musicxand.data.cmd.common.FilterUtil.getCatFilters
import com.zalvavio.musicxand.data.cmd.common.FilterUtil.getCurrentAllImportTimeFilters
import com.zalvavio.musicxand.data.cmd.common.TimeFilter
import com.zalvavio.musicxand.data.cmd.musicdb.MusicDBCmd
import com.zalvavio.musicxand.dialog.ProgressDialog
import com.zalvavio.musicxand.dialog.ProgressDialogResultListener
import java.util.Locale
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class BaseFragment : Fragment() {
    /**
     * Assigned once in onActivityCreated from the host activity. Because it is lateinit, any
     * helper here that runs before then throws UninitializedPropertyAccessException.
     */
    lateinit var mainActivity: MainActivity

    /**
     * Taken from the first element of mainActivity.getRightNavigationView(); the divider
     * decoration below comes from the second element of the same call.
     */
    lateinit var topContextNavView : NavigationView
    lateinit var menuRightDividerItemDecoration : NavigationViewItemDecoration

    /**
     * One mapper per fragment instance. sendMusicDBCmd, sendMusicDBCmdWithProgressDialog and
     * requestPlaySongs use it to turn a MusicDBCmd into JSON text.
     */
    protected val jacksonObjectMapper: ObjectMapper = getNewJacksonObjectMapper()

    /**
     * Must be assigned before the first setListing, setCoverView or setSorting call, because all
     * three read it and a lateinit read before assignment throws.
     */
    lateinit var listing: MusicXDefs.Listing

    /**
     * Read from the fragment arguments in onActivityCreated. selectorTarget is assigned only when
     * this flag is true, so reading it in normal mode throws.
     */
    var selectorMode = false
    lateinit var selectorTarget : MusicXDefs.Listing
    protected var selectorTitlePrefix = ""

    /**
     * Overwritten from preferences whenever setListing applies a listing, and advanced by
     * cycleSorting.
     */
    protected var sorting = MusicXDefs.Sorting.Default

    protected var coverView = MusicXDefs.CoverView.List;

    protected var totalItemCount: Int = 0
    protected var lastVisibleItem: Int = 0
    protected var visibleThreshold = 30


    /**
     * onResult receives only replies whose "success" reads as "true". onFail receives the reply
     * itself for a server-side failure, or null when the transport failed.
     */
    interface ResultListener {
        fun onResult(jsonObj: JSONObject)
        fun onFail(jsonObj: JSONObject?)
    }


    /**
     * Does nothing when the listing is unchanged, unless forceApply is set. The choice is
     * persisted only when listingSaveKey is given. Sorting and cover view are then reloaded for
     * the new listing, so each listing keeps its own pair. setTitle runs after that reload, so the
     * subclass sees the new sorting when it builds the title.
     */
    protected open fun setListing(newListing: MusicXDefs.Listing, listingSaveKey: String? = null, forceApply: Boolean = false) {
        if (newListing != this.listing || forceApply) {
            this.listing = newListing
            if (listingSaveKey != null) {
                saveListingPreference(mainActivity.applicationContext, listingSaveKey, listing)
            }

            this.sorting = loadSortingPreference(mainActivity.applicationContext, listing)
            this.coverView = loadCoverViewPreference(mainActivity.applicationContext, listing)
            setTitle()

            recalculateSpanCount()
        }
    }

    /**
     * Maps the listing to its preference key and returns the stored count, or 1000 when nothing is
     * stored. Listings outside the table, such as ImportTime or AlbumCD, return -1. A count saved
     * as zero or negative is also stored as -1, so -1 means both "no key" and "load everything was
     * chosen".
     */
    protected fun getPartialLoadCount(listing: Listing): Int {
        val key = when (listing) {
            Listing.Song -> "loadcount_song"
            Listing.Album -> "loadcount_album"
            Listing.AlbumArtist -> "loadcount_albumartist"
            Listing.Artist -> "loadcount_artist"
            Listing.Genre -> "loadcount_genre"
            Listing.Composer -> "loadcount_composer"
            Listing.Mood -> "loadcount_mood"
            Listing.Folder -> "loadcount_folder"
            Listing.Year -> "loadcount_year"
            else -> null
        }

        return if (key != null) {
            Util.loadSharedPreferencesInt(mainActivity, key, 1000)
        }
        else {
            -1
        }
    }

    /**
     * Must use the same key table as getPartialLoadCount, or saved counts would never be read
     * back. Example: saving 0 for Song stores -1 under "loadcount_song", and a later load returns
     * -1. Listings without a key are silently ignored.
     */
    fun savePartialLoadCount(listing: Listing, loadCount: Int) {
        val key = when (listing) {
            Listing.Song -> "loadcount_song"
            Listing.Album -> "loadcount_album"
            Listing.AlbumArtist -> "loadcount_albumartist"
            Listing.Artist -> "loadcount_artist"
            Listing.Genre -> "loadcount_genre"
            Listing.Composer -> "loadcount_composer"
            Listing.Mood -> "loadcount_mood"
            Listing.Folder -> "loadcount_folder"
            Listing.Year -> "loadcount_year"
            else -> null
        }

        if (key != null) {
            if (loadCount <= 0) {
                Util.saveSharedPreferences_int(mainActivity, key, -1)
            }
            else {
                Util.saveSharedPreferences_int(mainActivity, key, loadCount)
            }
        }
    }

    /**
     * Persists the cover view under the current listing, not globally, and then lets the subclass
     * recompute grid spans for the new layout.
     */
    protected open fun setCoverView(newCoverView: MusicXDefs.CoverView, forceApply: Boolean = false) {
        if (coverView != newCoverView || forceApply) {
            coverView = newCoverView
            saveCoverViewPreference(mainActivity.applicationContext, listing, coverView)

            recalculateSpanCount()
        }
    }

    /**
     * Persists under the current listing and refreshes the title; unlike setCoverView, it does not
     * touch the span count.
     */
    open protected fun setSorting(newSorting: MusicXDefs.Sorting, forceApply: Boolean = false) {
        if (sorting != newSorting || forceApply) {
            sorting = newSorting
            saveSortingPreference(mainActivity.applicationContext, listing, sorting)
            setTitle()
        }
    }

    /**
     * The isInitialized guard keeps the activity and navigation view references from being fetched
     * again when this callback runs again for the same instance. The back arrow, selector
     * arguments and title setup still run on every call.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (!this::mainActivity.isInitialized) {
            mainActivity = activity as MainActivity

            val triple = mainActivity.getRightNavigationView()
            topContextNavView = triple.first
            menuRightDividerItemDecoration = triple.second
        }

        // app bar back click.
        val imageviewBack = requireView().findViewById<View>(R.id.imageview_back)
        // The back arrow is active only when more than one fragment is open; otherwise it is
        // hidden but still takes its layout space.
        if (mainActivity.getFragmentSize() > 1) {
            imageviewBack.setOnClickListener {
                (activity as MainActivity).onBackPressed()
            }
        }
        else {
            imageviewBack.visibility = View.INVISIBLE
        }

        //for selector mode
        val arguments = arguments
        if (arguments != null) {
            selectorMode = arguments.getBoolean("selectorMode", false)
            if (selectorMode) {
                // Throws if "selectorTarget" is missing (because of !!) or is not the exact name
                // of a Listing constant (Listing.valueOf).
                selectorTarget = Listing.valueOf(arguments.getString("selectorTarget")!!)
                selectorTitlePrefix = arguments.getString("selectorTitlePrefix", "")
            }
        }

        //scroll title
        val titleTV = view!!.findViewById<TextView>(R.id.textviewTitle)
        // A TextView must be selected for a marquee ellipsize to scroll; this lets a long title
        // scroll.
        titleTV.isSelected = true
    }

    /**
     * Called by setListing and setSorting after their state has changed, so implementations can
     * read the current listing and sorting.
     */
    abstract fun setTitle()

    //only for top right context menu
    abstract fun loadTopContextMenu()

    //only for top right context menu setting up according to status id
    abstract fun prepareTopContextMenuForShowing()

    //only for top right context menu click handling.
    @Throws(JsonProcessingException::class, JSONException::class)
    abstract fun handleTopContextMenu(menuItem: MenuItem): Boolean

    /**
     * Called after the listing or the cover view changes, so implementations can read both fields.
     */
    abstract fun recalculateSpanCount();

    abstract fun clearCheckedItems();

    abstract fun reload(onComplete: (() -> Unit)? = null);

    /**
     * The top context menu belongs to the activity and is shared, so it is rebuilt each time this
     * fragment becomes active again.
     */
    override fun onResume() {
        super.onResume()
        loadTopContextMenu()
    }

    /**
     * Showing a hidden fragment does not call onResume, so the shared menu is also rebuilt here
     * when the fragment becomes visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            loadTopContextMenu()
        }
    }

    fun isSelectorMode() = selectorMode;

    /**
     * Delegates to the shared divider decoration, which marks the given menu ids on the right
     * navigation view's menu.
     */
    fun setRightMenuAccentAt(anchors: IntArray) {
        val menu = topContextNavView.menu
        menuRightDividerItemDecoration.setAccentAtMenuId(anchors,menu)
    }


    /**
     * Ids that the menu does not contain are skipped instead of failing, so one id list can be
     * used across menus.
     */
    fun setMenuVisible(menus: List<Int>, menu: Menu, visible: Boolean = true) {
        for (tmpVisible in menus) {
            val item = menu.findItem(tmpVisible)
            if (item != null) {
                item.isVisible = visible
            }
        }
    }


    /**
     * Sets visibility for every item in the menu: an item is shown exactly when its id is in the
     * list. The size check guards the do-while against an empty menu.
     */
    fun setMenuVisibleExclusive(menus: ArrayList<Int>, menu: Menu) {
        val size = menu.size()
        if (size > 0) {
            var i = 0
            do {
                val item = menu.getItem(i)
                item.isVisible = menus.contains(item.itemId)
            } while (++i < size)
        }
    }

    /**
     * For the eight listed listings the order cycles Default → AtoZ → ZtoA → Default; any other
     * listing, such as Year, resets to Default. The inner when has no else, so Sorting has exactly
     * these three values. The new value is based on this.sorting and saved through setSorting
     * under this.listing, not under the listing argument.
     */
    fun cycleSorting(listing: Listing): Sorting {
        val newSorting = when (listing) {
            Listing.Song, Listing.Album, Listing.AlbumArtist, Listing.Artist, Listing.Genre, Listing.Composer, Listing.Mood, Listing.Folder -> {
                when (this.sorting) {
                    Sorting.Default -> Sorting.AtoZ
                    Sorting.AtoZ -> Sorting.ZtoA
                    Sorting.ZtoA -> Sorting.Default
                }
            }
            else -> Sorting.Default
        }

        setSorting(newSorting)
        return newSorting
    }

    /**
     * Each JSON object becomes a Dictionary with every value read through getString, so numbers
     * arrive as text. Example: {"ID":5,"Title":"x"} gives ID → "5" and Title → "x". The result has
     * one entry per array element, in the same order.
     */
    fun getArrayDictFromListing(jsonArray: JSONArray): ArrayList<Dictionary> {
        val ret = ArrayList<Dictionary>(jsonArray.length())
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)

            val dic = Dictionary()
            val it = jsonObject.keys()
            while (it.hasNext()) {
                val key = it.next() as String
                val value = jsonObject.getString(key)
                dic.addString(key, value)
            }

            ret.add(dic)
        }

        return ret
    }

    /**
     * The reverse of getArrayDictFromListing: null keys and keys whose value is null are skipped,
     * so such entries never reach the JSON.
     */
    fun getJSONArrayFromDictList(dictList: ArrayList<Dictionary>): JSONArray {
        val jsonArray = JSONArray()
        for (dictionary in dictList) {
            val jsonObject = JSONObject()

            val it = dictionary.keys
            for (key in it) {
                if (key == null) {
                    continue
                }
                val obj = dictionary.getObject(key!!) ?: continue
                jsonObject.put(key, obj)
            }

            jsonArray.put(jsonObject)
        }

        return jsonArray
    }

    /**
     * put overwrites any existing value under key; the ints are stored in array order.
     */
    fun jsonSetIntArrayAsKey(json: JSONObject, arrInt: IntArray, key: String) {
        val jsonArray = JSONArray()
        for (val2 in arrInt) {
            jsonArray.put(val2)
        }
        json.put(key, jsonArray)
    }

    /**
     * Each ID is read through getStringToInt, so the stored text must parse as an int.
     */
    fun jsonSetIDArrayAsKey(json: JSONObject, arrDic: java.util.ArrayList<Dictionary>, key: String) {
        val jsonArray = JSONArray()
        for (item in arrDic) {
            jsonArray.put(item.getStringToInt("ID"))
        }
        json.put(key, jsonArray)
    }

    /**
     * Writes {"Cat":cat,"Order":order} under "CatOrder", replacing any earlier order.
     */
    fun jsonSetCatOrder(json: JSONObject, cat: String, order: Int) {
        val jsonObject = JSONObject()
        jsonObject.put("Cat", cat)
        jsonObject.put("Order", order)
        json.put("CatOrder", jsonObject)
    }

    /**
     * Writes a "Filters" array with one {"Cat","ID"} object per pair, kept in input order.
     */
    fun jsonSetCatFilter(json: JSONObject, filters: Array<Pair<String, Int>>) {
        val jsonArray = JSONArray()
        for (one in filters) {
            val cat = one.first
            val id = one.second
            val jsonObject = JSONObject()
            jsonObject.put("Cat", cat)
            jsonObject.put("ID", id)
            jsonArray.put(jsonObject)
        }
        json.put("Filters", jsonArray)
    }

    /**
     * Reads the value under key ("ID" by default) from each dictionary, in list order. An empty
     * list returns an empty result because the do-while is guarded.
     */
    fun dictGetIntList(arrDic: ArrayList<Dictionary>, key: String = "ID"): ArrayList<Int> {
        val ret = ArrayList<Int>()
        val size = arrDic.size
        if (size > 0) {
            var i = 0
            do {
                ret.add(arrDic[i].getStringToInt(key))
            } while (++i < size)
        }
        return ret
    }

    /**
     * Same traversal as dictGetIntList, but the values are kept as strings.
     */
    fun dictGetStringList(arrDic: ArrayList<Dictionary>, key: String): ArrayList<String> {
        val ret = ArrayList<String>()
        val size = arrDic.size
        if (size > 0) {
            var i = 0
            do {
                ret.add(arrDic[i].getString(key))
            } while (++i < size)
        }
        return ret
    }

    /**
     * The server URL comes from the "url" preference; the !! throws if it was never saved. Success
     * is checked with optString, so a JSON boolean true and the string "true" both count. Any
     * other reply goes to onFail with the reply attached.
     */
    fun sendCmd(cmd: String, listener: ResultListener) {
        val url = Util.loadSharedPreferences(mainActivity.applicationContext, "url")!!
        val listener2 = object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (parsingJsonObj.optString("success") == "true") {
                    listener.onResult(parsingJsonObj)
                    return
                }
                listener.onFail(parsingJsonObj)
            }

            override fun httpRequestError() {
                listener.onFail(null)
            }
        }
        HttpRequestPostJson(
            url, 0, cmd, listener2
        )
    }

    /**
     * The dialog is shown before the request starts. On success the result is only logged, and the
     * dialog is not dismissed here. On failure the dialog is dismissed and a toast is shown. When
     * the server replied, its "msg" value is used, even if empty; the resource string is used only
     * when the transport failed.
     */
    fun sendCmdWithProgressDialog(cmd: String, resultListener: ProgressDialogResultListener?) {
        val progressDialog = ProgressDialog(mainActivity, resultListener)
        progressDialog.show()

        //request start
        sendCmd(cmd,object : ResultListener {
            override fun onResult(jsonObj: JSONObject) {
                WLog.i("musicDB cmd result\n" + jsonObj.toString(2))
            }

            override fun onFail(jsonObj: JSONObject?) {
                progressDialog.dismiss()
                val msg = jsonObj?.optString("msg") ?: mainActivity.getString(R.string.Request_Error_Msg)
                Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
            }

        })
    }

    /**
     * Jackson serialization runs on the calling thread and can throw JsonProcessingException
     * before any request is made.
     */
    fun sendMusicDBCmd(cmd: MusicDBCmd, listener: ResultListener) {
        val jsonString = jacksonObjectMapper.writeValueAsString(cmd)
        sendCmd(jsonString, listener)
    }

    fun sendMusicDBCmdWithProgressDialog(cmd: MusicDBCmd, resultListener: ProgressDialogResultListener?) {
        val jsonString = jacksonObjectMapper.writeValueAsString(cmd)
        sendCmdWithProgressDialog(jsonString, resultListener)
    }

    /**
     * Song IDs come from each dictionary's "ID". The command is serialized with Jackson and parsed
     * back into a JSONObject for the request. On success the subclass clears its checked items;
     * failures only show a toast.
     */
    fun requestPlaySongs(arrDic: java.util.ArrayList<Dictionary>, where: Int) {
        val listIDs = dictGetIntList(arrDic)
        val cmd = MusicDBCmd(
            cmd0 = "MusicDB",
            cmd1 = "Play",
            cmd2 = "Song",
            where = where,
            IDs = listIDs,
            eventID = null, songOrder = null, catOrder = null, etcOrder = null, cat = null, ID = null,
            years = null, cdNumbers = null, filters = null, plsID = null, path = null
        )
        val jsonString = jacksonObjectMapper.writeValueAsString(cmd)
        val jsonParam = JSONObject(jsonString)

        WLog.e("requestPlaySongs jsonParam : $jsonParam")
        val url: String = Util.loadSharedPreferences(mainActivity.applicationContext, "url")!!
        val listener =
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    if (parsingJsonObj.optString("success") == "true") {
                        clearCheckedItems()
                    } else {
                        Util.toast(
                            mainActivity.applicationContext,
                            parsingJsonObj.optString("msg"),
                            Toast.LENGTH_LONG
                        )
                    }
                }

                override fun httpRequestError() {
                    Util.toast(
                        mainActivity.applicationContext,
                        resources.getString(R.string.Request_Error_Msg),
                        Toast.LENGTH_LONG
                    )
                }
            }
        HttpRequestPostJson(url, 0, jsonParam, listener)
    }

    interface QuerySongResultListener {
        fun onResult(listDic: ArrayList<Dictionary>)
        fun onFail(msg: String)
    }

    /**
     * Builds a Query/Song command carrying the raw SQL. A reply without success = true fails with
     * its "msg", or "unknown error" when there is none. A successful reply whose "Result" is not
     * an array counts as an empty result, not a failure. Parse errors in the rows are caught and
     * passed to onFail.
     */
    fun doQuerySongRequest(sql: String, listener: QuerySongResultListener) {
        val jsonRequest = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity.applicationContext, "Query", "Song")
            .apply {
                put("As", true)
                put("Sql", sql)
            }

        WLog.e("doQuerySongRequest : $jsonRequest")
        HttpRequestPostJson.buildDefault(mainActivity.applicationContext, jsonRequest, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (!parsingJsonObj.optBoolean("success")) {
                    val errMsg = parsingJsonObj.optString("msg","unknown error")
                    listener.onFail(errMsg)
                    return
                }
                if (parsingJsonObj.opt("Result") is JSONArray) {
                    try {
                        val listDic = ArrayList<Dictionary>(parsingJsonObj.getJSONArray("Result").length())
                        listDic.addAll(getArrayDictFromListing(parsingJsonObj.getJSONArray("Result")))
                        listener.onResult(listDic)
                    } catch (e: Exception) {
                        WLog.a(e, "error: ..")
                        listener.onFail("error: ${e.message}")
                    }
                }
                else {
                    listener.onResult(ArrayList<Dictionary>(0))
                    return
                }
            }
            override fun httpRequestError() {
                listener.onFail("communication error.")
            }
        })
    }

    /**
     * Start and end are parsed with toLongOrNull, so an empty or non-numeric bound becomes null
     * and the filter is open on that side. Example: start "100", end "" gives TimeFilter(100,
     * null). An entry with neither bound parseable is skipped.
     */
    fun getImportTimeFilterFromList(arrDic: java.util.ArrayList<Dictionary>): ArrayList<BaseFilter> {
        val ret = ArrayList<BaseFilter>(arrDic.size)
        for (dic in arrDic) {
            val startTime = dic.getString("start").toLongOrNull()
            val endTime = dic.getString("end").toLongOrNull()

            // TODO: maybe IllegalStateException is better.
            if (startTime == null && endTime == null) {
                continue
            }

            ret.add(TimeFilter(startTime, endTime))
        }

        return ret
    }

    /**
     * dic is key.
     */
    fun populateCmdForSingleItem(dic: Dictionary, cmd: MusicDBCmd, listing: Listing, filters: java.util.ArrayList<out BaseFilter>?, enableOrder: Boolean) {
        // Fills cmd so it targets the songs of one item from the given listing. When enableOrder
        // is set, the song order always comes from the Song listing's saved sorting. "ID" is
        // parsed up front even for Year and ImportTime, so the dictionary must hold a numeric "ID"
        // in every case.
        if (enableOrder) {
            cmd.songOrder = loadSortingPreference(mainActivity.applicationContext, Listing.Song).value
        }

        val id = dic.getStringToInt("ID")
        when (listing) {
            Listing.Song -> {
                cmd.ID = id
                cmd.cmd2 = "Song"
            }

            Listing.Album -> {
                if (enableOrder) {
                    cmd.catOrder = CatOrder(Category.Album.value, loadSortingPreference(mainActivity.applicationContext, Listing.Album).value)
                }
                // For an album, the inherited category filters are kept and the album itself is
                // added as one more filter, so cmd2 "All" returns only that album's songs within
                // the inherited scope. getCatFilters must therefore return a mutable list.
                cmd.filters = getCatFilters(filters).apply {
                    add(CatFilter(Category.Album, id))
                }
                cmd.cmd2 = "All"
            }

            Listing.Artist,
            Listing.AlbumArtist,
            Listing.Genre,
            Listing.Composer,
            Listing.Mood,
            Listing.Folder,
            -> {
                // The category is sent as the enum constant's name, e.g. "Genre", with a
                // single-element ID list.
                cmd.cat = listing.name
                cmd.IDs = ArrayList<Int>(1).apply {
                    add(id)
                }
                cmd.filters = getCatFilters(filters)
                cmd.cmd2 = "Cat"
            }

            Listing.Year -> {
                // A year row carries its year under "Top", not "ID", so that value becomes the
                // only entry in years.
                cmd.years = ArrayList<Int>(1).apply {
                    add(dic.getStringToInt("Top"))
                }
                cmd.cmd2 = "Year"
            }

            Listing.ImportTime -> {
                //warn: this filters includes current last item condition.
                val tmpArr = ArrayList<Dictionary>(1).also {
                    it.add(dic)
                }
                // If the dictionary's start and end are both unparseable, this leaves an empty
                // filter list instead of failing.
                cmd.filters = getImportTimeFilterFromList(tmpArr)
                cmd.cmd2 = "Import"
            }

            Listing.AlbumCD -> {
                if (enableOrder) {
                    cmd.catOrder = CatOrder(Category.Album.value, loadSortingPreference(mainActivity.applicationContext, Listing.Album).value)

                }
                // The CD number is read from "CdNumber"; the album id still comes from "ID".
                cmd.cdNumbers = ArrayList<Int>(1).apply {
                    add(dic.getStringToInt("CdNumber"))
                }
                // the CD's album: the filter the caller dropped, appended after the inherited ones
                cmd.filters = getCatFilters(filters).apply { add(CatFilter(Category.Album, id)) }
                cmd.cmd2 = "All"
            }

            else -> { TODO("unknown listing $listing !!") }
        }
    }

    /**
     * Returns false without sending anything when no items are given. For ImportTime it also
     * returns false when no row yields a usable time range; by then songOrder may already be set
     * on cmd. The value list is read per listing: Year uses "Top", AlbumCD uses "CdNumber", and
     * all others use "ID".
     */
    fun populateCmdForSelectedItems(arrDic: java.util.ArrayList<Dictionary>, cmd: MusicDBCmd, listing: Listing, filters: java.util.ArrayList<out BaseFilter>?, enableOrder: Boolean): Boolean {
        val arrIntID = when(listing) {
            Listing.Year -> dictGetIntList(arrDic, "Top")
            Listing.AlbumCD -> dictGetIntList(arrDic, "CdNumber")
            else -> dictGetIntList(arrDic)
        }

        if (arrDic.size == 0) {
            return false
        }

        if (enableOrder) {
            cmd.songOrder = loadSortingPreference(mainActivity.applicationContext, Listing.Song).value
        }

        when (listing) {
            Listing.Song -> {
                cmd.IDs = arrIntID
                cmd.cmd2 = "Song"
            }

            // Unlike the single-item path, Album here goes through the "Cat" command with every
            // selected ID, not through an album filter.
            Listing.Album,
            Listing.AlbumArtist,
            Listing.Artist,
            Listing.Genre,
            Listing.Composer,
            Listing.Mood,
            Listing.Folder
                -> {
                cmd.cat = listing.name
                cmd.IDs = arrIntID
                cmd.filters = getCatFilters(filters)
                cmd.cmd2 = "Cat"
            }

            Listing.Year -> {
                cmd.years = arrIntID
                cmd.cmd2 = "Year"
            }

            Listing.ImportTime -> {
                cmd.filters = getImportTimeFilterFromList(arrDic)
                if (cmd.filters!!.size == 0) {
                    return false
                }
                cmd.cmd2 = "Import"
            }

            // Only the inherited category filters narrow the CD numbers here; no album filter is
            // added, unlike the single-item AlbumCD case.
            Listing.AlbumCD -> {
                val albumSorting = loadSortingPreference(mainActivity.applicationContext, Listing.Album).value
                cmd.filters = getCatFilters(filters)
                if (enableOrder) {
                    cmd.catOrder = CatOrder(Category.Album.value, albumSorting)
                }
                cmd.cdNumbers = arrIntID
                cmd.cmd2 = "All"
            }

            else -> {
                TODO("Unknown listing $listing !!")
            }
        }
        return true
    }

    /**
     * With no previousListing, the whole listing is requested. Otherwise the request targets the
     * previous item, and the last filter is removed before delegating to populateCmdForSingleItem.
     * Example: filters [Genre 3, Album 7], previousListing Album and an item with ID 7 give
     * newFilters [Genre 3]. The Album branch then adds Album 7 back.
     */
    fun populateCmdForAll(cmd: MusicDBCmd, listing: Listing, previousListing: Listing?, previousItemDictionary: Dictionary?, filters: java.util.ArrayList<out BaseFilter>?, enableOrder: Boolean) {
        if (previousListing == null) {
            if (enableOrder) {
                cmd.songOrder = loadSortingPreference(mainActivity.applicationContext, Listing.Song).value
            }

            when (listing) {
                Listing.Song -> {
                    cmd.cmd2 = "All"
                }

                Listing.Album,
                Listing.AlbumArtist,
                Listing.Artist,
                Listing.Genre,
                Listing.Composer,
                Listing.Mood,
                Listing.Folder
                -> {
                    cmd.filters = getCatFilters(filters)
                    // Here the category order is keyed by listing.name, while the single-item
                    // paths use Category.Album.value.
                    val sort = loadSortingPreference(mainActivity.applicationContext, listing).value
                    if (enableOrder) {
                        cmd.catOrder = CatOrder(listing.name, sort)
                    }
                    cmd.cmd2 = "All"
                }

                Listing.Year -> {
                    cmd.filters = getCatFilters(filters)
                    // Years are ordered through etcOrder "Song.Year" rather than a category order,
                    // and enableOrder does not affect this.
                    cmd.etcOrder = "Song.Year"
                    cmd.cmd2 = "All"
                }

                Listing.ImportTime -> {
                    // The passed filters are ignored here; the import-time ranges come only from
                    // getCurrentAllImportTimeFilters.
                    cmd.filters = getCurrentAllImportTimeFilters()
                    cmd.cmd2 = "Import"
                }

                else -> {
                    TODO("unknown listing $listing !!")
                }
            }
        }
        else {
            // drop the last filter, which belongs to the current listing
            val newFilters = filters?.let {
                ArrayList<BaseFilter>(it.size).apply {
                    addAll(it)
                    removeAt(it.size - 1)
                }
            }
            populateCmdForSingleItem(previousItemDictionary!!, cmd, previousListing, newFilters, enableOrder)
        }
    }

    /**
     * Counts only the top-level items whose isVisible is true; items inside submenus are not
     * visited.
     */
    protected fun countVisibleMenuItem(menu: Menu): Int {
        var count = 0
        run {
            var i = 0
            val size = menu.size()
            while (i < size) {
                val menuItem = menu.getItem(i)
                if (menuItem.isVisible) {
                    count++
                }
                i++
            }
        }
        return count
    }

    /**
     * item context menu
     */
    fun buildItemContextPopupNavView(menuResourceId: Int, menuSetup: (menu: Menu, dividerItemDeco: NavigationViewItemDecoration) -> Unit, itemSelectedListener: (menuItem: MenuItem) -> Boolean): PopupWindow? {
        // Returns null when menuSetup leaves no visible item, so callers must check before
        // showing. The popup is focusable and outside-touchable, so a tap outside closes it. The
        // item listener dismisses the popup only when the callback returns true. It always reports
        // the selection as handled to the NavigationView.
        val popupNavView = LayoutInflater.from(requireContext()).inflate(R.layout.popup_navigation, null)
        val popup = PopupWindow(popupNavView)
        popup.setBackgroundDrawable(null)
        popup.isOutsideTouchable = true
        popup.isFocusable = true
        val navView = popupNavView.findViewById<NavigationView>(R.id.popupNavigationView)
        val dividerItemDeco = NavigationViewItemDecoration(
            requireContext(), LinearLayoutManager(requireContext()).orientation
            , resources.getColor(R.color.bgcolor_gray, null)
            , false
            , resources.getColor(R.color.more_red, null)
        )

        navView.menu.clear()
        navView.itemTextColor = requireContext().getColorStateList(R.color.nav_view_item_textcolor)
        navView.itemIconTintList = null
        (navView.getChildAt(0) as RecyclerView).addItemDecoration(dividerItemDeco)
        navView.inflateMenu(menuResourceId)
        menuSetup.invoke(navView.menu, dividerItemDeco)

        // set item listener
        navView.setNavigationItemSelectedListener { menuItem ->
            if (itemSelectedListener.invoke(menuItem)) {
                popup.dismiss()
            }
            true
        }

        // Both sizes are set to WRAP_CONTENT so that the content measures itself; the show methods
        // then read the measured height and resize the popup.
        popup.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // check all hidden
        val menu = navView.menu
        if (countVisibleMenuItem(menu) == 0) {
            return null
        }

        return popup
    }

    /**
     * Does nothing when the row at pos has no view holder, for example when it is scrolled out of
     * view. The popup is first shown at a guessed spot beside the item. It is then moved and
     * resized on its first pre-draw.
     */
    fun showItemContextPopupWindow(listView: RecyclerView, pos: Int, popup: PopupWindow) {
        val holder = listView.findViewHolderForAdapterPosition(pos)
        if (holder == null) {
            return
        }

        val itemView = holder.itemView
        val xy = IntArray(2)
        itemView.getLocationOnScreen(xy)

        val yItem = xy[1]

        val displayWidth = getDisplayWidth(mainActivity)
        val displayHeight = getDisplayHeight(mainActivity)

        val marginVert = dpToPx(mainActivity, 20f)
        val marginWithNaviBar = dpToPx(mainActivity, 80f)
        val marginNavi = dpToPx(mainActivity, 40f)
        val popupWidth = dpToPx(mainActivity, 240f)
        // The height is capped at the display height minus 80dp, and maxBot keeps the popup's
        // bottom 40dp above the screen bottom.
        val popupHeight = displayHeight - marginWithNaviBar
        val maxBot = displayHeight - marginNavi


        val popupContentView = popup.contentView
        popupContentView.viewTreeObserver.addOnPreDrawListener(object : OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself so the adjustment runs once. Returning false cancels
                // this frame's draw, so the popup is never drawn at the guessed position.
                popupContentView.viewTreeObserver.removeOnPreDrawListener(this)
                val realPopupHeight = min(popupHeight, popup.contentView.height)

                // keep the popup bottom above maxBot
                val yTop = yItem - marginVert
                // Example with 1dp = 2.5px, display 1080×2000, a 600px popup and the item at y
                // 1500. maxBot is 1900, yTop is 1450 and maxTop is 1300, so the popup moves up to
                // 1300. x is 1080 − 120 − 600 = 360.
                val maxTop = maxBot - realPopupHeight
                val yRealPopupPos = if (maxTop < yTop) maxTop else yTop

                val xRealPopupPos = displayWidth - dpToPx(mainActivity, 48f)
                popup.update(xRealPopupPos - popupWidth , yRealPopupPos, popupWidth, realPopupHeight, true)
                return false
            }
        })

        popup.showAtLocation(itemView,Gravity.NO_GRAVITY,displayWidth - popupWidth - dpToPx(mainActivity, 64f),yItem - marginVert)
    }

    /**
     * top listing menu
     */
    protected fun showTopListingPopupWindow(anchor: View, popup: PopupWindow) {
        // The popup is centered horizontally and placed 10dp into the anchor's bottom edge. The
        // initial position (0, 50dp) is used only until the first pre-draw measures the content.
        // Example: display width 1080 with 1dp = 2px gives a width of 360 and x = 360.
        val xy = IntArray(2)
        anchor.getLocationOnScreen(xy)

        val displayWidth = getDisplayWidth(mainActivity)
        val popupWidth = dpToPx(mainActivity, 180f)

        val popupContentView = popup.contentView
        popupContentView.viewTreeObserver.addOnPreDrawListener(object : OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                popupContentView.viewTreeObserver.removeOnPreDrawListener(this)
                val realPopupHeight = popup.contentView.height
                val xRealPopupPos = (displayWidth - popupWidth) / 2
                val yRealPopupPos = xy[1] + anchor.height - dpToPx(mainActivity, 10f)
                popup.update(xRealPopupPos , yRealPopupPos, popupWidth, realPopupHeight, true)
                return false
            }
        })

        val xPopupPos = 0
        val yPopupPos = dpToPx(mainActivity, 50f)
        popup.showAtLocation(anchor,Gravity.NO_GRAVITY,xPopupPos, yPopupPos)
    }

    /**
     * "Desc" takes precedence over "msg". A msg equal to "OK", in any letter case, is suppressed.
     * Missing keys read as empty and show nothing.
     */
    fun toastMsgDesc(parsingJsonObj: JSONObject) {
        val desc = parsingJsonObj.optString("Desc")
        val msg = parsingJsonObj.optString("msg")
        if (!desc.isNullOrBlank()) {
            Util.toast(mainActivity, desc, Toast.LENGTH_LONG)
        }
        else if (!msg.isNullOrBlank()) {
            if (msg.uppercase(Locale.ROOT) != "OK") {
                Util.toast(mainActivity, msg, Toast.LENGTH_LONG)
            }
        }
    }


    /**
     * Any reply first goes through toastMsgDesc, so server messages appear on success too.
     * onSuccess runs only when optBoolean("success") is true. A transport error shows the generic
     * request error.
     */
    fun newHttpResultHandler(onSuccess: ((parsingJsonObj: JSONObject) -> Unit)? = null): HttpRequestPostJson.HHttpRequestPostJsonListener {
        return object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                toastMsgDesc(parsingJsonObj)
                if (parsingJsonObj.optBoolean("success")) {
                    onSuccess?.invoke(parsingJsonObj)
                }
            }

            override fun httpRequestError() {
                Util.toast(mainActivity,mainActivity.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        }
    }
}
