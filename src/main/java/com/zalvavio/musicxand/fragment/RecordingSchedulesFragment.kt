/*
 * Shows the recording schedules the server returns for one filter as a single-column list, and
 * lets the user edit a schedule in an overlay form or delete one or more schedules. newInstance
 * puts the filter into the arguments and sets the activity fields. onActivityCreated then runs
 * init, which reads the filter, builds the RecyclerView and adapter, sets the title and calls
 * reload. reload posts "RecordList" and refills arrayList, which the adapter also holds, in place.
 * Edits and deletes post their own commands and then call reload. The adapter's checked-item state
 * decides when topContextMenu is visible and what a tap or long press does.
 */
package com.zalvavio.musicxand.fragment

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
import com.zalvavio.musicxand.adapter.ListingAdapter
import com.zalvavio.musicxand.adapter.ListingAdapterInterface
import com.zalvavio.musicxand.adapter.ListingItemDecoration
import com.zalvavio.musicxand.adapter.RecordingSchedulesAdapter
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.NavigationViewItemDecoration
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.view.OverlayFormView

import java.text.SimpleDateFormat
import java.util.Calendar

import org.json.JSONArray
import org.json.JSONObject

class RecordingSchedulesFragment : BaseFragment() {

  companion object {
    /**
     * The filter goes into the arguments Bundle and init reads it back. The activity and both
     * halves of the getRightNavigationView pair are set directly on fields, so the top context
     * menu can use them.
     */
    fun newInstance(mainActivity: MainActivity, filter: String): RecordingSchedulesFragment {
      val args = Bundle()
      args.putString("filter", filter)

      val fragment = RecordingSchedulesFragment()
      fragment.arguments = args
      fragment.mainActivity = mainActivity
      val rnv = mainActivity.getRightNavigationView()
      fragment.topContextNavView = rnv.first
      fragment.menuRightDividerItemDecoration = rnv.second
      return fragment
    }
  }

  /**
   * Assigned only in init. setTitle and getNewAdapter read it, so the fragment needs a "filter"
   * argument before init builds the adapter.
   */
  lateinit var filter: String
  private var nFreqMin: Int = 0
  private var nFreqMax: Int = 0
  private var nFreqStep: Int = 0
  /**
   * The adapter gets this same list object. requestRecordings clears and refills it rather than
   * replacing it, so the adapter sees the new rows. Callback positions index into it.
   */
  private val arrayList = ArrayList<Dictionary>()
  private lateinit var mAdapter: ListingAdapter
  private lateinit var gridLayoutManager: GridLayoutManager

  /**
   * Responds only when the clicked view is the topContextMenu of the current layout.
   */
  private val btnClick = View.OnClickListener { v ->
    if (v == view?.findViewById<View>(R.id.topContextMenu)) {
      (activity as MainActivity).toggleTopContextMenu(this)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_listing, container, false)
  }

