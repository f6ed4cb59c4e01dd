/*
 * Shows the FM or DAB station list kept on a server and sends play, seek, add, edit, rename,
 * delete and recording-schedule commands back as JSON POST requests. newInstance must create the
 * fragment, because it sets mainActivity, the navigation view, isDab and cmd0, the first word of
 * every command. Once the activity exists, init builds the list and reload asks for "List";
 * setTable then refills arrayList, which the adapter reads directly. isSeekInProgress is changed
 * by seek replies and by events passed to processEvent, and it decides which menu items show and
 * which actions run. Forms open in the overlayWindow frame and are removed on Cancel or on a
 * successful reply.
 */
package com.zalvavio.musicxand.fragment

import android.os.Bundle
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
import com.zalvavio.musicxand.adapter.FmDabRadioAdapter
import com.zalvavio.musicxand.adapter.ListingAdapter
import com.zalvavio.musicxand.adapter.ListingAdapterInterface
import com.zalvavio.musicxand.adapter.ListingItemDecoration
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.SimpleInputDialog
import com.zalvavio.musicxand.fragment.view.OverlayFormView
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class FmDabRadioFragment : BaseFragment() {
    /**
     * Station rows, shared by reference with the adapter. setTable clears and refills this list in
     * place, and a row's position in it is the Index sent to the server.
     */
    private val arrayList = ArrayList<Dictionary>()

    private lateinit var mAdapter: ListingAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * The FM band limits and step from the server. They stay 0 until a List reply carries valid
     * values, and they clamp the edit frequency and bound the stepper.
     */
    private var nFreqMin : Int = 0
    private var nFreqMax : Int = 0
    private var nFreqStep : Int = 0

    /**
     * Either "Dab" or "FmRadio". Only newInstance sets it, so a fragment built any other way
     * throws on its first request.
     */
    private lateinit var cmd0: String
    /**
     * setTitleLabel shows this when no seek is running, so setTitle must run before any title
     * update.
     */
    private lateinit var defaultTitle: String

    /**
     * True from a seek reply, Progress event or found-station event until a SeekStop event
     * arrives.
     */
    private var isSeekInProgress = false;
    /**
     * Set by newInstance before cmd0 is derived from it.
     */
    var isDab = false;

    private val btnClick = View.OnClickListener { v ->
        if (v == view?.findViewById<View>(R.id.topContextMenu)) {
            (activity as MainActivity).toggleTopContextMenu(this@FmDabRadioFragment)
        }
    }

    companion object {
        /**
         * Everything the fragment needs is set on the instance here. Nothing is read back from the
         * empty arguments Bundle.
         */
        fun newInstance(mainActivity: MainActivity, isDab: Boolean): FmDabRadioFragment {
            val fragment = FmDabRadioFragment()
            fragment.arguments = Bundle()
            fragment.mainActivity = mainActivity

            mainActivity.getRightNavigationView().let {
                fragment.topContextNavView = it.first
                fragment.menuRightDividerItemDecoration = it.second
            }
            fragment.isDab = isDab
            fragment.cmd0 = if (fragment.isDab) "Dab" else "FmRadio"

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_listing, container, false)
    }

    /**
     * init calls requireView, which works only after onCreateView has returned a view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
    }

    private fun init() {
        // Sorting and the list cover view are fixed; the layout manager below always has one
        // column.
        sorting = MusicXDefs.Sorting.Default
        coverView = MusicXDefs.CoverView.List

        requireView().findViewById<LinearLayout>(R.id.topContextMenu).setOnClickListener(btnClick)

        setupRecyclerViewAdapter()
        setTitle()
        reload()
    }

    override fun setTitle() {
        defaultTitle =
                if (isDab) mainActivity.getString(R.string.DAB_Radio) else mainActivity.getString(R.string.FM_Radio)
        requireView().findViewById<TextView>(R.id.textviewTitle).text = defaultTitle
    }

    /**
     * Does nothing while no "url" preference is saved. The onComplete callback is not used here.
     */
    override fun reload(onComplete: (() -> Unit)?) {
        val url = Util.loadSharedPreferences(requireContext(), "url")
        if (url.isNullOrBlank()) {
            return
        }
        requestStations()
    }

    /**
     * A one-column vertical grid behaves as a plain list; recalculateSpanCount leaves it
     * unchanged.
     */
    private fun getGridLayoutManager(): GridLayoutManager {
        return GridLayoutManager(activity, 1, GridLayoutManager.VERTICAL, false)
    }

    private fun installAdapterToRecyclerView() {
        mAdapter = getNewAdapter()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        mAdapter.setRecyclerView(requireView().findViewById(R.id.mRecyclerView))
    }

    /**
     * The layout manager and the divider are attached here once. Each further call to
     * addItemDecoration would add another divider.
     */
    private fun setupRecyclerViewAdapter() {
        gridLayoutManager = getGridLayoutManager()
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).apply {
            layoutManager = gridLayoutManager
            addItemDecoration(
                    ListingItemDecoration(
                            mainActivity, gridLayoutManager, R.drawable.divider_1dp_lightgray
                    )
            )
        }

        installAdapterToRecyclerView()
    }

    /**
     * The adapter gets arrayList itself, so setTable's changes reach it after
     * notifyDataSetChanged.
     */
    private fun getNewAdapter(): ListingAdapter {
        return FmDabRadioAdapter(
                mainActivity.applicationContext,
                R.layout.row_layout,
                arrayList,
                object : ListingAdapterInterface {
                    override fun onClick(pos: Int, it: View) {
                        onItemClick(pos, it)
                    }

                    override fun onClickMore(pos: Int, it: View) {
                        onItemContextMenuClick(pos, it)
                    }

                    // A long press either clears every check when any row is checked, or checks
                    // the pressed row. After that, plain taps toggle rows instead of playing them
                    // (see onItemClick).
                    override fun onLongClick(pos: Int) {
                        if (mAdapter.hasCheckedItems()) {
                            clearCheckedItems()
                        } else {
                            mAdapter.toggleChecked(pos)
                        }
                    }

                    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
                        TODO("this should not be called")
                    }
                },
                isDab, true
        )
    }

    /**
     * With rows 1 and 3 checked, tapping row 2 checks it as well. With nothing checked, the same
     * tap sends Play with Index 2.
     */
    private fun onItemClick(pos: Int, view: View) {
        if (mAdapter.hasCheckedItems()) {
            mAdapter.toggleChecked(pos)
        } else {
            requestPlayRadio(pos)
        }
    }

    /**
     * The first lambda picks the visible items and the second handles the choice. DAB rows offer
     * only Rename, while FM rows get the full Edit form with a frequency. While a seek runs,
     * setMenuVisible is not called at all.
     */
    private fun onItemContextMenuClick(pos: Int, view: View) {
        buildItemContextPopupNavView(
                R.menu.radio_itemctx, { m, _ ->
            val okVisible = ArrayList<Int>()
            if (!isSeekInProgress) {
                okVisible.add(R.id.play)
                okVisible.add(R.id.menu_itemctx_delete)
                if (isDab) {
                    okVisible.add(R.id.menu_itemctx_rename)
                } else {
                    okVisible.add(R.id.menu_itemctx_edit)
                }
                okVisible.add(R.id.reservedRecordSet)
                setMenuVisible(okVisible, m)
            }
        }, {
            when (it.itemId) {
                R.id.play -> requestPlayRadio(pos)
                R.id.menu_itemctx_edit -> showEdit(pos)
                R.id.menu_itemctx_rename -> showRename(pos)
                R.id.menu_itemctx_delete -> requestDelStation(pos)
                R.id.reservedRecordSet -> showReserveRecordSet(pos)
                else -> Util.toast(mainActivity, "Coming soon...", Toast.LENGTH_LONG)
            }
            // Returning true marks every choice as handled, including ones that only show a toast.
            true
        }
        )?.let {
            // The row's anchor is shown while the popup is open and hidden again when it is
            // dismissed.
            it.setOnDismissListener {
                mAdapter.setItemCtxMenuAnchorVisible(pos, false)
            }
            showItemContextPopupWindow(requireView().findViewById(R.id.mRecyclerView), pos, it)
            mAdapter.setItemCtxMenuAnchorVisible(pos, true)
        }
    }

    override fun clearCheckedItems() {
        mAdapter.clearCheckedItems()
    }

    /**
     * Clears the shared right navigation view's menu and fills it with the radio items each time
     * this fragment loads it.
     */
    override fun loadTopContextMenu() {
        topContextNavView.apply {
            menu.clear()
            inflateMenu(R.menu.radio_topmenu)
        }
    }

    /**
     * While a seek runs, only Stop is shown. Otherwise the menu shows both seek options, Add for
     * FM only, Delete only when rows are checked, and the recording list.
     */
    override fun prepareTopContextMenuForShowing() {
        val okVisible = ArrayList<Int>()
        if (isSeekInProgress) {
            okVisible.add(R.id.stopSeek)
        } else {
            okVisible.add(R.id.clearAndSeekAll)
            okVisible.add(R.id.seekAll)
            if (!isDab) {
                okVisible.add(R.id.addStation)
            }
            if (mAdapter.hasCheckedItems()) {
                okVisible.add(R.id.delStation)
            }
            okVisible.add(R.id.reservedRecordList)
        }
        setMenuVisibleExclusive(okVisible, topContextNavView.menu)
    }

    /**
     * Each action checks isSeekInProgress again and silently does nothing when the state does not
     * fit. The method always returns true, so the event counts as consumed.
     */
    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.clearAndSeekAll,
            R.id.seekAll -> {
                if (isSeekInProgress) {
                    return true
                }
                doSeek(menuItem.itemId)
            }
            R.id.stopSeek -> {
                if (!isSeekInProgress) {
                    return true
                }
                doStopSeek()
            }
            R.id.addStation -> {
                if (isSeekInProgress) {
                    return true
                }
                showAddStation()
            }
            R.id.delStation -> {
                if (isSeekInProgress) {
                    return true
                }
                if (mAdapter.hasCheckedItems()) {
                    requestDelStations(mAdapter.getCheckedItems())
                }
            }
            R.id.reservedRecordList -> showReserveRecordList()
            else -> Util.toast(mainActivity, "Coming soon...", Toast.LENGTH_LONG)
        }
        return true
    }

    /**
     * Events without Cmd1 are ignored. Any event other than Progress may carry a station table, so
     * it goes through setTable, and every accepted event then updates the title.
     */
    fun processEvent(jsonEvent: JSONObject) {
        val cmd1 = jsonEvent.optString("Cmd1")
        if (cmd1.isBlank()) return
        if (cmd1 != "Progress") {
            setTable(jsonEvent)
        }
        setTitleLabel(jsonEvent)
    }

    /**
     * A null argument only redraws the title from the current state. For example, a Seek event
     * with Freq "98.5" and Name "News" toasts "Found : 98.5 - News"; when Name equals Freq, only
     * the name is shown.
     */
    private fun setTitleLabel(parsingJsonObj: JSONObject?) {
        var label = ""
        if (parsingJsonObj != null) {
            when (parsingJsonObj.optString("Cmd1")) {
                "Progress" -> {
                    isSeekInProgress = true
                    // org.json's getString throws if a Progress event has no Name.
                    label = parsingJsonObj.getString("Name")
                }
                "Seek" -> {
                    val name = parsingJsonObj.optString("Name")
                    val freq = parsingJsonObj.optString("Freq")
                    if (name.isNotBlank()) {
                        if (freq.isNotBlank() && name != freq) {
                            Util.toast(
                                    mainActivity,
                                    mainActivity.getString(R.string.Found) + " : " + freq + " - " + name,
                                    Toast.LENGTH_LONG
                            )
                        } else {
                            Util.toast(mainActivity, mainActivity.getString(R.string.Found) + " : " + name, Toast.LENGTH_LONG)
                        }
                        // If a seek is already running, a found-station event returns here without
                        // redrawing the title, so the last Progress label stays.
                        if (isSeekInProgress) {
                            return
                        }
                        isSeekInProgress = true
                    }
                }
                "SeekStop" -> {
                    isSeekInProgress = false
                }
            }
        }

        // The label is appended after " : " to the seeking or default title. A blank label shows
        // the title alone.
        val title = if (isSeekInProgress) mainActivity.getString(R.string.Seeking) else defaultTitle
        val newText = if (label.isBlank()) title else "$title : $label"
        requireView().findViewById<TextView>(R.id.textviewTitle).text = newText

    }

    /**
     * The List request carries App set to true, and the reply goes to setTable.
     */
    private fun requestStations() {
        HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, cmd0, "List").apply {
            put("App", true)
        }.also {
            HttpRequestPostJson.buildDefault(mainActivity, it, newHttpResultHandler { setTable(it) })
        }
    }

    /**
     * FM limits are stored only when 1 <= FreqMin <= FreqMax and FreqStep > 0. For example, 8750,
     * 10800 and 10 are kept, while FreqMin 0 leaves the old values in place.
     */
    private fun setTable(parsingJsonObj: JSONObject) {
        if (!isDab) {
            val nMin = parsingJsonObj.optInt("FreqMin", 0)
            val nMax = parsingJsonObj.optInt("FreqMax", 0)
            val nStep = parsingJsonObj.optInt("FreqStep", 0)
            if (nMin in 1..nMax && nStep > 0) {
                nFreqMin = nMin
                nFreqMax = nMax
                nFreqStep = nStep
            }
        }
        // Without a Result array the list stays as it is. Checks are cleared because their
        // positions would now point at other stations.
        if (parsingJsonObj.opt("Result") is JSONArray) {
            val result = parsingJsonObj.optJSONArray("Result") as JSONArray
            val resultList = getArrayDictFromListing(result)
            arrayList.clear()
            arrayList.addAll(resultList)
            mAdapter.clearCheckedItems(false)
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Clear is true only for clearAndSeekAll. The seek flag is set only after the server answers,
     * and then the title is redrawn.
     */
    private fun doSeek(itemId : Int) {
        HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, cmd0, "Seek").apply {
            put("Clear", itemId == R.id.clearAndSeekAll)
        }.also {
            HttpRequestPostJson.buildDefault(mainActivity, it, newHttpResultHandler {
                isSeekInProgress = true
                mAdapter.clearCheckedItems()
                setTitleLabel(null)
            })
        }
    }

    /**
     * The reply is ignored here. isSeekInProgress stays true until a SeekStop event reaches
     * processEvent.
     */
    private fun doStopSeek() {
        HttpRequestPostJson.buildJsonObjectCmd1(
                mainActivity,
                if (isDab) "Dab" else cmd0,
                "SeekStop"
        ).let {
            HttpRequestPostJson.buildDefault(mainActivity, it, newHttpResultHandler(null))
        }
    }

    /**
     * Here the order of the words is reversed: "Play" comes first and the radio mode second, with
     * the row position as Index.
     */
    private fun requestPlayRadio(pos: Int) {
        HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Play", cmd0).apply {
            put("Index", pos)
        }.also {
            HttpRequestPostJson.buildDefault(mainActivity, it, newHttpResultHandler(null))
        }
    }

    /**
     * The reply handler is null, so the list is not redrawn from the reply.
     */
    private fun requestDelStation(pos: Int) {
        HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, cmd0, "Del").apply {
            put("Index", pos)
        }.also {
            HttpRequestPostJson.buildDefault(mainActivity, it, newHttpResultHandler(null))
        }
    }

    /**
     * All checked row positions go in one Indexes array.
     */
    private fun requestDelStations(checkedItems: Array<Int>) {
        HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, cmd0, "Del").apply {
            put("Indexes", JSONArray(checkedItems))
        }.also {
            HttpRequestPostJson.buildDefault(mainActivity, it, newHttpResultHandler(null))
        }
    }

    /**
     * DAB rows cannot be edited. Left holds the frequency in MHz as text, so "98.5" becomes 9850
     * and is clamped to [nFreqMin, nFreqMax]. Text that does not parse becomes 0 and is raised to
     * nFreqMin, and a missing or blank Right keeps "My Radio".
     */
    private fun showEdit(pos: Int) {
        if (isDab) {
            return
        }
        var name = "My Radio"
        var freq = nFreqMin
        if (pos >= 0) {
            val right = if (arrayList[pos].has("Right")) arrayList[pos].getString("Right") else "My Radio"
            if (right.isNotBlank()) {
                name = right
            }
            freq = ((arrayList[pos].getString("Left").toFloatOrNull() ?: 0F) * 100).toInt()
            freq = min(max(freq, nFreqMin), nFreqMax)
        }
        showAddStation(name, freq, pos)
    }

    /**
     * Add passes pos -1 with the defaults, while edit passes the row. pos picks the title, Set or
     * Add, and whether Index is sent.
     */
    private fun showAddStation(strName : String = "My Radio", nFreq : Int = nFreqMin, pos: Int = -1) {
        val inflater = LayoutInflater.from(mainActivity)
        val overlayFormView = inflater.inflate(
                R.layout.overlay_form, requireView().findViewById(R.id.overlayWindow), false
        ) as OverlayFormView

        overlayFormView.apply {
            addTextInputNormal(mainActivity.getString(R.string.Name), "Name", strName)
            addFreqStepper(mainActivity.getString(R.string.Freq), "MHz", "Freq", nFreq, nFreqMin, nFreqMax, nFreqStep, 100)

            // Title
            val id = if (pos >= 0) R.string.Edit else R.string.Add;
            setTitle(mainActivity.getString(id))
            // Apply button
            setApplyButton(mainActivity.getString(id)){
                // The "Freq" and "Name" keys match the fields added above, and the !! requires
                // both values to be present.
                val freq = getIntValue("Freq")!!
                val name = getStringValue("Name")!!
                // An out-of-range frequency or a blank name sends nothing and leaves the form
                // open.
                if ((freq > nFreqMax) || (freq < nFreqMin) || name.isBlank()) {
                } else {
                    HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, cmd0, if (pos >= 0) "Set" else "Add").apply {
                        put("Name", name)
                        // The form value is in hundredths of MHz, as FreqMin, FreqMax and the
                        // RecordSet Freq are, so 98.50 goes out as 9850.
                        put("Freq", freq)
                        if (pos >= 0) {
                            put("Index", pos)
                        }
                    }.also {
                        // On success the overlay is hidden and emptied, and the list is reloaded
                        // so the new or changed row appears.
                        HttpRequestPostJson.buildDefault(mainActivity, it, newHttpResultHandler
                        {
                            requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
                            requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
                            reload()
                        })
                    }
                }
            }
            // Cancel button
            setCancelButton(mainActivity.getString(R.string.Cancel)){
                requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
            }
            alignLabels()
        }

        // The form is added to the overlay, not swapped in. Cancel or a successful Apply removes
        // all its views.
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(overlayFormView)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }

    /**
     * The dialog is prefilled with the row's Right value, and a blank entry sends nothing.
     */
    private fun showRename(pos: Int) {
        val current = arrayList[pos].getString("Right")
        SimpleInputDialog(
                mainActivity,
                mainActivity.resources.getString(R.string.Rename),
                current,
                null,
                mainActivity.resources.getString(R.string.Rename),
                null
        ).also {
            it.setOnApplyBtnClickListener {
                // The apply listener receives the EditText as its view.
                val name = (it as EditText).text.toString()
                if (name.isNotBlank()) {
                    requestRename(pos, name)
                }
            }
        }.show()
    }

    private fun requestRename(pos: Int, name: String) {
        HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, cmd0, "Set").apply {
            put("Index", pos)
            put("Name", name)
        }.also {
            HttpRequestPostJson.buildDefault(mainActivity, it, newHttpResultHandler(null))
        }
    }

    /**
     * Builds a form that schedules a recording of row pos. It starts inactive, with the start set
     * 10 minutes from now and a length of 00:05.
     */
    private fun showReserveRecordSet(pos: Int) {
        val inflater = LayoutInflater.from(mainActivity)
        val overlayFormView = inflater.inflate(
                R.layout.overlay_form, requireView().findViewById(R.id.overlayWindow), false
        ) as OverlayFormView

        val dictionary = arrayList[pos]
        overlayFormView.apply {
            addText("Name", dictionary.getString("Right"))
            addSwitch(mainActivity.getString(R.string.Active), "Active", "Off")
            // One SimpleDateFormat is reused, and Apply switches its pattern before each parse, so
            // each applyPattern must stay just before the parse it serves.
            val dateFormat = SimpleDateFormat()
            dateFormat.applyPattern("yyyy-MM-dd")
            val time = Calendar.getInstance()
            time.add(Calendar.MINUTE, 10)
            addText("SelectDate", mainActivity.getString(R.string.Select_Date))
            addDatePicker("Date", dateFormat.format(time.time))
            addText("SelectTime", mainActivity.getString(R.string.Select_Time))
            // At 14:57 the defaults are today's date and "15:07". Calendar.add rolls over to the
            // next date past midnight.
            addTimePicker("Time", String.format("%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)))
            // Recording time
            addText("RecordingTime", mainActivity.getString(R.string.Recording_Time))
            addTimePicker("Length", "00:05", true)

            // Title
            setTitle(mainActivity.getString(R.string.Reserved_Record_Set))
            // Apply button
            setApplyButton(mainActivity.getString(R.string.Save)) {
                val bEnable = getStringValue("Active") == "On"
                val strDate = getStringValue("Date")!!
                val strTime = getStringValue("Time")!!
                // The date and time are joined and parsed together in the device's default time
                // zone.
                dateFormat.applyPattern("yyyy-MM-dd HH:mm")
                val dateStart = dateFormat.parse("$strDate $strTime")!!
                val dateStartCal = Calendar.getInstance()
                dateStartCal.time = dateStart
                // Start must be at least five minutes from now
                val minDate = Calendar.getInstance()
                minDate.add(Calendar.MINUTE, 5)
                val strDuration = getStringValue("Length") as String
                dateFormat.applyPattern("HH:mm")
                val duration = dateFormat.parse(strDuration)!!
                val durationCal = Calendar.getInstance()
                durationCal.time = duration
                // The length is parsed as a time of day and converted to minutes, so "01:30" gives
                // 90.
                val nMin = durationCal.get(Calendar.HOUR_OF_DAY) * 60 + durationCal.get(Calendar.MINUTE)
                // A start that is too early only shows a toast and keeps the form open.
                if (dateStartCal.before(minDate)) {
                    Util.toast(
                            mainActivity,
                            mainActivity.getString(R.string.Recording_Time_Error_Msg),
                            Toast.LENGTH_LONG
                    )
                } else {
                    HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, cmd0, "RecordSet").apply {
                        put("Name", dictionary.getString("Right"))
                        put("Time", "$strDate $strTime")
                        put("Duration", nMin)
                        put("Active", bEnable)
                        // DAB recordings refer to the row index. FM recordings send the frequency
                        // in hundredths of MHz, and here toFloat throws if Left does not parse.
                        if (isDab) {
                            put("Index", pos)
                        } else {
                            put("Freq", (dictionary.getString("Left").toFloat() * 100).toInt())
                        }
                    }.also {
                        // Success closes the overlay; the schedule list is not reloaded here.
                        HttpRequestPostJson.buildDefault(mainActivity, it, newHttpResultHandler
                        {
                            requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
                            requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
                        })
                    }

                }
            }

            // Cancel button
            setCancelButton(mainActivity.getString(R.string.Cancel)) {
                requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
            }
            alignLabels()
        }

        requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(overlayFormView)
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
    }

    /**
     * Opens the recording schedule screen for the same radio mode, passing cmd0.
     */
    private fun showReserveRecordList() {
        val fragment = RecordingSchedulesFragment.newInstance(mainActivity, cmd0)

        mainActivity.addAndShowFragment(fragment)
    }

    override fun recalculateSpanCount() {}

}
