/*
 * Shows a one-column list of group-play devices fetched from a server. When the activity is
 * created, init sets up the inherited listing state, a layout manager, a divider and a fresh
 * adapter, then reloads. Each reload, including each time the fragment becomes visible, does
 * nothing when no "url" preference is stored. Otherwise it posts a GroupPlay/DevList command.
 * SetDevList turns the JSON reply into one flat, tree-ordered list and hands it to the adapter in
 * a single setDevList call.
 */
package com.zalvavio.musicxand.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.adapter.GroupPlayAdapter
import com.zalvavio.musicxand.adapter.GroupPlayItemData
import com.zalvavio.musicxand.adapter.ListingItemDecoration
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util
import org.json.JSONObject

class GroupPlayFragment : BaseFragment() {
    /**
     * Created once in setupRecyclerViewAdapter; recalculateSpanCount writes to it, so setup must
     * run first.
     */
    private lateinit var m_GridLayoutManager: GridLayoutManager
    /**
     * SetDevList pushes every reply into this adapter, so it must be installed before the first
     * request is sent.
     */
    private lateinit var m_GroupPlayAdapter: GroupPlayAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Reuses the generic listing layout; init hides its horizontal-bars image and makes its
        // top context menu non-clickable.
        return inflater.inflate(R.layout.fragment_listing, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // init calls requireView(), which works here because this callback runs after onCreateView
        // has returned a view.
        init()
    }

