/*
 * Shows the remote server's playlists in a list and sends playlist commands to that server: play,
 * create, rename, delete and export. The SQL query in requestPlsList fills arrayList.
 * ListingAdapter shares that same list, and the adapter's checked positions index into it, so the
 * list is always cleared and refilled in place rather than replaced. Menu and row callbacks turn
 * the checked rows, or a single row, into the JSON requests built further down; successful create,
 * rename and delete requests trigger reload. Selector mode comes from the factory
 * newSelectorInstance, which sets the selectorMode flag in the arguments. In that mode the
 * fragment only picks a playlist and hands it to onSelected. The factories must set mainActivity
 * and the right navigation view before the view exists, because init and every menu method use
 * them.
 */
package com.zalvavio.musicxand.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.zalvavio.musicxand.data.cmd.musicdb.MusicDBCmd
import com.zalvavio.musicxand.data.cmd.play.PlaylistCmd
import com.zalvavio.musicxand.dialog.DeleteDialog
import com.zalvavio.musicxand.dialog.SimpleInputDialog
import org.json.JSONObject

/**
 * Playlist listing fragment with a normal mode and a selector mode; every request reads arrayList
 * and the adapter's checked positions.
 */
@Suppress("UNUSED_EXPRESSION")
class PlayListFragment : BaseFragment() {
    /**
     * Created in installAdapterToRecyclerView, which init calls before reload, so reload, the
     * menus and the row callbacks can assume it is set.
     */
    lateinit var mAdapter: ListingAdapter

    /**
     * Set only by newSelectorInstance. It receives the chosen playlist row, or an empty Dictionary
     * when the selector is closed without a choice.
     */
    var onSelected: ((dic: Dictionary) -> Unit)? = null   //selector mode
    /**
     * Kept so recalculateSpanCount can change the span count of the same manager the RecyclerView
     * uses.
     */
    private lateinit var gridLayoutManager: GridLayoutManager

    /**
     * Rows hold "ID" and "Top" strings, the aliases of rowid and Name in the query in
     * requestPlsList.
     */
    var arrayList = ArrayList<Dictionary>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The views looked up later (topContextMenu, textviewTitle, mRecyclerView) all come from
        // this shared listing layout.
        return inflater.inflate(R.layout.fragment_listing, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs here rather than in onCreateView because init calls requireView(), which needs the
        // inflated view.
        init()
    }

    private fun init() {
        // Set first because the sorting and cover-view preferences are loaded per listing type.
        listing = MusicXDefs.Listing.Playlist
        sorting = MusicXDefs.loadSortingPreference(mainActivity.applicationContext, listing)
        coverView = MusicXDefs.loadCoverViewPreference(mainActivity.applicationContext, listing)

        requireView().findViewById<LinearLayout>(R.id.topContextMenu).setOnClickListener(btnClick)

        // Must come before recalculateSpanCount, which writes to both gridLayoutManager and
        // mAdapter.
        setupRecyclerViewAdapter()
        setTitle()
        recalculateSpanCount()
        reload()
    }

    override fun setTitle() {
        requireView().findViewById<TextView>(R.id.textviewTitle).text =
            resources.getText(R.string.Playlist)
    }

    private fun getGridLayoutManager(): GridLayoutManager {
        // Starts with one span; recalculateSpanCount then sets the real count for the current
        // cover view.
        return GridLayoutManager(mainActivity, 1, GridLayoutManager.VERTICAL, false)
    }

    private fun installAdapterToRecyclerView() {
        mAdapter = getNewAdapter()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        // The tag and the RecyclerView reference are set after the adapter is attached, so the
        // adapter knows which listing it is drawing and which view hosts it.
        mAdapter.setImageTag(listing)
        mAdapter.setRecyclerView(requireView().findViewById(R.id.mRecyclerView))
    }

