/*
 * Lists the songs of one playlist, chosen by the dictionary given to newInstance, and lets the
 * user play, select, delete, reorder and export them. reload clears local state and calls
 * requestListing, which runs a SQL query built from the playlist ID and refills arrayList, the
 * same list object the adapter renders. Taps, long presses and drags come back from the adapter
 * through a ListingAdapterInterface; a drag becomes a server-side swap of Seq values followed by a
 * fresh listing. Top-menu actions work on the checked rows when any exist, and otherwise on the
 * whole playlist. newInstance sets mainActivity, previousItemDictionary and the right navigation
 * view, which the methods below read without checks, so the fragment must be built through it.
 */
package com.zalvavio.musicxand.fragment

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.adapter.ListingAdapter
import com.zalvavio.musicxand.adapter.ListingAdapterInterface
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.data.cmd.musicdb.MusicDBCmd
import com.zalvavio.musicxand.data.cmd.play.PlaylistCmd
import com.zalvavio.musicxand.dialog.DeleteDialog
import com.zalvavio.musicxand.fragment.sql.SqlQueryBuilder
import com.zalvavio.musicxand.helper.OnStartDragListener
import com.zalvavio.musicxand.helper.SimpleItemTouchHelperCallback
import org.json.JSONObject

class PlaylistSubFragment : SubFragment() {
    /**
     * Assigned in installAdapterToRecyclerView; onStartDrag reads it, so a drag before the adapter
     * is installed would throw UninitializedPropertyAccessException.
     */
    private lateinit var mItemTouchHelper: ItemTouchHelper

    override fun setupOnClickListener() {
        super.setupOnClickListener()
        // Runs after super so that whatever click handling the base class sets on the title is
        // removed again; the title stays inert here.
        requireView().findViewById<TextView>(R.id.textviewTitle).setOnClickListener(null)
        requireView().findViewById<TextView>(R.id.textviewTitle).isClickable = false
    }

    override fun setTitle() {
        requireView().findViewById<TextView>(R.id.textviewTitle).text = Top
    }

    override fun reload(onComplete: (() -> Unit)?) {

        // When the stored "url" preference is missing or blank, nothing is cleared or requested
        // and the current list stays on screen.
        Util.loadSharedPreferences(requireContext(), "url")
            ?.let {
                if (it.isNotBlank()) {
                    // Reset before the request; both the success and failure callbacks of the song
                    // query set it back to true.
                    endOfListing = false
                    arrayList.clear()
                    // The selection is cleared together with the rows, so no checked position can
                    // point at a row that no longer exists.
                    mAdapter.clearCheckedItems(false)
                    requireView().findViewById<RecyclerView>(R.id.mRecyclerView).scrollToPosition(0)
                    requestListing()
                }
            }
    }

    override fun getNewAdapter(): ListingAdapter {
        val listingAdapterInterface = object : ListingAdapterInterface {
            override fun onClick(pos: Int, it: View) {

                // While any row is checked, a tap only toggles that row's selection instead of
                // playing it.
                if (mAdapter.hasCheckedItems()) {
                    mAdapter.toggleChecked(pos)
                } else {
                    onItemClick(pos, it)
                }

            }

            override fun onClickMore(pos: Int, it: View) {
                onItemContextMenuClick(pos, it)
            }

            // A long press clears an existing selection, or, with none, starts one at this row.
            override fun onLongClick(pos:	Int) {
                if (mAdapter.hasCheckedItems()) {
                    clearCheckedItems()
                } else {
                    mAdapter.setChecked(pos)
                }
            }

            override fun onItemMoved(fromPosition: Int, toPosition: Int) {

                // The new order is stored by the server; on success the listing is fetched again,
                // so the server's order replaces the local one.
                setHttpRequestPlaylistSwap(fromPosition, toPosition)
            }
        }

        val onStartDragListener = object : OnStartDragListener {
            override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
                // The helper is the one created in installAdapterToRecyclerView, whose callback
                // wraps this same adapter.
                mItemTouchHelper.startDrag(viewHolder)
            }
        }