    private fun init() {
        listing = MusicXDefs.Listing.Song
        setListing(MusicXDefs.Listing.Song)
        setSorting(MusicXDefs.Sorting.Default)
        setCoverView(MusicXDefs.CoverView.List)
        requireView().findViewById<View>(R.id.imgHozontalBars).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.topContextMenu).isClickable = false
        // Order matters: the layout manager and adapter must exist before recalculateSpanCount
        // uses m_GridLayoutManager and before reload's reply reaches the adapter.
        setupRecyclerViewAdapter()
        setTitle()
        recalculateSpanCount()
        reload()
    }

    override fun setTitle() {
        requireView().findViewById<TextView>(R.id.textviewTitle).text =
            requireContext().resources.getString(R.string.GroupPlay)
    }

    /**
     * The getter builds a new one-column vertical manager on every read, so it is read once and
     * kept in m_GridLayoutManager.
     */
    private val gridLayoutManager: GridLayoutManager
        get() = GridLayoutManager(mainActivity, 1, GridLayoutManager.VERTICAL, false)

    private fun setupRecyclerViewAdapter() {
        m_GridLayoutManager = gridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = m_GridLayoutManager
        // Decorations accumulate on the view; this runs only from init, so one divider is added.
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).addItemDecoration(
            ListingItemDecoration(mainActivity, m_GridLayoutManager, R.drawable.divider_1dp_lightgray)
        )
        installAdapterToRecyclerView()
    }

    private fun installAdapterToRecyclerView() {
        m_GroupPlayAdapter = newAdapter
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = m_GroupPlayAdapter
    }

    override fun recalculateSpanCount() {
        // Always one column, whatever the screen width.
        m_GridLayoutManager.spanCount = 1
    }

    /**
     * onComplete is never invoked on any path in this method.
     */
    override fun reload(onComplete: (() -> Unit)?) {
        // server url must exist
        val strUrl = Util.loadSharedPreferences(requireContext(), "url")
        // With no stored server address no request is sent and the current list is left unchanged.
        if (strUrl.isNullOrBlank()) return

        requestDevList()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // The device list is requested again each time the fragment is shown.
        if (!hidden) {
            reload()
        }
    }

    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        return true
    }

    override fun prepareTopContextMenuForShowing() {}

    override fun loadTopContextMenu() {}

    override fun clearCheckedItems() {}

    /**
     * Each read creates a new adapter bound to mainActivity.
     */
    private val newAdapter: GroupPlayAdapter
        get() = GroupPlayAdapter(mainActivity)

    private fun requestDevList() {
        val jsonObjCmd = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "GroupPlay", "DevList")
        // The result handler passes the parsed reply object on to SetDevList.
        HttpRequestPostJson.buildDefault(mainActivity, jsonObjCmd, newHttpResultHandler { parsingJsonObj ->
            SetDevList(parsingJsonObj)
        })
    }

    private fun SetDevList(jsonObj: JSONObject) {
        // rearrange data on hierarchical tree structure
        val lsSelfInfo = ArrayList<GroupPlayItemData>()
        // Without "Self", the adapter is given an empty list, which clears what was shown.
        if (jsonObj.has("Self")) {
            // Self
            val jObjSelf = jsonObj.getJSONObject("Self")
            val selfItem = GroupPlayItemData(jObjSelf, null)
            selfItem.blSelf = true
            // A self entry in status 1 is held back and sorted among the DevList entries, so it
            // can be placed under its server.
            if (selfItem.groupPlayStatus != 1)
                lsSelfInfo.add(selfItem)

            // ClientList
            if (jsonObj.has("ClientList")) {
                val jArr = jsonObj.getJSONArray("ClientList")
                val len = jArr.length()
                if (len > 0) {
                    var i = 0
                    do {
                        val jObjClient = jArr.getJSONObject(i)
                        // Clients get selfItem as their parent and follow it directly in the list.
                        lsSelfInfo.add(GroupPlayItemData(jObjClient, selfItem))
                    } while (++i < len)
                }
            }

            // DevList
            val lsDevInfo = ArrayList<GroupPlayItemData>()
            if (jsonObj.has("DevList")) {
                val jArr = jsonObj.getJSONArray("DevList")
                val len = jArr.length()
                if (len > 0) {
                    var i = 0
                    do {
                        val jObjRemoteDev = jArr.getJSONObject(i)
                        val remoteDev = GroupPlayItemData(jObjRemoteDev, null)
                        lsDevInfo.add(remoteDev)
                    } while (++i < len)
                }
            }

            if (selfItem.groupPlayStatus == 1) {
                // insert self as first item, it is sorted like the other devices
                lsDevInfo.add(0, selfItem)
            }
            // devices in status 2 go to the top-level list, the others are sorted below
            val lsConnectedDev = ArrayList<GroupPlayItemData>()
            val devCnt = lsDevInfo.size
            if (devCnt > 0) {
                var idx = 0
                do {
                    // Status-2 entries go to the top level and act as the servers that
                    // GetServerIndex looks for.
                    if (lsDevInfo[idx].groupPlayStatus == 2)
                        lsSelfInfo.add(lsDevInfo[idx])
                    else
                        lsConnectedDev.add(lsDevInfo[idx])
                } while (++idx < devCnt)
            }

            // devices in status 1 follow their server, all others are appended at the end
            val lsIdependentDev = ArrayList<GroupPlayItemData>()
            val cntConnectedDev = lsConnectedDev.size
            if (cntConnectedDev > 0) {
                var idx = 0
                do {
                    var idxClient = -1
                    if (lsConnectedDev[idx].groupPlayStatus == 1)
                        idxClient = GetServerIndex(lsSelfInfo, lsConnectedDev[idx].strServerMacAddr)
                    if (idxClient >= 0)
                        // Each client is inserted right after its server, so several clients of
                        // one server end up in reverse order. With [S] and clients A then B, the
                        // list becomes [S, A] and then [S, B, A].
                        lsSelfInfo.add(idxClient + 1, lsConnectedDev[idx])
                    else
                        lsIdependentDev.add(lsConnectedDev[idx])
                } while (++idx < cntConnectedDev)
            }

            if (lsIdependentDev.size > 0)
                // These are status-1 entries whose server was not found, plus every other status;
                // they keep their DevList order at the end.
                lsSelfInfo.addAll(lsIdependentDev)
        } // end of Self

        // install list data to adapter
        m_GroupPlayAdapter.setDevList(lsSelfInfo)
    }

    /**
     * Returns the first index of a status-2 entry whose macAddr equals strServerMacAddr, or -1
     * when none matches or the list is empty.
     */
    private fun GetServerIndex(lsDev: ArrayList<GroupPlayItemData>, strServerMacAddr: String?): Int {
        val len = lsDev.size
        // The do-while would read index 0 unconditionally, so an empty list must be excluded
        // first.
        if (len > 0) {
            var i = 0
            do {
                if (lsDev[i].groupPlayStatus == 2) {
                    if (lsDev[i].macAddr == strServerMacAddr) {
                        return i
                    }
                }
            } while (++i < len)
        }
        return -1
    }
    companion object {
        /**
         * Takes the host activity's right navigation pair: first becomes the top context nav view,
         * second the divider decoration.
         */
        fun newInstance(mainActivity: MainActivity, bundle: Bundle): GroupPlayFragment {
            val retFragment = GroupPlayFragment()
            retFragment.arguments = bundle
            retFragment.mainActivity = mainActivity
            val pair = mainActivity.getRightNavigationView()
            retFragment.topContextNavView = pair.first
            retFragment.menuRightDividerItemDecoration = pair.second
            return retFragment
        }
    }
}