    private fun setupRecyclerViewAdapter() {
        gridLayoutManager = getGridLayoutManager()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager =
            gridLayoutManager
        // The divider decoration is added once per call, so calling this setup a second time would
        // stack another divider.
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView)
            .addItemDecoration(ListingItemDecoration(
                mainActivity, gridLayoutManager, R.drawable.divider_1dp_lightgray))
        installAdapterToRecyclerView()
    }

    override fun recalculateSpanCount() {
        // The span count depends on the cover-view preference, so changing the view mode needs
        // this recalculation.
        val spanCount =
            MusicXDefs.calculateSpanCount(mainActivity.applicationContext, coverView)
        gridLayoutManager.spanCount = spanCount
        // The layout manager and the adapter get the same value so that row layout and item sizing
        // agree.
        mAdapter.spanCount = spanCount
    }

    /**
     * Does nothing unless the shared preference "url" holds a non-blank value; without a server
     * address the current rows stay on screen.
     */
    override fun reload(onComplete: (() -> Unit)?) {
        val remoteIpMacUrl = Util.loadSharedPreferences(requireContext(), "url")
        if (remoteIpMacUrl!=null && !remoteIpMacUrl.isBlank()){
            arrayList.clear()
            // The checked positions index the list that is about to be refilled, so they are
            // dropped together with the old rows.
            mAdapter.clearCheckedItems(false)
            requestPlsList()
        }
    }

    /**
     * Reloads each time the fragment becomes visible again, for example after a sub fragment
     * opened from here has been closed.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            reload()
        }
    }
//===============================================================================================
//                                          Context Menu
//===============================================================================================

    private val btnClick = View.OnClickListener { v ->
        when (v) {
            // Only the top context menu view is registered with this listener, so this is the only
            // branch.
            view?.findViewById<View>(R.id.topContextMenu) ->
                mainActivity.toggleTopContextMenu(this)
        }
    }

    /**
     * Hides the menu entry for the current mode and shows the other two; null is handled by the
     * else branch, the same way as List.
     */
    private fun setCoverViewMenu(coverView: MusicXDefs.CoverView?) {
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

            else -> {
                menu.findItem(R.id.coverList).isVisible = false
                menu.findItem(R.id.coverSmall).isVisible = true
                menu.findItem(R.id.coverLarge).isVisible = true
            }
        }
    }
    /**
     * Delegates to the adapter's no-argument overload.
     */
    override fun clearCheckedItems() {
        mAdapter.clearCheckedItems()
    }

    /**
     * Rebuilds the menu from scratch each time: the cover-view group always, then either the
     * selector group or the playback and playlist-management groups.
     */
    override fun loadTopContextMenu() {
        topContextNavView.menu.clear()
        topContextNavView.inflateMenu(R.menu.grp_coverview)
        if (selectorMode) {     //selector mode
            topContextNavView.inflateMenu(R.menu.grp_playlist_selector)
        } else {
            topContextNavView.inflateMenu(R.menu.grp_playback)
            topContextNavView.inflateMenu(R.menu.grp_playlist_mgr)
        }
    }

    /**
     * In selector mode hideMenu stays empty, so only "new" and "close" are forced visible. In
     * normal mode the checked state decides: with one or more rows checked, the four play actions,
     * clearAll, delete and export are shown and selectAll is hidden; with none checked it is the
     * other way round.
     */
    override fun prepareTopContextMenuForShowing() {
        WLog.d()
        val hideMenu = ArrayList<Int>()
        val showMenu = ArrayList<Int>()
        setCoverViewMenu(coverView)
        if (selectorMode) {
            val menuList = listOf(R.id.musicdb_pls_new, R.id.playListClose)
            showMenu.addAll(menuList)
            setMenuVisible(showMenu, topContextNavView.menu, true)
            setMenuVisible(hideMenu, topContextNavView.menu, false)
            setRightMenuAccentAt(intArrayOf(R.id.musicdb_pls_new))
        } else {
            val menuList = listOf(
                R.id.clearPlay,
                R.id.playNow,
                R.id.playNext,
                R.id.playLast,
                R.id.clearAll,
                R.id.musicdb_pls_delete)
            (if (mAdapter.hasCheckedItems()) showMenu else hideMenu).addAll(menuList)
            (if (mAdapter.hasCheckedItems()) showMenu else hideMenu).addAll(
                listOf(R.id.menu_itemctx_export)
            )
            (if (mAdapter.hasCheckedItems()) hideMenu else showMenu).addAll(
                listOf(R.id.selectAll)
            )
            setMenuVisible(showMenu, topContextNavView.menu, true)
            setMenuVisible(hideMenu, topContextNavView.menu, false)
            setRightMenuAccentAt(intArrayOf(R.id.clearPlay, R.id.selectAll))
        }
    }

    /**
     * Routes each tap by mode, so a new menu item has to be handled in the branch matching the
     * group it is inflated in.
     */
    override fun handleTopContextMenu(menuItem: MenuItem): Boolean =
        if (selectorMode) handleTopContextMenuSelectorMode(menuItem)
        else handleTopContextMenuNormal(menuItem)

    /**
     * Handles only cover switching, creating a playlist and closing the selector; anything else
     * returns false.
     */
    private fun handleTopContextMenuSelectorMode(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.coverLarge, R.id.coverList, R.id.coverSmall -> {
                val coverView = when (menuItem.itemId) {
                    R.id.coverLarge -> MusicXDefs.CoverView.Large
                    R.id.coverSmall -> MusicXDefs.CoverView.Small
                    else -> MusicXDefs.CoverView.List
                }
                // A menu tap maps to a cover-view value, for example coverSmall becomes
                // CoverView.Small, and any other id in this group becomes List.
                setCoverView(coverView)
                return true
            }

            // Reuses the normal handler so both modes create playlists through the same dialog.
            R.id.musicdb_pls_new -> return handleTopContextMenuNormal(menuItem)
            R.id.playListClose -> {
                if (selectorMode) {
                    (activity as MainActivity).removeSelector()
                    // The selector is removed first; an empty Dictionary tells the caller that
                    // nothing was picked.
                    onSelected?.invoke(Dictionary())
                } else (activity as MainActivity).onBackPressed()
                return true
            }

            else -> return false
        }
    }

    private fun handleTopContextMenuNormal(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.clearAll -> {
                mAdapter.clearCheckedItems()
                return true
            }

            R.id.clearPlay, R.id.playLast, R.id.playNext, R.id.playNow -> {
                // Position codes sent to the server: playNow 0, playLast 1, playNext 2, clearPlay
                // 3. The row popup uses the same mapping.
                val where = when (menuItem.itemId) {
                    R.id.playLast -> 1
                    R.id.playNext -> 2
                    R.id.playNow -> 0
                    else -> 3
                }
                val arrDic = getCheckedItemList()
                // With no rows checked, no request is sent.
                if (arrDic.size > 0)
                    requestPlsPlayback(where, arrDic)
                return true
            }

            R.id.coverLarge, R.id.coverList, R.id.coverSmall -> {
                val coverView = when (menuItem.itemId) {
                    R.id.coverLarge -> MusicXDefs.CoverView.Large
                    R.id.coverSmall -> MusicXDefs.CoverView.Small
                    else -> MusicXDefs.CoverView.List
                }
                setCoverView(coverView)
                return true
            }

            R.id.menu_itemctx_export -> {
                val arrDic = getCheckedItemList()
                // Export first opens a folder selector; the request is sent only after a folder is
                // picked.
                if (arrDic.size > 0) doPlsExport(arrDic)
                return true
            }

            R.id.musicdb_pls_delete -> {
                // The playlist with ID 1 is unchecked before the list is collected, so it is never
                // passed to the delete dialog. If it was the only row checked, the list is empty
                // and no dialog appears.
                unselectAutoPlay()
                val arrDic = getCheckedItemList()
                if (arrDic.size > 0) showDeleteDialog(arrDic)
                return true
            }

            R.id.musicdb_pls_new -> {
                val title = mainActivity.resources.getString(R.string.New_Playlist)
                val message = mainActivity.resources.getString(R.string.New_Playlist)
                val btnText = mainActivity.resources.getString(R.string.Add_New)
                // The title and the message use the same string resource.
                val dialog = SimpleInputDialog(mainActivity, title, message, null, btnText, null)
                dialog.setOnApplyBtnClickListener { view ->
                    val input = (view as EditText).text.toString()
                    // Blank input is ignored and no request is sent.
                    if (!input.isBlank()) requestNewPlaylist(input)
                }
                dialog.show()
                return true
            }

            R.id.selectAll -> {
                mAdapter.setAllChecked()
                return true
            }

            else -> return false
        }
    }