        // arrayList is passed by reference, so the query callback's clear and addAll change what
        // this adapter shows once notifyDataSetChanged runs.
        return ListingAdapter(
            mainActivity.applicationContext,
            R.layout.row_layout,
            arrayList,
            listingAdapterInterface,
            onStartDragListener
        )
    }
    override fun installAdapterToRecyclerView() {

        // The adapter is created and attached first because the touch-helper callback below wraps
        // it and onStartDrag needs mItemTouchHelper set.
        mAdapter = getNewAdapter()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        mAdapter.setImageTag(MusicXDefs.Listing.Song)
        mAdapter.setRecyclerView(requireView().findViewById(R.id.mRecyclerView))

        val callback: ItemTouchHelper.Callback = SimpleItemTouchHelperCallback(mAdapter)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper.attachToRecyclerView(requireView().findViewById(R.id.mRecyclerView))

    }

    override fun requestListing() {

        setHttpRequestPlayListSong()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            reload()
        }
    }

    private fun setHttpRequestPlayListSong() {
        // The playlist's own ID comes from the row that was opened to reach this screen.
        val id = previousItemDictionary.getStringToInt("ID")
        val sql = SqlQueryBuilder.buildPlsSongListQuery(id)
        doQuerySongRequest(sql, object : BaseFragment.QuerySongResultListener {
            override fun onResult(listDic: ArrayList<Dictionary>) {
                // The contents are replaced in place rather than swapping the list, since the
                // adapter holds this list object.
                arrayList.clear()
                arrayList.addAll(listDic)
                // The whole playlist arrives in one response, so listing is marked finished
                // straight away and nothing is paged.
                endOfListing = true
                mAdapter.notifyDataSetChanged()
            }

            override fun onFail(msg: String) {
                endOfListing = true
                Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
            }
        })

    }

    private fun setupItemContextMenu(menu: Menu) {

        // Only these five entries are made visible here; other entries keep the visibility they
        // were inflated with.
        val ids = ArrayList<Int>().apply {
            addAll(listOf(
                R.id.menu_itemctx_play_clear, R.id.menu_itemctx_play_now,
                R.id.menu_itemctx_play_next, R.id.menu_itemctx_play_last,
                R.id.menu_itemctx_delete_song
            ))
        }
        setMenuVisible(ids, menu, true)
    }

    override fun onItemClick(pos: Int, it: View) {
        WLog.e("getNewAdapter onClick : $pos")
        // Outside selector mode and with nothing checked, a tap plays the song; otherwise it
        // toggles selection.
        if (!selectorMode && !mAdapter.hasCheckedItems()) {
            // Mode 0 is the same value the context menu uses for "play now".
            arrayListOf(arrayList[pos]).also {
                requestPlaySongs(it, 0)
            }
        }
        else {
            mAdapter.toggleChecked(pos)
        }
    }

    override fun onItemContextMenuClick(pos: Int, it: View) {

        // The first lambda prepares the menu before showing, the second handles clicks; the
        // builder's result is nullable, and nothing is shown when it is null.
        buildItemContextPopupNavView(R.menu.playlist_itemctx, { menu, menuItemDivDeco ->
            setupItemContextMenu(menu)
            menuItemDivDeco.setAccentAtMenuId(intArrayOf(R.id.menu_itemctx_export), menu)
        }) { item ->
            WLog.e("setOnMenuItemClickListener")
            when (item.itemId) {
                R.id.menu_itemctx_select -> {
                    mAdapter.toggleChecked(pos)
                }
                R.id.menu_itemctx_delete_song -> {
                    arrayListOf(arrayList[pos]).also {
                        showDeleteDialog(it)
                    }
                }
                R.id.menu_itemctx_play_clear, R.id.menu_itemctx_play_last, R.id.menu_itemctx_play_next, R.id.menu_itemctx_play_now -> {

                    // Mapping of menu items to play modes: now 0, last 1, next 2, clear 3;
                    // handleTopContextMenu uses the same numbers, so both must change together.
                    // For example, "play next" sends mode 2.
                    val mode = when(item.itemId) {
                        R.id.menu_itemctx_play_now -> {
                            0
                        }
                        R.id.menu_itemctx_play_last -> {
                            1
                        }
                        R.id.menu_itemctx_play_next -> {
                            2
                        }
                        else -> {//R.id.menu_itemctx_play_clear
                            3
                        }
                    }
                    arrayListOf(arrayList[pos]).also {
                        requestPlaySongs(it, mode)
                    }
                }
                R.id.menu_itemctx_export -> {
                    doPlsExport(arrayListOf(arrayList[pos]))
                }
                else -> {

                    // Any other entry of the inflated menu only shows a notice.
                    Util.toast(mainActivity.applicationContext, "Coming soon...", Toast.LENGTH_LONG)
                }
            }

            // Returning true marks the menu click as consumed.
            true
        }?.also { popupWindow ->
            popupWindow.setOnDismissListener { mAdapter.setItemCtxMenuAnchorVisible(pos, false) }
            // The row's menu anchor is shown while the popup is open; the dismiss listener above
            // hides it again.
            showItemContextPopupWindow(
                requireView().findViewById(R.id.mRecyclerView),
                pos,
                popupWindow
            )
            mAdapter.setItemCtxMenuAnchorVisible(pos, true)
        }
    }
    override fun loadTopContextMenu() {

        // The menu is cleared first so repeated calls don't stack a second copy of each group.
        topContextNavView.menu.clear()
        topContextNavView.inflateMenu(R.menu.grp_coverview)
        topContextNavView.inflateMenu(R.menu.grp_playback)
        topContextNavView.inflateMenu(R.menu.grp_playlistadd)
    }

    override fun prepareTopContextMenuForShowing() {

        val vis = ArrayList<Int>()
        val invis = ArrayList<Int>()

        // The cover-view entries are updated to reflect the current coverView.
        setCoverViewMenu(coverView)

        (if (mAdapter.hasCheckedItems()) vis else invis).addAll(listOf(
            R.id.clearAll, R.id.menu_itemctx_delete_song
        ))

        // Export is hidden whenever devScanDB is true; otherwise it follows the selection like
        // delete does.
        if (Global.devScanDB == true) {
            invis.addAll(listOf(R.id.menu_itemctx_export))
        }
        else{

            (if (mAdapter.hasCheckedItems()) vis else invis).addAll(listOf(
                R.id.menu_itemctx_export
            ))
        }

        (if (mAdapter.hasCheckedItems()) invis else vis).addAll(listOf(
            R.id.selectAll
        ))
        // Closing the playlist is never offered from this screen's menu.
        invis.add(R.id.playListClose)

        // Example: with two rows checked and devScanDB not true, clearAll, delete and export
        // become visible while selectAll and playListClose are hidden; with none checked, only
        // selectAll is shown of these.
        setMenuVisible(vis, topContextNavView.menu, true)
        setMenuVisible(invis, topContextNavView.menu, false)
        setRightMenuAccentAt(intArrayOf(R.id.clearPlay, R.id.selectAll))
    }


    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        // Unlisted ids yield false so the caller can handle them elsewhere.
        val handled =
            when (menuItem.itemId) {
                R.id.coverLarge, R.id.coverList, R.id.coverSmall -> {
                    val cover = when (menuItem.itemId) {
                        R.id.coverLarge -> MusicXDefs.CoverView.Large
                        R.id.coverSmall -> MusicXDefs.CoverView.Small
                        else -> MusicXDefs.CoverView.List
                    }
                    setCoverView(cover)
                    true
                }

                R.id.clearPlay, R.id.playNow, R.id.playLast, R.id.playNext -> {

                    // Same mode numbers as the row context menu: now 0, last 1, next 2, clear 3.
                    val playOption = when (menuItem.itemId) {
                        R.id.playNow -> 0
                        R.id.playLast -> 1
                        R.id.playNext -> 2
                        else -> 3//R.id.clearPlay
                    }

                    // With a selection only the checked songs are played; without one the whole
                    // playlist is played by its ID.
                    if (mAdapter.hasCheckedItems()) {
                        playFromTopContextMenuWithCheckedItems(playOption)
                    } else {
                        playFromTopContextMenuWithNoCheckedItems(playOption)
                    }
                    true
                }
                R.id.selectAll -> {
                    mAdapter.setAllChecked()
                    true
                }

                R.id.clearAll -> {
                    mAdapter.clearCheckedItems()
                    true
                }
                R.id.playListAddSong -> {

                    // Opens the music database browser in add-song mode, carrying this playlist's
                    // ID so chosen songs can be added to it.
                    val id = previousItemDictionary.getStringToInt("ID")
                    val bundle = Bundle().apply {
                        putInt("PlsID", id)
                        putBoolean("playlistAddSongMode", true)
                    }
                    MusicDBFragment.newInstance(mainActivity, bundle).also {

                        mainActivity.addAndShowFragment(it)
                    }

                    true
                }
                R.id.menu_itemctx_delete_song -> {
                    val arrDic = getCheckedArray()
                    showDeleteDialog(arrDic)
                    true
                }
                R.id.menu_itemctx_export -> {
                    val arrDic = getCheckedArray()
                    // Export starts only when at least one row is checked.
                    if (arrDic.size > 0) {
                        doPlsExport(arrDic)
                    }
                    true
                }
                else -> {
                    false
                }
            }

        return handled
    }

    private fun showDeleteDialog(arrDic: ArrayList<Dictionary>) {
        // Nothing is deleted until the dialog's apply button is pressed.
        DeleteDialog(mainActivity, listing, arrDic, Dictionary(), null, null).apply {
            setApplyBtnClickListener {
                setHttpRequestDelSongsFromPls(arrDic)
            }
        }.show()
    }

    private fun setHttpRequestDelSongsFromPls(arrDic: ArrayList<Dictionary>) {
        // Song IDs are taken from each row's "ID" field.
        val ids = dictGetIntList(arrDic, "ID")

        PlaylistCmd(
            "Playlist",
            "Del",
            "Song",
            ids,
            null
        ).apply {
            // PlsID is set after construction, because the constructor call above doesn't take it.
            PlsID = previousItemDictionary.getStringToInt("ID")
        }.let {
            // The command object is serialized to JSON with Jackson before posting.
            jacksonObjectMapper.writeValueAsString(it)
        }.run {

            HttpRequestPostJson.buildDefault(
                mainActivity.applicationContext, this,
                object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                    override fun httpRequestComplete(parsingJsonObj: JSONObject) {

                        // On success the list is reloaded from the server, which also clears the
                        // selection and scrolls back to the top; on failure the server's "msg" is
                        // shown.
                        if (parsingJsonObj.optBoolean( "success")) {
                            reload()
                        } else {
                            Util.toast(
                                mainActivity.applicationContext, parsingJsonObj.optString("msg"),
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
                })
        }

    }

    private fun setHttpRequestPlaylistSwap(fromPosition: Int, toPosition: Int) {
        val id = previousItemDictionary.getStringToInt("ID")

        // the moved item is swapped with its new neighbour on the side it came from
        val jObj = JSONObject().apply {
            put("Cmd0", "Playlist")
            put("Cmd1", "Swap")
            put("PlsID", id)
            // Example: moving from 2 to 5 sends Src as the Seq at 5 and Dst as the Seq at 4;
            // moving from 5 to 2 sends Src as the Seq at 2 and Dst as the Seq at 3.
            if(fromPosition < toPosition) {
                put("Src", arrayList[toPosition].getStringToInt("Seq"))
                put("Dst", arrayList[toPosition -1].getStringToInt("Seq"))
            }
            else{
                put("Src", arrayList[toPosition].getStringToInt("Seq"))
                put("Dst", arrayList[toPosition +1].getStringToInt("Seq"))
            }
        }
        WLog.e("setHttpRequestPlaylistSwap : $jObj")
        HttpRequestPostJson.buildDefault(
            mainActivity.applicationContext, jObj,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {

                    // optString turns a JSON boolean true into "true", so both a boolean and a
                    // string "true" count as success.
                    if (parsingJsonObj.optString( "success") == "true") {
                        // requestListing rather than reload, so the selection and scroll position
                        // are kept after a reorder.
                        requestListing()
                    } else {
                        Util.toast(mainActivity.applicationContext,
                            parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
                    }
                }

                override fun httpRequestError() {
                    Util.toast(mainActivity.applicationContext, resources.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
                }
            })
    }

    private fun playFromTopContextMenuWithNoCheckedItems(where: Int) {

        // The whole playlist is played by sending its own ID as the only element of the list, with
        // where as the play mode.
        val id = previousItemDictionary.getStringToInt("ID")

        PlaylistCmd(
            "Playlist",
            "Play",
            where,
            ArrayList<Int>(1).apply { add(id) },
            null
        ).let {
            jacksonObjectMapper.writeValueAsString(it)
        }.run {

            WLog.e("setHttpRequestPlayListTopAll jsonParam : $this")

            HttpRequestPostJson.buildDefault(
                mainActivity.applicationContext, this,
                object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                    override fun httpRequestComplete(jObj: JSONObject) {

                        // Success is silent; only a failure message is shown.
                        if(!jObj.optBoolean("success")) {

                            Util.toast(
                                mainActivity.applicationContext, jObj.optString("msg"),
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

            )

        }
    }
    private fun playFromTopContextMenuWithCheckedItems(where: Int) {

        // The checked rows are collected and sent with the chosen play mode.
        val arrDic = getCheckedPlayArray()
        requestPlaySongs(arrDic, where)
    }

    companion object {

        /**
         * The bundle becomes the fragment arguments; the song listing is shown below the playlist
         * level, and previousItemDictionary must hold the playlist's "ID".
         */
        fun newInstance(mainActivity: MainActivity, bundle: Bundle, previousItemDictionary: Dictionary): PlaylistSubFragment {

            val fragment = PlaylistSubFragment()
            fragment.arguments = bundle
            fragment.mainActivity = mainActivity
            fragment.listing = MusicXDefs.Listing.Song
            fragment.previousListing = MusicXDefs.Listing.Playlist
            fragment.topLevelListing = MusicXDefs.Listing.Playlist
            fragment.previousItemDictionary = previousItemDictionary
            // The pair supplies the right-side navigation view as first and its divider decoration
            // as second.
            mainActivity.getRightNavigationView().also {
                fragment.topContextNavView = it.first
                fragment.menuRightDividerItemDecoration = it.second
            }
            return fragment
        }

    }

    private fun doPlsExport(arrDic: ArrayList<Dictionary>) {

        // Opens a directory selector; its callback first removes the selector, then exports to the
        // chosen location.
        BrowserFragment.newDirSelector(mainActivity, BrowserFragment.SelectorAction.ExportInto) { path, itemDic ->
            mainActivity.removeSelector()
            // With no item picked the chosen directory itself is used; otherwise the item's "Path"
            // is appended, so "/music" plus "party" gives "/music/party".
            if(itemDic == null) {
                requestPlsExport(arrDic, path)
            }
            else {
                val toPath = path +"/"+ itemDic.getString("Path")
                requestPlsExport(arrDic, toPath)
            }
        }.also {
            mainActivity.addAndShowFragment(it)
        }
    }

    private fun requestPlsExport(arrDic: ArrayList<Dictionary>, path: String) {

        val iDs = dictGetIntList(arrDic,"ID" )
        // The export runs as a music database command tagged with an event ID and is sent with a
        // progress dialog.
        MusicDBCmd(
            "MusicDB",
            "Export",
            "Song",
            Global.getEventId(mainActivity)).also {
            it.IDs = iDs
            it.path = path
            sendMusicDBCmdWithProgressDialog(it, null)
        }
    }

}