  /**
   * By this point the view has been inflated, which the view!! calls in init depend on.
   */
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    init()
  }

  override fun setTitle() {
    // Only "FmRadio" and "Dab" add a suffix. For example, "Dab" gives the Reserved_Record text + "
    // : " + the DAB_Radio text, while any other filter shows the base title alone.
    val strTitle = mainActivity.getString(R.string.Reserved_Record) +
      when (filter) {
        "FmRadio" ->  " : " + mainActivity.getString(R.string.FM_Radio)
        "Dab" ->  " : " + mainActivity.getString(R.string.DAB_Radio)
        else -> ""
      }
    view!!.findViewById<TextView>(R.id.textviewTitle).text = strTitle
  }

  private fun init() {
    setSorting(MusicXDefs.Sorting.Default)
    setCoverView(MusicXDefs.CoverView.List)

    arguments?.let {
      // A Bundle without the key gives "UnknownFilter", which takes the plain-title branch in
      // setTitle.
      filter = it.getString("filter", "UnknownFilter")
    }
    view!!.findViewById<LinearLayout>(R.id.topContextMenu).setOnClickListener(btnClick)

    // Must come after filter is assigned, because getNewAdapter passes filter to the adapter.
    setupRecyclerViewAdapter()
    setTitle()
    reload()
  }

  /**
   * onComplete is ignored. Without a stored "url", nothing is requested and the list keeps its
   * current rows.
   */
  override fun reload(onComplete: (()->Unit)?) {
    val context = requireContext()
    val url = Util.loadSharedPreferences(context, "url")
    if (url.isNullOrBlank())
      return
    requestRecordings()
  }

  private fun getGridLayoutManager(): GridLayoutManager {
    // One span and vertical orientation give a plain list, which is why recalculateSpanCount does
    // nothing.
    return GridLayoutManager(activity, 1, GridLayoutManager.VERTICAL, false)
  }

  private fun installAdapterToRecyclerView() {
    // mAdapter has to be assigned before any row event, because the listener callbacks read it.
    mAdapter = getNewAdapter()
    view!!.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
    mAdapter.setRecyclerView(view!!.findViewById(R.id.mRecyclerView))
  }

  private fun setupRecyclerViewAdapter() {
    gridLayoutManager = getGridLayoutManager()
    view!!.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = gridLayoutManager
    val itemDecor = ListingItemDecoration(mainActivity, gridLayoutManager, R.drawable.divider_1dp_lightgray)
    view!!.findViewById<RecyclerView>(R.id.mRecyclerView).addItemDecoration(itemDecor)

    installAdapterToRecyclerView()
  }

  /**
   * While at least one item is checked, a tap toggles that item instead of opening the editor. A
   * long press clears every check if any exist, or checks the pressed item if none do.
   * topContextMenu stays visible exactly while something is checked.
   */
  private fun getNewAdapter(): ListingAdapter {
    val appContext = mainActivity.getApplicationContext()
    val listener = object : ListingAdapterInterface {
      override fun onClick(pos: Int, view: View) {
        if (mAdapter.hasCheckedItems()) {
          mAdapter.toggleChecked(pos)
          this@RecordingSchedulesFragment.view!!.findViewById<LinearLayout>(R.id.topContextMenu).let {
            it.visibility = if (mAdapter.hasCheckedItems() == false) View.GONE else View.VISIBLE
          }
        } else {
          onItemClick(pos, view)
        }
      }
      override fun onClickMore(pos: Int, view: View) {
        onItemContextMenuClick(pos, view)
      }
      override fun onItemMoved(fromPosition: Int, toPosition: Int) {
      }
      override fun onLongClick(pos: Int) {
        if (mAdapter.hasCheckedItems()) {
          mAdapter.clearCheckedItems()
          view!!.findViewById<LinearLayout>(R.id.topContextMenu).visibility = View.GONE
        } else {
          mAdapter.toggleChecked(pos)
          view!!.findViewById<LinearLayout>(R.id.topContextMenu).visibility = View.VISIBLE
        }
      }
    }
    return RecordingSchedulesAdapter(appContext, R.layout.row_layout, arrayList, listener, filter)
  }

  override fun clearCheckedItems() {
    mAdapter.clearCheckedItems()
    view!!.findViewById<LinearLayout>(R.id.topContextMenu).visibility = View.GONE
  }

  private fun onItemClick(pos: Int, view: View) {
    showScheduleEditor(pos)
  }

  private fun onItemContextMenuClick(pos: Int, view: View) {
    // The menu shows edit and delete through setMenuVisible, and any other item id only shows a
    // toast.
    val popupNavView = buildItemContextPopupNavView(R.menu.recsched_itemctx, menuSetup = {
        menu: Menu, _: NavigationViewItemDecoration ->
      val aResizable = arrayListOf(R.id.menu_itemctx_edit, R.id.menu_itemctx_delete)
      setMenuVisible(aResizable, menu)
    }) { menuItem ->
      when (menuItem.itemId) {
        R.id.menu_itemctx_edit -> showScheduleEditor(pos)
        R.id.menu_itemctx_delete -> requestDelSchedule(pos)
        else -> Util.toast(mainActivity, "Coming soon...", 1)
      }
      true
    }

    // When the popup cannot be built, nothing is shown. Otherwise the row's menu anchor is marked
    // visible while the popup is open and reset when it is dismissed.
    popupNavView?.run {
      setOnDismissListener({
        mAdapter.setItemCtxMenuAnchorVisible(pos, false)
      })
      val parentView = this@RecordingSchedulesFragment.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)
      showItemContextPopupWindow(parentView, pos, this)
      mAdapter.setItemCtxMenuAnchorVisible(pos, true)
    }
  }

  override fun loadTopContextMenu() {
    // The menu is cleared first so that inflating it again on later calls does not add duplicate
    // items.
    val menu = topContextNavView.menu
    menu.clear()
    topContextNavView.inflateMenu(R.menu.recsched_topmenu)
  }

  override fun prepareTopContextMenuForShowing() {
    val item = topContextNavView.menu.findItem(R.id.menu_itemctx_delete)
    // Bulk delete is offered only while the adapter has checked items.
    item.isVisible = mAdapter.hasCheckedItems()
  }

  override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
    when (menuItem.itemId) {
      R.id.menu_itemctx_delete -> requestDelSchedules()
    }
    return true
  }

  override fun recalculateSpanCount() {
  }

  private fun requestRecordings() {
    // On success with a "Result" JSONArray, the list is replaced, checks are cleared and the menu
    // is hidden. A missing or non-array Result leaves the old rows.
    val postJson = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, filter, "RecordList")

    HttpRequestPostJson.buildDefault(mainActivity, postJson, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
      override fun httpRequestComplete(parsingJsonObj: JSONObject) {
        toastMsgDesc(parsingJsonObj)
        if (parsingJsonObj.optBoolean("success")) {
          val jsonArray = parsingJsonObj.opt("Result") as? JSONArray
          jsonArray?.let {
            arrayList.clear()
            arrayList.addAll(getArrayDictFromListing(it))
            mAdapter.clearCheckedItems(false)
            view!!.findViewById<LinearLayout>(R.id.topContextMenu).visibility = View.GONE
            mAdapter.notifyDataSetChanged()
          }
        }
        // This runs whatever the response was. If the list is still empty, for example after the
        // last schedule is deleted and reloaded, the fragment is popped.
        if (arrayList.size == 0) {
          Util.toast(mainActivity, "not found", 1)
          mainActivity.removeLastFragment()
        }
      }
      override fun httpRequestError() {
        Util.toast(mainActivity, "not found", 1)
        mainActivity.removeLastFragment()
      }
    })
  }

  /**
   * Fills the form from row pos. The "Date" value must match "yyyy-MM-dd HH:mm", or parse throws
   * ParseException. The date and time are then split into separate pickers.
   */
  private fun showScheduleEditor(pos: Int) {
    val inflater = LayoutInflater.from(mainActivity)
    val overlayForm = inflater.inflate(R.layout.overlay_form,
      view?.findViewById<ViewGroup>(R.id.overlayWindow), false) as OverlayFormView

    val aMenuItemDict = arrayList[pos]

    overlayForm.addText("Name", aMenuItemDict.getString("Top"))
    val strActive = mainActivity.getString(R.string.Active)
    overlayForm.addSwitch(strActive, "Active",
      if (aMenuItemDict.getString("Active") == "true") "On" else "Off")
    // A single formatter is reused and its pattern is switched step by step. The pattern "HH:mm"
    // set for the time picker is still active when the length is formatted below.
    val sdf = SimpleDateFormat().apply {
      applyPattern("yyyy-MM-dd HH:mm")
    }
    val recordingTime = sdf.parse(aMenuItemDict.getString("Date")).time
    val strSelectDate = mainActivity.getString(R.string.Select_Date)
    overlayForm.addText("SelectDate", strSelectDate)
    sdf.applyPattern("yyyy-MM-dd")
    val strDate = sdf.format(recordingTime)
    overlayForm.addDatePicker("Date", strDate)
    val strSelectTime = mainActivity.getString(R.string.Select_Time)
    overlayForm.addText("SelectTime", strSelectTime)
    sdf.applyPattern("HH:mm")
    val strTime = sdf.format(recordingTime)
    overlayForm.addTimePicker("Time", strTime)

    val strRecordingTime = mainActivity.getString(R.string.Recording_Time)
    overlayForm.addText("RecordingTime", strRecordingTime)
    // Duration in minutes shown as HH:mm from a zero-time base
    val cal = Calendar.getInstance().apply {
      set(1900, 1, 1, 0, 0)
      // Month 1 is February, but only the hour and minute are formatted, so the base date does not
      // matter. A duration of 90 shows "01:30". A duration of 1500 rolls into the next day and
      // shows "01:00".
      add(Calendar.MINUTE, aMenuItemDict.getStringToInt("Duration"))
    }
    val strLength = sdf.format(cal.time)
    overlayForm.addTimePicker("Length", strLength, true)

    val strTitle = mainActivity.getString(R.string.Reserved_Record_Set)
    overlayForm.setTitle(strTitle)
    overlayForm.setApplyButton(mainActivity.getString(R.string.Save)) {
      // Rebuilds the start time from the picker strings, converts the length back to minutes and
      // checks the start time before sending anything.
      val isActive = overlayForm.getStringValue("Active") == "On"
      val date = overlayForm.getStringValue("Date")!!
      val time = overlayForm.getStringValue("Time")!!
      var recordingTime = ""
      var nMinutes = 0
      sdf.run {
        applyPattern("yyyy-MM-dd HH:mm")
        val timeCal = Calendar.getInstance().apply { setTime(sdf.parse("$date $time")) }
        recordingTime = "$date $time"
        // The schedule must start at least 5 minutes from now
        val clearTime = Calendar.getInstance().apply {
          add(Calendar.MINUTE, 5)
        }
        val length = overlayForm.getStringValue("Length")
        applyPattern("HH:mm")
        val cal = Calendar.getInstance().apply {
          setTime(sdf.parse(length))
        }
        // Only the hour and minute of the parsed "HH:mm" are used: "01:30" gives 1*60+30 = 90.
        nMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)

        // A start time less than 5 minutes ahead shows a toast and returns before any request,
        // leaving the form open.
        if (timeCal.before(clearTime)) {
          val message = mainActivity.getString(R.string.Recording_Time_Error_Msg)
          Util.toast(mainActivity, message, 1)
          return@setApplyButton
        }
      }
      // ID is sent as the stored string, Time as "yyyy-MM-dd HH:mm", Duration in minutes and
      // Active as a boolean.
      val postJson = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, filter, "RecordSet").apply {
        put("ID", aMenuItemDict.getString("ID"))
        put("Time", recordingTime)
        put("Duration", nMinutes)
        put("Active", isActive)
      }

      HttpRequestPostJson.buildDefault(mainActivity, postJson,
          newHttpResultHandler {
            // On a successful save, the overlay is hidden and emptied, and the list is then
            // reloaded.
            view!!.findViewById<FrameLayout>(R.id.overlayWindow).let {
              it.visibility = View.GONE
              it.removeAllViews()
            }
            reload()
      })
    }

    // Cancel closes the overlay without sending anything.
    overlayForm.setCancelButton(mainActivity.getString(R.string.Cancel)) {
      view!!.findViewById<FrameLayout>(R.id.overlayWindow).let {
        it.visibility = View.GONE
        it.removeAllViews()
      }
    }

    // Called once every field has been added, before the form is attached and shown.
    overlayForm.alignLabels()
    view!!.findViewById<FrameLayout>(R.id.overlayWindow).let {
      it.addView(overlayForm)
      it.visibility = View.VISIBLE
    }
  }

  private fun requestDelSchedule(pos: Int) {
    // Unlike the edit request, this uses the "Etc" target and sends a single integer "ID".
    val postJson = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Etc", "RecordDel").apply {
      put("ID",arrayList[pos].getStringToInt("ID"))
    }
    HttpRequestPostJson.buildDefault(mainActivity, postJson,
        newHttpResultHandler {
          reload()
    })
  }

  /**
   * Does nothing when no item is checked. Otherwise, it sends the integer IDs of all checked rows
   * as an "IDs" array in one request.
   */
  private fun requestDelSchedules() {
    if (mAdapter.hasCheckedItems()) {
      val postJson = HttpRequestPostJson.buildJsonObjectCmd1(mainActivity, "Etc", "RecordDel").apply {
        val aIDInteger = dictGetIntList(mAdapter.getCheckedDictArray(), "ID")
        put("IDs", JSONArray(aIDInteger))
      }

      HttpRequestPostJson.buildDefault(mainActivity, postJson,
          newHttpResultHandler {
            reload()
      })
    }
  }
}
