/*
 * Shows FM or DAB radio stations from the server in a single-column list. initialize picks the
 * mode, which sets cmd0, builds the adapter over the shared arrayList and requests the station
 * list. Station data reaches setTable by two paths: the reply to the "List" request, and
 * background events that MainActivity delivers while the view is visible. initialize must run
 * first, because listener registration is skipped until cmd0 is set. Tapping a row posts a "Play"
 * request carrying that row's index.
 */
package com.zalvavio.musicxand.fragment.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.adapter.FmDabRadioAdapter
import com.zalvavio.musicxand.adapter.ListingAdapter
import com.zalvavio.musicxand.adapter.ListingAdapterInterface
import com.zalvavio.musicxand.adapter.ListingItemDecoration
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Util

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class FmDabRadioListView : RecyclerView {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle)

    /**
     * The adapter holds this same instance, so it is cleared and refilled in place and never
     * reassigned.
     */
    private val arrayList = ArrayList<Dictionary>()
    private lateinit var mAdapter: ListingAdapter
    /**
     * Either "FmRadio" or "Dab". It is used in both requests and as the key for background event
     * registration.
     */
    private lateinit var cmd0: String
    @get:JvmName("isDab")
    var dab = false
        private set
    /**
     * Updated only in FM mode, and only when a reply carries a valid range; otherwise the earlier
     * values stay.
     */
    private var nFreqMin = 0
    private var nFreqMax = 0
    private var nFreqStep = 0
    private lateinit var gridLayoutManager: GridLayoutManager

    /**
     * Used when initialize is given no interface. Only clicks do anything here: they start
     * playback.
     */
    private val viewerInterface: ListingAdapterInterface = object : ListingAdapterInterface {
        override fun onStartDragging(position: Int) {
            super.onStartDragging(position)
        }

        override fun onStopDragging(position: Int) {
            super.onStopDragging(position)
        }

        override fun onClick(pos: Int, view: View) {
            requestPlayRadio(pos)
        }

        override fun onLongClick(pos: Int) {

        }

        override fun onClickMore(pos: Int, view: View) {

        }

        override fun onItemMoved(fromPosition: Int, toPosition: Int) {

        }
    }

    /**
     * With a span count of 1 the grid behaves as a plain vertical list.
     */
    private fun getGridLayoutManager(): GridLayoutManager {
        return GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The item decoration needs this layout manager, so it is created before the decoration is
        // added.
        gridLayoutManager = getGridLayoutManager()
        addItemDecoration(ListingItemDecoration(context, gridLayoutManager, R.drawable.divider_1dp_lightgray))
        this.layoutManager = gridLayoutManager
    }

    /**
     * Calling this again clears the old stations, replaces the adapter and fetches the list anew.
     */
    fun initialize(isDab: Boolean, listingAdapterInterface: ListingAdapterInterface?) {
        dab = isDab
        arrayList.clear()
        cmd0 = if (isDab) "Dab" else "FmRadio"
        mAdapter = FmDabRadioAdapter(
                context,
                R.layout.row_layout,
                arrayList,
                if (listingAdapterInterface == null) viewerInterface else listingAdapterInterface,
                isDab,
                false
        )
        adapter = mAdapter
        reload()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Before initialize there is no command to register under. The !! throws if the context
        // does not resolve to a MainActivity.
        if (::cmd0.isInitialized) {
            val mainActivity: MainActivity = Util.getMainActivity(context)!!
            if (visibility == View.VISIBLE)
                mainActivity.registerBgEventListener(cmd0, jsonEventHandler)
            else
                mainActivity.unregisterBgEventListener(cmd0, jsonEventHandler)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregisters as well, in case the view is removed while still visible.
        if (::cmd0.isInitialized) {
            val mainActivity: MainActivity = Util.getMainActivity(context)!!
            mainActivity.unregisterBgEventListener(cmd0, jsonEventHandler)
        }
    }

    /**
     * Events with a blank Cmd1 or Cmd1 "Progress" are ignored. All others go to setTable, which
     * acts only if the event carries a Result array.
     */
    private val jsonEventHandler: (parsingJsonObj: JSONObject) -> Unit = { parsingJsonObj ->
        val cmd = parsingJsonObj.optString("Cmd1")
        if (cmd.isNotBlank() && cmd != "Progress")
            setTable(parsingJsonObj)
    }

    fun reload() {
        val origPath = Util.loadSharedPreferences(
                context,
                "url"
        )
        // Without a stored server url no request is sent, and the list keeps its contents.
        if (origPath.isNullOrBlank())
            return
        requestStations()
    }

    private fun toastMsgDesc(parsingJsonObj: JSONObject) {
        val msgDesc = parsingJsonObj.optString("Desc")
        val msg = parsingJsonObj.optString("msg")
        // Desc wins over msg. msg is not shown when it reads "ok" in any letter case, so "Ok"
        // produces no toast.
        if (!msgDesc.isNullOrBlank()) {
            Util.toast(context, msgDesc, Toast.LENGTH_LONG)
        } else if (!msg.isNullOrBlank() && msg.uppercase(Locale.ROOT) != "OK") {
            Util.toast(context,msg, Toast.LENGTH_LONG)
        }
    }

    private fun newHttpResultHandler(onSuccess: ((parsingJsonObj: JSONObject) -> Unit)? = null): HttpRequestPostJson.HHttpRequestPostJsonListener {
        return object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                toastMsgDesc(parsingJsonObj)
                // The toast above is shown whether or not the request succeeded, but onSuccess
                // runs only when "success" is true.
                if (parsingJsonObj.optBoolean("success"))
                    onSuccess?.invoke(parsingJsonObj)
            }

            override fun httpRequestError() {
                Util.toast(context, context.getString(R.string.Request_Error_Msg), Toast.LENGTH_LONG)
            }
        }
    }

    private fun requestStations() {
        val jsonHttp = HttpRequestPostJson.buildJsonObjectCmd1(context, cmd0, "List").apply {
            put("App", true)
        }
        HttpRequestPostJson.buildDefault(context, jsonHttp, newHttpResultHandler { parsingJsonObj ->
            setTable(parsingJsonObj)
        })
    }

    private fun getArrayDictFromListing(jsonArray: JSONArray): ArrayList<Dictionary> {
    val result: ArrayList<Dictionary> = ArrayList(jsonArray.length())
    val size = jsonArray.length()
    if (size > 0) {
        for (i in 0..size-1) {
            val jsonObj = jsonArray.getJSONObject(i)
            val dict: Dictionary = Dictionary()
            for (name in jsonObj.keys()) {
                // getString stores every value as text, so {"Name":"A","Index":3} becomes Name "A"
                // and Index "3".
                val value = jsonObj.getString(name)
                dict.addString(name, value)
            }
            result.add(dict)
        }
    }
    return result
}

    private fun setTable(parsingJsonObj: JSONObject) {
        if (!dab) {
            val nMin = parsingJsonObj.optInt("FreqMin", 0)
            val nMax = parsingJsonObj.optInt("FreqMax", 0)
            val nStep = parsingJsonObj.optInt("FreqStep", 0)
            // The range must start at 1 or higher, must not be reversed and needs a positive step;
            // for example, FreqMin 5 with FreqMax 3 is rejected.
            if (1 <= nMin && nMin <= nMax && nStep > 0) {
                nFreqMin = nMin
                nFreqMax = nMax
                nFreqStep = nStep
            }
        }
        // A reply without a Result array leaves the current list as it is.
        if (parsingJsonObj.opt("Result") is JSONArray) {
            val jsonArray = parsingJsonObj.optJSONArray("Result")
            val newArray = getArrayDictFromListing(jsonArray)
            arrayList.clear()
            arrayList.addAll(newArray)
            // Checked marks are cleared because the old positions no longer refer to the same
            // stations.
            mAdapter.clearCheckedItems(false)
            mAdapter.notifyDataSetChanged()
        }
    }

    private fun requestPlayRadio(pos: Int) {
        val jsonHttp = HttpRequestPostJson.buildJsonObjectCmd1(context, "Play", cmd0).apply {
            // The adapter position is sent as the station index.
            put("Index", pos)
        }
        HttpRequestPostJson.buildDefault(context, jsonHttp, newHttpResultHandler())
    }
}