//===============================================================================================
//                                  context menu
//===============================================================================================

    private fun getNewAdapter(): ListingAdapter {
        // The same object as arrayList, so later refills are visible through this alias.
        val arlDic = arrayList
        val itemAdapter = object : ListingAdapterInterface {

            // In selector mode a tap returns the row. While any rows are checked a tap toggles
            // that row. Otherwise the tap opens the playlist's contents in PlaylistSubFragment.
            override fun onClick(pos: Int, view: View) {
                if (selectorMode) {
                    val dic = arrayList[pos]
                    (activity as MainActivity).onBackPressed()
                    onSelected?.invoke(dic)
                } else if (mAdapter.hasCheckedItems()) {
                    mAdapter.toggleChecked(pos)
                } else {
                    val b = Bundle()
                    b.putString("Top", arlDic[pos].getString("Top"))
                    // "ID" arrives as a string from the query; toInt() throws
                    // NumberFormatException if it is not numeric.
                    b.putInt("PlsID", arlDic[pos].getString("ID").toInt())
                    val df = PlaylistSubFragment.newInstance(mainActivity, b, arlDic[pos])
                    mainActivity.addAndShowFragment(df)
                }
            }

            // Builds the popup for a single row. Each action wraps that row in a one-element list
            // so that it uses the same request methods as the checked set.
            override fun onClickMore(pos: Int, anchor: View) {
                val menuItemCallback: (Menu, NavigationViewItemDecoration) -> Unit =
                    { menu, itemDecor ->
                        setupPopupMenu(pos, menu)
                        itemDecor.setAccentAtMenuId(intArrayOf(R.id.menu_itemctx_export), menu)
                    }
                // Always returns true, so every item tap counts as handled.
                val menuItemListener: (item: MenuItem) -> Boolean = { item ->
                    WLog.e("setOnMenuItemClickListener")
                    val arrDic = ArrayList<Dictionary>()
                    arrDic.add(arlDic[pos])
                    when (item.itemId) {
                        // The position codes match handleTopContextMenuNormal: play_now 0,
                        // play_last 1, play_next 2, play_clear 3.
                        R.id.menu_itemctx_play_clear, R.id.menu_itemctx_play_last, R.id.menu_itemctx_play_next, R.id.menu_itemctx_play_now -> {
                            val where = when (item.itemId) {
                                R.id.menu_itemctx_play_last -> 1
                                R.id.menu_itemctx_play_next -> 2
                                R.id.menu_itemctx_play_now -> 0
                                else -> 3
                            }
                            requestPlsPlayback(where, arrDic)
                        }
                        R.id.musicdb_pls_delete -> showDeleteDialog(arrDic)

                        R.id.menu_itemctx_export -> doPlsExport(arrDic)

                        R.id.menu_itemctx_select -> {
                            val dic = arrayList[pos]
                            (activity as MainActivity).onBackPressed()
                            onSelected?.invoke(dic)
                        }

                        R.id.musicdb_pls_rename -> showRenameDialog(arlDic[pos])

                        else -> Util.toast(
                            mainActivity.applicationContext, "Coming soon...", Toast.LENGTH_LONG)

                    }
                    true
                }
                // buildItemContextPopupNavView may return null; in that case no popup is shown and
                // the anchor state does not change.
                val popup = buildItemContextPopupNavView(
                    R.menu.playlist_itemctx,
                    menuItemCallback,
                    menuItemListener)
                if (popup != null) {
                    // Hides the row's anchor marker again when the popup closes for any reason.
                    popup.setOnDismissListener {
                        mAdapter.setItemCtxMenuAnchorVisible(pos, false)
                    }
                    showItemContextPopupWindow(
                        requireView().findViewById(R.id.mRecyclerView), pos, popup)
                    // The anchor marker is turned on only after the popup is shown, and the
                    // dismiss listener turns it off.
                    mAdapter.setItemCtxMenuAnchorVisible(pos, true)
                }
            }

            // Collects item ids for setMenuVisible. In selector mode that is the select item, and
            // in normal mode the four play items. In both modes the rename and delete items are
            // added for every row whose ID is not 1.
            fun setupPopupMenu(pos:Int, menu:Menu){
                val hideMenu = mutableListOf<Int>()
                val delMenu = R.id.musicdb_pls_delete
                val rnmMenu = R.id.musicdb_pls_rename
                if (selectorMode){//selectMode
                    hideMenu.add(R.id.menu_itemctx_select)
                    if (arlDic[pos].getStringToInt("ID") != 1){ //not the auto-play playlist
                        hideMenu.add(rnmMenu)
                        hideMenu.add(delMenu)
                    }
                } else {
                    hideMenu.add(R.id.menu_itemctx_play_clear)
                    hideMenu.add(R.id.menu_itemctx_play_now)
                    hideMenu.add(R.id.menu_itemctx_play_next)
                    hideMenu.add(R.id.menu_itemctx_play_last)
                    if (arlDic[pos].getStringToInt("ID") != 1){ //not the auto-play playlist
                        hideMenu.add(rnmMenu)
                        hideMenu.add(delMenu)
                    }
                }
                setMenuVisible(hideMenu, menu)
            }

            // Ignored in selector mode. While rows are checked, a long press clears every check;
            // otherwise it checks this row and starts multi-selection.
            override fun onLongClick(pos: Int) {
                if (selectorMode) return

                if (mAdapter.hasCheckedItems()) clearCheckedItems()
                else mAdapter.toggleChecked(pos)
            }

            override fun onItemMoved(fromPosition: Int, toPosition: Int) {
                TODO("drag and drop not enabled.")
            }
        }
        val context = mainActivity.applicationContext
        // The adapter receives arrayList itself, not a copy, which is why reloads clear and append
        // rather than assign a new list.
        return ListingAdapter(context, R.layout.row_layout, arrayList, itemAdapter)
    }

    /**
     * Shows the playlist's current name as the dialog message; a non-blank new name is sent to the
     * server.
     */
    internal fun showRenameDialog(dic: Dictionary) {
        //rename
        val title = mainActivity.resources.getString(R.string.Rename)
        val message = dic.getString("Top")
        val btnText = mainActivity.resources.getString(R.string.Rename)
        val dialog = SimpleInputDialog(mainActivity, title, message, null, btnText, null)
        dialog.setOnApplyBtnClickListener { v ->
            val input = (v as EditText).text.toString()
            if (!input.isBlank()) {
                setHttpRequestPlsRename(dic, input)
            }
        }
        dialog.show()
    }

    private fun unselectAutoPlay(){
        // Walks the checked positions and unchecks any row whose ID is 1, leaving the rest
        // checked.
        mAdapter.getCheckedItems().forEach {
            val dic = arrayList[it]
            if (dic.getStringToInt("ID") == 1){ //auto-play playlist
                mAdapter.unsetChecked(it)
            }
        }
    }

    /**
     * Builds the dialog with an empty Dictionary and two null arguments; the delete request is
     * sent only when the apply button is pressed.
     */
    internal fun showDeleteDialog(arrDic: ArrayList<Dictionary>) {
        val dialog = DeleteDialog(
            mainActivity, listing, arrDic, Dictionary(), null, null)
        dialog.setApplyBtnClickListener{
            setHttpRequestDelPls(arrDic)
        }
        dialog.show()
    }

    /**
     * Turns the adapter's checked positions into row dictionaries, in the order the adapter
     * returns them.
     */
    fun getCheckedItemList(): ArrayList<Dictionary>{
        val list = ArrayList<Dictionary>()
        mAdapter.getCheckedItems().forEach{
            list.add(arrayList[it])
        }
        return list
    }

    /**
     * Extracts the integer IDs and serializes a PlaylistCmd with Jackson. On success nothing
     * visible happens. A response without success=true shows the server's "msg", and a transport
     * error shows the generic request-error text.
     */
    fun requestPlsPlayback(where: Int, arrDic: ArrayList<Dictionary>) {
        //request playback
        val jsonArray = dictGetIntList(arrDic, "ID")
        val playListCmd = PlaylistCmd("Playlist", "Play", where, jsonArray, null)
        val objectMapper = jacksonObjectMapper
        val jsonParam = objectMapper.writeValueAsString(playListCmd)
        WLog.e("setHttpRequestPlayListTopAll jsonParam : $jsonParam")
        HttpRequestPostJson.buildDefault(
            mainActivity.applicationContext,
            jsonParam,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    if (!parsingJsonObj.optBoolean("success")) {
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
            })
    }

    /**
     * Opens a directory selector. Its callback removes the selector and then exports into the
     * chosen folder, or into a chosen entry below it. For example, path "/music" with an entry
     * whose Path is "pls" becomes "/music/pls".
     */
    internal fun doPlsExport(arrDic: ArrayList<Dictionary>) {
        val df = BrowserFragment.newDirSelector(
            mainActivity,
            BrowserFragment.SelectorAction.ExportInto,
            {path, dic ->
                mainActivity.removeSelector()
                //destination path, optionally a selected entry below it
                if (dic==null) requestPlsExport(arrDic, path)
                else requestPlsExport(arrDic, path+"/"+dic.getString("Path"))
            }
        )
        mainActivity.addAndShowFragment(df)
    }
    private fun requestPlsExport(arrDic: ArrayList<Dictionary>, path: String) {
        //request export
        val jsonArray = dictGetIntList(arrDic, "ID")
        // IDs and path are assigned after construction. The command carries an event id from
        // Global, and it is sent through the progress-dialog helper, which owns the reporting of
        // progress and result.
        val musicDBCmd = MusicDBCmd(
            "MusicDB", "Export", "Pls", Global.getEventId(mainActivity))
        musicDBCmd.IDs = jsonArray
        musicDBCmd.path = path
        sendMusicDBCmdWithProgressDialog(musicDBCmd, null)
    }

    /**
     * Clears the list and notifies right away so stale rows disappear before the query returns.
     */
    fun requestPlsList() {
        arrayList.clear()
        mAdapter.notifyDataSetChanged()
        // Rows are sorted by name; rowid and Name are aliased to the ID and Top keys that the rest
        // of this fragment reads.
        val queryStr = "select rowid as ID,Name as Top from Pls order by Name"
        doQuerySongRequest(queryStr, object : QuerySongResultListener{
            override fun onFail(msg:String) {
                Util.toast(mainActivity.applicationContext, msg, Toast.LENGTH_LONG)
            }

            // Appends instead of replacing, so arrayList must already be empty; it is cleared at
            // the start of this method.
            override fun onResult(listDic: ArrayList<Dictionary>) {
                arrayList.addAll(listDic)
                mAdapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * Unlike the other commands, this body is built directly as a JSONObject with Cmd0, Cmd1 and
     * Name keys.
     */
    fun requestNewPlaylist(name: String) {
        val jsonObj = JSONObject()
        jsonObj.put("Cmd0", "Playlist")
        jsonObj.put("Cmd1", "New")
        jsonObj.put("Name", name)
        WLog.e("requestNewPlaylist : $jsonObj")
        HttpRequestPostJson.buildDefault(
            mainActivity.applicationContext,
            jsonObj,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    // In selector mode the list is reloaded so the new playlist can be picked.
                    // Otherwise MusicDBFragment opens in add-song mode for the ID returned by the
                    // server.
                    if (parsingJsonObj.optBoolean("success")){
                        if (selectorMode) reload()   //reload list when new list created
                        else {  //putFragment add Song
                            val bundle = Bundle()
                            bundle.putInt("PlsID", parsingJsonObj.optString("ID").toInt())
                            bundle.putBoolean("playlistAddSongMode", true)
                            val musicDBFragment = MusicDBFragment.newInstance(
                                mainActivity, bundle)
                            mainActivity.addAndShowFragment(musicDBFragment)
                        }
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
            })
    }

    /**
     * Sends the new name with the playlist ID; on success the whole list is reloaded so the new
     * name and the name ordering appear.
     */
    private fun setHttpRequestPlsRename(dic: Dictionary, name: String){
        val plsRename = PlaylistCmd(
            "Playlist", "Rename", "Pls", name, dic.getStringToInt("ID"))
        val objectMapper = jacksonObjectMapper
        val jsonParam = objectMapper.writeValueAsString(plsRename)
        WLog.e("setHttpRequestPlsRename : $jsonParam")
        HttpRequestPostJson.buildDefault(
            mainActivity.applicationContext,
            jsonParam,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    if (parsingJsonObj.optBoolean("success")){
                        reload()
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
            })
    }

    /**
     * Sends every selected ID in one request; on success the list is reloaded, which also drops
     * the checked state.
     */
    fun setHttpRequestDelPls(arrDic: ArrayList<Dictionary>) {
        //send request delete
        val plsDel = PlaylistCmd(
            "Playlist", "Del", "Pls", dictGetIntList(arrDic, "ID"), null)
        val objectMapper = jacksonObjectMapper
        val jsonParam = objectMapper.writeValueAsString(plsDel)
        WLog.e("setHttpRequestDelPls : $jsonParam")
        HttpRequestPostJson.buildDefault(
            mainActivity.applicationContext,
            jsonParam,
            object : HttpRequestPostJson.HHttpRequestPostJsonListener {
                override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                    if (parsingJsonObj.optBoolean("success")){
                        reload()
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
            })
    }

    /**
     * Both factories set mainActivity and split the right navigation view pair into the menu view
     * (first) and its divider decoration (second); the menu methods above read these fields.
     */
    companion object {
        fun newInstance(mainActivity: MainActivity, bundle: Bundle): PlayListFragment {
            val f = PlayListFragment()
            f.arguments = bundle
            f.mainActivity = mainActivity
            with(mainActivity.getRightNavigationView()){
                f.topContextNavView = first
                f.menuRightDividerItemDecoration = second
            }
            return f
        }

        fun newSelectorInstance(mainActivity: MainActivity, bundle: Bundle, onSelected:((dic: Dictionary) -> Unit)?): PlayListFragment {
            val f = PlayListFragment()
            // Writes the selector flags into the caller's bundle before attaching it as arguments,
            // so the bundle passed in is modified.
            bundle.putBoolean("selectorMode", true)
            bundle.putString("selectorTarget", MusicXDefs.Listing.Playlist.name)
            f.arguments = bundle
            f.mainActivity = mainActivity
            // Only this factory sets onSelected; with newInstance it stays null and the invoke
            // calls do nothing.
            f.onSelected = onSelected
            with(mainActivity.getRightNavigationView()){
                f.topContextNavView = first
                f.menuRightDividerItemDecoration = second
            }
            return f
        }
    }
}
