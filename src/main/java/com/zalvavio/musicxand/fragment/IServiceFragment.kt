/*
 * Shows one level of an online music service's browse tree as a paged list, and lets the user
 * open, play, record, log in to or act on its entries. init() reads the fragment arguments, builds
 * the RecyclerView and adapter, then calls reload(). reload() calls getContent(), which posts a
 * "Url" command; the reply either opens a login or form overlay or is parsed into IServiceItem
 * rows by populateAdapter(). Scrolling near the end fetches the "Next" page. Tapping a directory
 * row pushes a child fragment that carries the tapped item as parentItem. Play, action and record
 * choices are sent as further JSON commands through HttpRequestPostJson.
 */
package com.zalvavio.musicxand.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.adapter.IServiceAdapter
import com.zalvavio.musicxand.adapter.ListingItemDecoration
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.view.OverlayFormView
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled")
open class IServiceFragment : BaseFragment() {
	/**
	 * Created in installAdapterToRecyclerView(). setupRecyclerViewAdapter() must run before any
	 * method that reads itemCount or sets the span count.
	 */
	protected lateinit var mAdapter: IServiceAdapter
	/**
	 * Type bits of the whole listing, taken from the last reply. They decide which top-menu
	 * entries show and whether art is passed down to child rows.
	 */
	protected var dataType = 0
	/**
	 * The row that was tapped to open this fragment. It is set only by the private newInstance, so
	 * it stays null for a root listing, and then the back row is hidden.
	 */
	protected var parentItem: IServiceItem? = null
	/**
	 * Credentials typed into the login overlay. getContent() sends them once and then sets both to
	 * null.
	 */
	internal var password: String? = null
	internal var userId: String? = null
	/**
	 * Sent as "Type" in every request. The default 2 is iIServiceType_Radios unless the "Type"
	 * argument overrides it.
	 */
	protected var serviceType = 2
	protected var serviceName = ""
	/**
	 * First-page URL from the "Url" argument. When it is blank, the first request carries no "Url"
	 * key.
	 */
	internal var serviceUrl = ""
	/**
	 * Listing name from the last reply. When it is not blank, setTitle() shows it in place of
	 * serviceName.
	 */
	protected var dataName = ""
	/**
	 * Paging cursor from the last reply's "Next". A blank value stops both scroll paging and
	 * getContent() once rows exist.
	 */
	internal var urlNext = ""
	private lateinit var gridLayoutManager: GridLayoutManager

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
	                          savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_listing, container, false)
	}

	/**
	 * init() runs before the toolbar back icon is wired, so every view lookup in init() needs the
	 * view to be created already.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		init()

		requireView().findViewById<View>(R.id.toolbarLeftIcon).apply {
			visibility = View.VISIBLE
			setOnClickListener { (activity as MainActivity).onBackPressed() }
		}
	}

	/**
	 * Reads the saved cover mode and falls back to List when nothing is stored or the stored name
	 * is no longer a CoverView constant.
	 */
	private fun loadIServiceCoverView(context: Context) =
		Util.loadSharedPreferences(context, "cover_iservice")?.let {
			(try {
				MusicXDefs.CoverView.valueOf(it)
			} catch (e: Exception) {
				MusicXDefs.CoverView.List
			})
		} ?: MusicXDefs.CoverView.List

	private fun saveIServiceCoverView(context: Context, coverView: MusicXDefs.CoverView) {
		Util.saveSharedPreferences_string(context, "cover_iservice", coverView.name)
	}

	/**
	 * Order matters here. The adapter and grid manager must exist before recalculateSpanCount()
	 * and reload(), because both read mAdapter and the lateinit gridLayoutManager.
	 */
	protected open fun init() {
		// for top context menu
		listing = MusicXDefs.Listing.Song
		setListing(MusicXDefs.Listing.Song)
		setSorting(MusicXDefs.Sorting.Default)
		setCoverView(loadIServiceCoverView(mainActivity))
		// A threshold of 0 means the next page is requested only when the last row itself becomes
		// visible.
		visibleThreshold = 0

		// The "Name" and "Url" arguments fall back to "Unknown" and "" only when the key is
		// present with a null value; absent keys leave the field defaults in place.
		arguments?.apply {
			if (containsKey("Type")) serviceType = getInt("Type")
			if (containsKey("Name")) serviceName = getString("Name", "Unknown")
			if (containsKey("Url")) serviceUrl = getString("Url", "")
		}
		view!!.findViewById<LinearLayout>(R.id.topContextMenu)
			?.setOnClickListener { (activity as MainActivity).toggleTopContextMenu(this) }

		// A child listing gets a back row that pops the fragment. The root listing hides that row,
		// and httpRequestError's callOnClick then has no back listener to run.
		if (parentItem != null) {
			view!!.findViewById<LinearLayout>(R.id.backView)
				?.setOnClickListener { mainActivity.onBackPressed() }
		} else {
			view!!.findViewById<LinearLayout>(R.id.backView)?.visibility = View.GONE
		}

		setupRecyclerViewAdapter()
		setTitle()
		recalculateSpanCount()
		reload()
	}

	/**
	 * One span is only the starting value; recalculateSpanCount() replaces it with one derived
	 * from the cover mode.
	 */
	private fun getGridLayoutManager() = GridLayoutManager(mainActivity, 1)

	private fun installAdapterToRecyclerView() {
		mAdapter = getNewAdapter()
		mAdapter.setRecyclerView(view!!.findViewById(R.id.mRecyclerView))
		view!!.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
	}

	/**
	 * Installs the layout manager, the divider decoration and the paging scroll listener, then the
	 * adapter. The listener reads gridLayoutManager and mAdapter when it fires.
	 */
	protected fun setupRecyclerViewAdapter() {
		gridLayoutManager = getGridLayoutManager()

		view!!.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = gridLayoutManager
		view!!.findViewById<RecyclerView>(R.id.mRecyclerView).addItemDecoration(
			ListingItemDecoration(
				mainActivity, gridLayoutManager,
				R.drawable.divider_1dp_lightgray
			))

		view!!.findViewById<RecyclerView>(R.id.mRecyclerView).setOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
			}

			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				super.onScrolled(recyclerView, dx, dy)

				super.onScrolled(recyclerView, dx, dy)

				// Paging rule, for example: with 20 rows and the last visible position at 19, 20
				// <= 19 + 1 + 0 holds, so getContent() asks for urlNext. The check on
				// isAnyInProgress keeps repeated scroll events from stacking requests.
				lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition()
				if (!HttpRequestPostJson.isAnyInProgress() &&
					(mAdapter.itemCount <= lastVisibleItem + 1 + visibleThreshold) &&
					urlNext.isNotBlank()) {
					WLog.e("Get Next ****************************************")
					getContent()
				}
			}
		})

		installAdapterToRecyclerView()
	}

	/**
	 * When no "url" preference is saved, nothing is fetched and onComplete is never called.
	 * Otherwise the list is fetched again and replaced from the first page.
	 */
	override fun reload(onComplete: (() -> Unit)?) {
		val sharedUrl = Util.loadSharedPreferences(requireContext(), "url")
		if (sharedUrl.isNullOrBlank()) {
			return
		}

		getContent(true)
	}

	/**
	 * Builds the adapter with click handlers. While any row is checked, a tap toggles the check on
	 * that row instead of opening it.
	 */
	protected open fun getNewAdapter(): IServiceAdapter {
		val iai = object : IServiceAdapter.ItemActionInterface {
			override fun onClick(pos: Int, it: View) {
				if (mAdapter.hasCheckedItems()) {
					toggleCheck(pos)
				} else {
					val item = mAdapter.getItem(pos) ?: return

					// consider airable logout
					if ((item.type and iAirableType_Mask_Logout) != 0) {
						doAirableLogout(item.url)
					} else if ((item.type and iAirableType_Mask_Dir) != 0) {
						val args = Bundle().apply {
							putString("Name", item.top)
							putInt("Type", serviceType)
							putString("Url", item.url)
						}

						// When this listing is a track or feed listing, the tapped row takes the
						// parent's art and bot1 before it is passed on. Those values then reach
						// the deepest track rows and the "Art"/"Bot1" fields in playItemList.
						if (Util.hasAnyBits(dataType, iAirableType_Track_Feed)) {
							parentItem?.apply {
								// 부모 컨테이너가 TrackFeed면 색인 썸네일, 색인 아래 2줄 추가 정보 복사해서
								// 최하위 트랙까지 상속시켜야 한다
								item.art = art
								item.bot1 = bot1
							}
						}

						val fragment = newInstance(mainActivity, args, item)
						mainActivity.addAndShowFragment(fragment)
					} else if ((item.type and iAirableType_Mask_Play) != 0) {
						// Keeps only the bits the play command understands. For example, 580 (Play
						// 64 + Track 4 + Record 512) becomes 68, and the item is played with Where
						// 0.
						val typeMask = item.type and iAirableType_Play_Playable
						playItemList(0,
							arrayListOf(item),
							typeMask)
					}
				}
			}

			override fun onClickMore(pos: Int, it: View) {
				showPlayPopupMenu(pos)
			}

			// A long press clears every check when any row is checked; otherwise it starts a
			// selection on this row.
			override fun onLongClick(pos: Int, it: View) {
				if (mAdapter.hasCheckedItems()) {
					mAdapter.clearCheckedItems()
					mAdapter.notifyDataSetChanged()
				} else {
					toggleCheck(pos)
				}
			}

			// Only track or feed rows (bits 4 or 32) can be checked. Rows of any other type ignore
			// the toggle.
			private fun toggleCheck(pos: Int) {
				val item = mAdapter.getItem(pos)!!
				if (Util.hasAnyBits(item.type, iAirableType_Track_Feed)) {
					mAdapter.toggleChecked(pos)
					mAdapter.notifyItemChanged(pos)
				}
			}
		}

		return IServiceAdapter(requireActivity().applicationContext, iai)
	}

	/**
	 * Runs the item's actIndex-th action URL. The reply either opens a form, with item kept for
	 * the follow-up, or shows its "Desc" text in a toast.
	 */
	internal fun doActionMenu(item: IServiceItem, actIndex: Int) {
		val url = item.acts!![actIndex].second
		val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(requireContext(),
			"Airable", "Url").apply {
			put("Type", serviceType)
			put("Url", url)
		}

		HttpRequestPostJson.buildLoading(requireContext(), jsonObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
			override fun httpRequestComplete(parsingJsonObj: JSONObject) {
				// "success" is compared through its string form, so a boolean true and the text
				// "true" both count.
				if (parsingJsonObj.optString("success") == "true") {
					if (parsingJsonObj.optBoolean("Form")) {
						showFormPopup(item, parsingJsonObj)
					} else {
						val msg = parsingJsonObj.optString("Desc")
						Util.toast(requireContext(), msg, Toast.LENGTH_LONG)
					}
				} else {
					val msg = parsingJsonObj.optString("msg")
					Util.toast(requireContext(), msg, Toast.LENGTH_LONG)
				}
			}

			override fun httpRequestError() {
				val msg = requireContext().resources.getString(R.string.Request_Error_Msg)
				Util.toast(requireContext(), msg, Toast.LENGTH_LONG)
			}
		}).start()
	}

	/**
	 * Shows the play entries that fit the item's bits and appends one menu entry per server
	 * action. Radio or program entries need Play plus that bit; the four queue entries need Play
	 * plus track or feed.
	 */
	private fun setupPopupMenu(item: IServiceItem, menu: Menu) {
		val visible = ArrayList<Int>()

		if (Util.hasAllBits(item.type, iAirableType_Mask_Play)) {
			if (Util.hasAllBits(item.type, iAirableType_Mask_Radio))
				visible.add(R.id.playRadio)
			if (Util.hasAllBits(item.type, iAirableType_Mask_Program))
				visible.add(R.id.playProgram)
			if (Util.hasAnyBits(item.type, iAirableType_Track_Feed)) {
				visible.addAll(arrayListOf(
					R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast))
			}
		}
		// Recording is offered for a playable radio (all of 64 and 16) or for any item that
		// already has the Record bit (512).
		if (Util.hasAllBits(item.type, iAirableType_Play_Radio) ||
			Util.hasAllBits(item.type, iAirableType_Mask_Record)) {
			visible.add(R.id.reservedRecordSet)
		}

		// 액션 메뉴 ID는 0x78000000부터 순서대로 부여
		item.acts?.apply {
			for ((i, nameUrl) in this.withIndex()) {
				val name = nameUrl.first
				// Known English action names map to localized strings. Unknown names are shown
				// exactly as the server sent them.
				var actName = actionNameToResourceId[name]?.let {
					mainActivity.getString(it) ?: name
				} ?: name

				// The menu id encodes the index into item.acts. For example, the third action gets
				// 0x78000002, which PlayPopupMenuAction can map back to actIndex 2.
				menu.add(0, 0x78000000 + i, i, actName)
			}
		}

		setMenuVisible(visible, menu, true)
	}

	@Suppress("UNUSED_ANONYMOUS_PARAMETER")
	private fun showPlayPopupMenu(pos: Int) {
		val item = mAdapter.getItem(pos)!!

		buildItemContextPopupNavView(
			R.menu.iservice_itemctx,
			{ menu, th ->
				setupPopupMenu(item, menu)
				// Only the record entry and the first server action (offset 0) get the accent.
				th.setAccentAtMenuId(intArrayOf(R.id.reservedRecordSet, 0x78000000), menu)
			},
			PlayPopupMenuAction(item, this, pos))?.apply {
			// The row's anchor marker stays visible while the popup is open and is hidden again on
			// dismiss.
			setOnDismissListener { mAdapter.setItemCtxMenuAnchorVisible(pos, false) }

			val recyclerView = view!!.findViewById<RecyclerView>(R.id.mRecyclerView)
			showItemContextPopupWindow(recyclerView, pos, this)

			mAdapter.setItemCtxMenuAnchorVisible(pos, true)
		}
	}

	/**
	 * Posts a "Url" request. clearAndAdd, or an empty list, means the first page from serviceUrl;
	 * otherwise the next page from urlNext. With rows present and no urlNext, nothing is sent.
	 */
	open fun getContent(clearAndAdd: Boolean = false) {
		val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(requireActivity(),
			"Airable", "Url").apply {
			put("Type", serviceType)
		}

		if (mAdapter.itemCount == 0 || clearAndAdd) {
			if (serviceUrl.isNotBlank()) {
				jsonObj.put("Url", serviceUrl)
			}
		} else if (urlNext.isNotBlank()) {
			jsonObj.put("Url", urlNext)
		} else {
			return
		}
		// Pending login credentials ride on this one request only and are cleared right away, so
		// later pages do not carry them.
		if (userId != null && password != null) {
			jsonObj.put("User", userId)
			jsonObj.put("Pass", password)
			userId = null
			password = null
		}

		HttpRequestPostJson.buildLoading(requireActivity(), jsonObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
			override fun httpRequestComplete(parsingJsonObj: JSONObject) {
				if (parsingJsonObj.optBoolean("success", false)) {
					// A successful reply can still be a login prompt or a form instead of rows.
					// Only the plain case reaches populateAdapter().
					if (parsingJsonObj.optBoolean("Login")) {
						showLoginPopup(parsingJsonObj)
					} else if (parsingJsonObj.optBoolean("Form")) {
						showFormPopup(null, parsingJsonObj)
					} else {
						populateAdapter(clearAndAdd, parsingJsonObj)
					}
				} else {
					val msg = parsingJsonObj.optString("msg", "Error!!")
					Util.toast(requireActivity(), msg, Toast.LENGTH_LONG)
				}
			}

			override fun httpRequestError() {
				// When the failure happens on an empty list, the code acts as if back were
				// pressed. A failed later page only shows a toast and keeps the rows.
				if (mAdapter.itemCount <= 0) {
					Util.toast(mainActivity, "Not Found", Toast.LENGTH_LONG)
					// 그냥 백버튼 클릭한 것과 동일 처리
					view!!.findViewById<LinearLayout>(R.id.backView).callOnClick()
				} else {
					val msg = requireActivity().resources.getString(R.string.Request_Error_Msg)
					Util.toast(requireActivity(), msg, Toast.LENGTH_LONG)
				}
			}
		}).start()
	}

	/**
	 * Posts the logout URL. Any reply, whatever its content, resets the app to the music database
	 * screen on the UI thread.
	 */
	private fun doAirableLogout(airableUrl: String) {
		val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(
			requireActivity(), "Airable", "Url").apply {
			put("Type", serviceType)
			put("Url", airableUrl)
		}

		val listener = object : HttpRequestPostJson.HHttpRequestPostJsonListener {
			override fun httpRequestComplete(parsingJsonObj: JSONObject) {
				mainActivity.runOnUiThread {
					mainActivity.resetToMusicDBFragment()
				}
			}

			override fun httpRequestError() {
				val msg = requireActivity().resources.getString(R.string.Request_Error_Msg)
				Util.toast(requireActivity(), msg, Toast.LENGTH_LONG)
			}
		}
		HttpRequestPostJson.buildLoading(requireActivity(), jsonObj, listener).start()
	}

	override fun setTitle() {
		if (dataName.isBlank()) {
			view!!.findViewById<TextView>(R.id.textviewTitle).text = serviceName
		} else {
			view!!.findViewById<TextView>(R.id.textviewTitle).text = dataName
		}
	}

	/**
	 * Turns each "Result" object into an IServiceItem and keeps the raw object in jsonObj for
	 * later reads such as "Active", "Date" and "Duration". Missing fields come back as
	 * optString/optInt defaults, so "" and 0.
	 */
	protected fun parseItems(jsonArray: JSONArray): ArrayList<IServiceItem> {
		val itemList = ArrayList<IServiceItem>()
		repeat(jsonArray.length()) {
			val jo = jsonArray.getJSONObject(it)

			val actListJA = jo.optJSONArray("Acts")
			val actList = actListJA?.let { actJA ->
				val list = ArrayList<Pair<String, String>>()
				repeat(actJA.length()) { i ->
					val c = actJA.getJSONObject(i)

					list.add(Pair(c.optString("Name"), c.optString("Url")))
				}

				list
			}

			val type = jo.optInt("Type")
			// 복사 가능한 Artwork/Bot1 복사처리
			var art = jo.optString("Art")
			var bot1 = jo.optString("Bot1")
			// A track or feed row with no art or bot1 takes the value from parentItem. A directory
			// row keeps its own blanks.
			if (parentItem != null && Util.hasAnyBits(type, iAirableType_Track_Feed)) {
				if (art.isNullOrBlank()) {
					art = parentItem!!.art
				}
				if (bot1.isNullOrBlank()) {
					bot1 = parentItem!!.bot1
				}
			}

			val item = IServiceItem(
				top = jo.optString("Top"),
				url = jo.optString("Url"),
				acts = actList,
				icon = jo.optString("Icon"),
				art = art,
				bot1 = bot1,
				bot2 = jo.optString("Bot2"),
				type = jo.optInt("Type"),
				album = jo.optString("Album"),
				codec = jo.optString("Codec"),
				bitrate = jo.optInt("BitRate"),
				time = jo.optInt("Time"),
				jsonObj = jo,
				id = jo.optString("ID"))

			itemList.add(item)
		}

		return itemList
	}

	/**
	 * Applies one page: scrolls to the top on a reload, and updates the paging cursor, title and
	 * listing type before rows are added.
	 */
	private fun populateAdapter(clearAndAdd: Boolean, jsonObj: JSONObject) {
		if (clearAndAdd) view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.scrollToPosition(0)

		val resultJsonArray = jsonObj.optJSONArray("Result")
		val itemList = resultJsonArray?.let {
			parseItems(it)
		}

		// optString gives "" when "Next" is absent, which marks the last page.
		urlNext = jsonObj.optString("Next")
		dataName = jsonObj.optString("Name")
		dataType = jsonObj.optInt("Type")
		val topContextMenu = view?.findViewById<LinearLayout>(R.id.topContextMenu)
		// The top menu shows when the listing has any of Art 128, Feed 32, Radio 16, Track 4 or
		// Program 8, so any value in the mask 188.
		if (Util.hasAnyBits(dataType, iAirableType_Mask_Art or iAirableType_Playable))
			topContextMenu?.visibility = View.VISIBLE
		else
			topContextMenu?.visibility = View.GONE

		// The title changes only while the adapter is still empty, which holds on the first page;
		// a reload that clears the list adds the new rows afterward and keeps the old title.
		if (dataName.isNotBlank() && mAdapter.itemCount == 0) {
			setTitle()
		}

		// itemList is null when the reply has no "Result" array; addData receives that null as it
		// is.
		mAdapter.addData(clearAndAdd, itemList)
	}

	override fun clearCheckedItems() {
		mAdapter.clearCheckedItems()
	}

	/**
	 * Returns the two cover modes other than the current one, so the menu offers only a switch
	 * away from it.
	 */
	protected fun getCoverViewMenu(coverView: MusicXDefs.CoverView) = when(coverView) {
		MusicXDefs.CoverView.List -> arrayListOf(R.id.coverSmall, R.id.coverLarge)
		MusicXDefs.CoverView.Large -> arrayListOf(R.id.coverList, R.id.coverSmall)
		MusicXDefs.CoverView.Small -> arrayListOf(R.id.coverList, R.id.coverLarge)
	}

	override fun loadTopContextMenu() {
		with(topContextNavView) {
			menu.clear()
			inflateMenu(R.menu.iservice_topmenu)
		}
	}

	/**
	 * Builds the list of top-menu ids from the listing's type bits. Cover options need the Art
	 * bit; the queue entries need track or feed.
	 */
	override fun prepareTopContextMenuForShowing() {
		val ids = ArrayList<Int>()
		if (Util.hasAllBits(dataType, iAirableType_Mask_Art))
			ids.addAll(getCoverViewMenu(coverView))

		if (Util.hasAllBits(dataType, iAirableType_Mask_Radio))
			ids.add(R.id.playRadio)
		if (Util.hasAllBits(dataType, iAirableType_Mask_Program))
			ids.add(R.id.playProgram)
		if (Util.hasAnyBits(dataType, iAirableType_Track_Feed))
			ids.addAll(arrayListOf(R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast))

		with(topContextNavView) {
			setMenuVisibleExclusive(ids, menu)
			setRightMenuAccentAt(intArrayOf(R.id.playRadio))
		}
	}

	override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
		when (menuItem.itemId) {
			R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast -> {
				// Maps each entry to the "Where" code sent to the player: playNow 0, playLast 1,
				// playNext 2, clearPlay 3.
				val where = when (menuItem.itemId) {
					R.id.playNow -> 0
					R.id.playLast -> 1
					R.id.playNext -> 2
					else -> 3
				}

				playSongsFromTopMenu(where)
			}
			R.id.coverSmall, R.id.coverList, R.id.coverLarge -> {
				val coverView = when (menuItem.itemId) {
					R.id.coverList -> MusicXDefs.CoverView.List
					R.id.coverLarge -> MusicXDefs.CoverView.Large
					R.id.coverSmall -> MusicXDefs.CoverView.Small
					else -> MusicXDefs.CoverView.List
				}

				// The chosen mode is saved first, so loadIServiceCoverView() restores it in every
				// listing of this kind.
				saveIServiceCoverView(mainActivity, coverView)
				setCoverView(coverView)
				recalculateSpanCount()
			}
			R.id.playProgram, R.id.playRadio -> {
				// Radio uses 80 (Play + Radio) and program uses 72 (Play + Program). The first row
				// holding all of those bits is played with Where 3.
				val iType = if (menuItem.itemId == R.id.playRadio)
					iAirableType_Play_Radio else
					(iAirableType_Mask_Play or
						iAirableType_Mask_Program)

				val item = getFirstItemWithType(iType)
				if (item != null) {
					playItemList(3, arrayListOf(item), iType)
				}
			}
			else -> {
				// 아무 동작도 없다
			}
		}

		return true
	}

	/**
	 * The span count comes from the cover mode. The grid manager and the adapter must get the same
	 * value, or cell sizing and decoration disagree.
	 */
	override fun recalculateSpanCount() {
		val spanCount = MusicXDefs.calculateSpanCount(mainActivity.applicationContext, coverView)
		gridLayoutManager.spanCount = spanCount
		mAdapter.setSpanCount(spanCount)
	}

	/**
	 * Returns the first row whose type contains every bit of type, or null. Bits beyond those
	 * requested are allowed.
	 */
	private fun getFirstItemWithType(type: Int): IServiceItem? {
		val cnt = mAdapter.itemCount
		if (cnt > 0) {
			repeat(cnt) { pos ->
				val item = mAdapter.getItem(pos)!!
				if (Util.hasAllBits(item.type, type)) return item
			}
		}

		return null
	}

	/**
	 * Plays the checked rows, or every row when none are checked. The first playable row sets the
	 * kind. For example, if it has type 68 (Play + Track), playMask is 68 and a feed row of type
	 * 96 is dropped.
	 */
	private fun playSongsFromTopMenu(where: Int) {
		val cnt = mAdapter.itemCount
		val lst = ArrayList<IServiceItem>(cnt)

		if (mAdapter.hasCheckedItems()) {
			mAdapter.getCheckedItems().forEach {
				lst.add(mAdapter.getItem(it)!!)
			}
		} else {
			if (cnt > 0) {
				repeat(cnt) { i -> lst.add(mAdapter.getItem(i)!!) }
			}
		}

		// Only positive types carrying Play plus track or feed survive. Directories and radio
		// entries are skipped even when they are checked.
		val playableList = lst.filter {
			it.type > 0 && Util.hasAllBits(it.type, iAirableType_Mask_Play) &&
				Util.hasAnyBits(it.type, iAirableType_Track_Feed)
		}.toList()
		if (playableList.isEmpty()) return

		val playMask = playableList[0].type and iAirableType_Play_Track_Feed
		val fileList = playableList.filter { Util.hasAllBits(it.type, playMask) }
		playItemList(where, fileList, playMask)
	}

	/**
	 * Sends one "Play" command with every item as a track. Codec, bitrate and album are left out
	 * when empty or 0, while Top, Url and Art are always included.
	 */
	internal fun playItemList(iWhere: Int, itemList: List<IServiceItem>, airableType: Int) {
		val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(
			requireActivity(), "Airable", "Play")

		val tracks = JSONArray()
		itemList.forEach {
			val track = JSONObject().apply {
				if (!it.codec.isNullOrBlank())
					put("Codec", it.codec)
				if (it.bitrate != 0)
					put("BitRate", it.bitrate)
				if (!it.album.isNullOrBlank())
					put("Album", it.album)
				put("Top", it.top)
				put("Url", it.url)
				put("Art", it.art)
			}

			tracks.put(track)
		}
		jsonObj.put("Tracks", tracks)
		// The outgoing "Type" keeps only bits inside 124 (Play + Program + Radio + Feed + Track).
		jsonObj.put("Type", airableType and iAirableType_Play_Playable)
		jsonObj.put("Where", iWhere)
		jsonObj.put("SvcType", serviceType)
		// For track or feed playback, the parent's art and bot1 are added as list-level fields
		// when they are not blank.
		if (Util.hasAnyBits(airableType, iAirableType_Track_Feed)) {
			parentItem?.apply {
				if (!art.isNullOrBlank())
					jsonObj.put("Art", art)
				if (!bot1.isNullOrBlank())
					jsonObj.put("Bot1", bot1)
			}
		}

		val listener = object : HttpRequestPostJson.HHttpRequestPostJsonListener {
			override fun httpRequestComplete(parsingJsonObj: JSONObject) {
				// Only a failure reply is shown; a successful play reply gives no feedback here.
				if (!parsingJsonObj.optBoolean("success", false)) {
					val msg = parsingJsonObj.optString("msg", "unknown error")
					Util.toast(requireActivity(), msg, Toast.LENGTH_LONG)
				}
			}

			override fun httpRequestError() {
				val msg = requireActivity().resources.getString(R.string.Request_Error_Msg)
				Util.toast(requireActivity(), msg, Toast.LENGTH_LONG)
			}
		}
		HttpRequestPostJson.buildLoading(requireActivity(), jsonObj, listener).start()
	}

	@SuppressLint("InflateParams")
	protected open fun showLoginPopup(jsonObj: JSONObject) {
		val inflater = LayoutInflater.from(mainActivity)
		val v = inflater.inflate(R.layout.overlay_form, view!!.findViewById(R.id.overlayWindow), false) as OverlayFormView
		v.setTitle(mainActivity.getString(R.string.Login))

		v.setApplyButton(mainActivity.getString(R.string.Login)) {
			userId = v.getStringValue("Login")
			password = v.getStringValue("Password")
			if (userId.isNullOrBlank() || password.isNullOrBlank())
				return@setApplyButton

			val url = jsonObj.optString("Url", "")
			// For these two service types, with a login Url, the credentials are posted with
			// SaveAuth. LoginPopupListener handles the outcome.
			if (url.isNotBlank() && (serviceType == IServiceFragment.iIServiceType_AmazonMusic ||
				serviceType == IServiceFragment.iIServiceType_Tidal)) {
				val reqObj = HttpRequestPostJson.buildJsonObjectCmd1(
					mainActivity, "Airable", "Url").apply {
					put("User", userId)
					put("Pass", password)
					put("SaveAuth", true)
					put("Type", serviceType)
				}
				val ll = HttpRequestPostJson.buildLoading(
					mainActivity, reqObj, LoginPopupListener(this, jsonObj))
				ll.start()

				// The credentials were already copied into reqObj, so the fields are cleared to
				// stop getContent() from sending them again.
				userId = null
				password = null
			} else {
				// For any other service, or with no login Url, the overlay closes and getContent()
				// retries with the stored credentials.
				view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
				view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()

				getContent()
			}
		}

		v.setCancelButton(mainActivity.getString(R.string.Cancel)) {
			view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
			view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
		}

		v.addTextInputNormal(mainActivity.getString(R.string.User_ID), "Login",
			jsonObj.optString("User", ""))

		v.addTextInputPassword(mainActivity.getString(R.string.Password), "Password",
			jsonObj.optString("Pass", ""))

		v.alignLabels()
		view!!.findViewById<FrameLayout>(R.id.overlayWindow).addView(v)
		view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
	}

	@SuppressLint("InflateParams")
	fun showFormPopup(item: IServiceItem?, jsonObj: JSONObject) {
		if (jsonObj.optString("Url").isBlank() || (jsonObj.optJSONArray("Inputs")?.length() ?: 0) <= 0)
			return

		// The title falls back from "Desc" to "Name" to "Search", and a known English text is then
		// replaced by its localized string.
		var desc = jsonObj.optString("Desc")
		if (desc.isBlank()) {
			desc = jsonObj.optString("Name")
		}
		if (desc.isBlank())
			desc = "Search"

		var ok = "Search"
		jsonObj.optString("Ok").let {
			if (!it.isNullOrBlank())
				ok = it
		}

		val inputs = jsonObj.optJSONArray("Inputs")!!
		val inflater = LayoutInflater.from(mainActivity)
		val v = inflater.inflate(R.layout.overlay_form, view!!.findViewById(R.id.overlayWindow), false) as OverlayFormView

		var count = 0
		repeat(inputs.length()) {
			val inputObj = inputs.getJSONObject(it)

			val typ = inputObj.optString("Type")
			// Inputs that lack Type, Name or Key are skipped without error and are not counted.
			if (typ.isBlank()) return@repeat

			val name = inputObj.optString("Name")
			if (name.isBlank()) return@repeat

			val key = inputObj.optString("Key")
			if (key.isBlank()) return@repeat

			if (typ == "text") {
				v.addTextInputNormal(name, key, "")
				count++
			} else if (typ == "select") {
				val names = inputObj.optJSONArray("Names")
				val keys = inputObj.optJSONArray("Keys")
				// A select input needs a label for every key. If the array lengths differ, the
				// input is dropped.
				if (names != null && keys != null && names.length() == keys.length()) {
					val list = ArrayList<String>(names.length())
					repeat(names.length()) { i ->
						list.add(names.getString(i))
					}

					// The spinner shows Names with the first one preselected. Keys are left to
					// ShowFormPopupAction through inputs.
					v.addSpinner(name, key, list, 0)
					count++
				}
			}
		}

		// With zero usable inputs, no overlay is shown and the reply is dropped.
		if (count == 0)
			return

		actionNameToResourceId[desc]?.let {
			desc = mainActivity.getString(it)
		}

		v.setTitle(desc)
		v.setApplyButton(ok, ShowFormPopupAction(inputs, v, this, jsonObj, item))

		v.setCancelButton(mainActivity.getString(R.string.Cancel)) {
			view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
			view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
		}

		v.alignLabels()

		view!!.findViewById<FrameLayout>(R.id.overlayWindow).addView(v)
		view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
	}

	/**
	 * Fetches an action URL whose reply may be a form. An empty "Desc" on a reply that is not a
	 * form shows nothing.
	 */
	internal fun requestActionForm(item: IServiceItem, strUrl: String) {
		val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(
			mainActivity, "Airable", "Url").apply {
			put("Type", serviceType)
			put("Url", strUrl)
		}

		val listener = object : HttpRequestPostJson.HHttpRequestPostJsonListener {
			override fun httpRequestComplete(parsingJsonObj: JSONObject) {
				if (parsingJsonObj.optBoolean("success", false)) {
					if (parsingJsonObj.optBoolean("Form")) {
						showFormPopup(item, parsingJsonObj)
					} else {
						val msg = parsingJsonObj.optString("Desc")
						if (msg.isNotBlank()) Util.toast(
							requireActivity(), msg, Toast.LENGTH_LONG)
					}
				} else {
					val msg = parsingJsonObj.optString("msg", "unknown error")
					Util.toast(requireActivity(), msg, Toast.LENGTH_LONG)
				}
			}

			override fun httpRequestError() {
				val msg = requireActivity().resources.getString(R.string.Request_Error_Msg)
				Util.toast(requireActivity(), msg, Toast.LENGTH_LONG)
			}
		}
		HttpRequestPostJson.buildDefault(mainActivity, jsonObj, listener)
	}

	/**
	 * Opens the login URL in a full-size WebView overlay. The view fills in the credentials on the
	 * first page, then watches each loaded page for a JSON reply that contains "success".
	 */
	internal fun showWebLogin(userId: String, password: String, jsonObj: JSONObject) {
		val loginUrl = jsonObj.optString("Url")
		if (loginUrl.isBlank()) return

		view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
		val webView = WebView(mainActivity)
		view!!.findViewById<FrameLayout>(R.id.overlayWindow).addView(webView)

		var lp = webView.layoutParams as FrameLayout.LayoutParams
		lp.width = (FrameLayout.LayoutParams.MATCH_PARENT)
		lp.height = (FrameLayout.LayoutParams.MATCH_PARENT)
		lp.bottomMargin = 0
		lp.topMargin = 0
		lp.leftMargin = 0
		lp.rightMargin = 0
		webView.layoutParams = lp

		webView.webViewClient = object : WebViewClient() {
			// loadCount caps the flow at 10 page loads. setUserPass limits credential filling to
			// the first finished page.
			var loadCount = 0
			var setUserPass = true

			override fun onPageFinished(view: WebView, url: String) {
				super.onPageFinished(view, url)
				loadCount++

				view.evaluateJavascript(
					"JSON.parse(document.getElementsByTagName('pre')[0].innerText).filter(str => str == \"success\")[0]") {
					// The result arrives through an asynchronous callback, so the load count check
					// below runs before this one. The reload is posted so that it runs after the
					// overlay views are removed.
					if (it.contains("success")) {
						this@IServiceFragment.view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
						this@IServiceFragment.view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()

						this@IServiceFragment.view!!.findViewById<RecyclerView>(R.id.mRecyclerView).post {
							getContent()
						}
					}
				}

				// After more than 10 page loads the overlay is closed and the listing is fetched
				// again whether or not login succeeded.
				if (loadCount > 10) {
					this@IServiceFragment.view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
					this@IServiceFragment.view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()

					getContent()
					return
				}

				if (setUserPass) {
					setUserPass = false
					// 입력값은 JS 문자열 리터럴로 이스케이프해서 넣는다
					view.evaluateJavascript(
						"""document.getElementById('ap_email').value=${JSONObject.quote(userId)};
                            |document.getElementById('ap_password').value=${JSONObject.quote(password)};
                        """.trimMargin(), null)
				}
			}
		}

		val ws = webView.settings
		// Script must be on for both evaluateJavascript calls. LOAD_NO_CACHE makes each page load
		// come from the network rather than a cached page.
		ws.javaScriptEnabled = true
		ws.setSupportMultipleWindows(false)
		ws.javaScriptCanOpenWindowsAutomatically = false
		ws.loadWithOverviewMode = true
		ws.useWideViewPort = true
		ws.setSupportZoom(false)
		ws.builtInZoomControls = false
		ws.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
		ws.cacheMode = WebSettings.LOAD_NO_CACHE
		ws.domStorageEnabled = true

		webView.loadUrl(loginUrl)
	}

	@SuppressLint("SimpleDateFormat")
	internal fun showReserveRecordSet(pos: Int) {
		val reserveRecord: Boolean
		val inflater = LayoutInflater.from(mainActivity)
		val v =
			inflater.inflate(R.layout.overlay_form, view!!.findViewById(R.id.overlayWindow), false) as OverlayFormView
		val item = mAdapter.getItem(pos)!!

		v.addText("Name", item.top)

		// One formatter is reused with patterns switched before each format. ReserveRecordSetAction
		// gets it with the last pattern: "HH:mm" for an existing record, "yyyy-MM-dd" otherwise.
		val dateFormatter = SimpleDateFormat()
		dateFormatter.applyPattern("yyyy-MM-dd")

		if (Util.hasAnyBits(item.type, iAirableType_Mask_Record)) {
			reserveRecord = true

			val nowCal = Calendar.getInstance().apply {
				add(Calendar.MINUTE, 10)
			}

			@Suppress("IMPLICIT_CAST_TO_ANY")
			v.addSwitch(mainActivity.getString(R.string.Active), "Active",
				if (item.jsonObj.optBoolean("Active")) "On" else "Off")

			dateFormatter.applyPattern("yyyy-MM-dd HH:mm")

			// "Date" is read as "yyyy-MM-dd HH:mm". The same instant is then printed once as a
			// date and once as a time.
			@Suppress("USELESS_ELVIS")
			var dateTime = dateFormatter.parse(
				item.jsonObj.optString("Date"))?.time ?: nowCal.time.time

			v.addText("SelectDate", mainActivity.getString(R.string.Select_Date))
			dateFormatter.applyPattern("yyyy-MM-dd")
			v.addDatePicker("Date", dateFormatter.format(dateTime))

			v.addText("SelectTime", mainActivity.getString(R.string.Select_Time))
			dateFormatter.applyPattern("HH:mm")
			v.addTimePicker("Time", dateFormatter.format(dateTime))

			v.addText("RecordingTime", mainActivity.getString(R.string.Recording_Time))

			// Duration in minutes is shown as a clock value by adding it to midnight. For example,
			// 90 minutes yields "01:30", because the pattern is already "HH:mm".
			val inMinute = Calendar.getInstance()
			inMinute.set(1900, 1, 1, 0, 0)
			inMinute.add(Calendar.MINUTE, item.jsonObj.optInt("Duration"))
			v.addTimePicker("Length",
				dateFormatter.format(inMinute.time), true)
		} else {
			reserveRecord = false

			v.addSwitch(mainActivity.getString(R.string.Active), "Active", "On")

			val nowCal = Calendar.getInstance().apply {
				add(Calendar.MINUTE, 10)
			}

			v.addText("SelectDate", mainActivity.getString(R.string.Select_Date))
			v.addDatePicker("Date", dateFormatter.format(nowCal.time))

			v.addText("SelectTime", mainActivity.getString(R.string.Select_Time))
			// For example, at 14:57 the new entry defaults to a start of "15:07".
			v.addTimePicker("Time",
				String.format("%02d:%02d", nowCal.get(Calendar.HOUR_OF_DAY),
					nowCal.get(Calendar.MINUTE)))

			v.addText("RecordingTime", mainActivity.getString(R.string.Recording_Time))

			v.addTimePicker("Length", "00:05", true)
		}

		v.setTitle(mainActivity.getString(R.string.Reserved_Record_Set))
		// reserveRecord tells the action whether it edits an existing record or creates a new one.
		v.setApplyButton(mainActivity.getString(R.string.Save),
			ReserveRecordSetAction(v, dateFormatter, this, item, reserveRecord))

		v.setCancelButton(mainActivity.getString(R.string.Cancel)) {
			view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.GONE
			view!!.findViewById<FrameLayout>(R.id.overlayWindow).removeAllViews()
		}

		v.alignLabels()
		view!!.findViewById<FrameLayout>(R.id.overlayWindow).addView(v)
		view!!.findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE
	}

	companion object {
		// Airable item type bits
		const val iAirableType_Mask_Dir = 1 shl 0
		const val iAirableType_Mask_Sub = 1 shl 1
		const val iAirableType_Mask_Track = 1 shl 2
		const val iAirableType_Mask_Program = 1 shl 3
		const val iAirableType_Mask_Radio = 1 shl 4
		const val iAirableType_Mask_Feed = 1 shl 5
		const val iAirableType_Mask_Play = 1 shl 6
		const val iAirableType_Mask_Art = 1 shl 7
		const val iAirableType_Mask_Logout = 1 shl 8
		const val iAirableType_Mask_Record = 1 shl 9

		/**
		 * Derived values: Feed_Radio_Track 52, Playable 60, Play_Track_Feed 100, Track_Feed 36,
		 * Play_Radio 80, Play_Playable 124, Dir_Logout_Program 265.
		 */
		const val iAirableType_Feed_Radio_Track = iAirableType_Mask_Feed or
			iAirableType_Mask_Radio or iAirableType_Mask_Track
		const val iAirableType_Playable = iAirableType_Feed_Radio_Track or iAirableType_Mask_Program
		const val iAirableType_Play_Track_Feed = iAirableType_Mask_Play or iAirableType_Mask_Track or iAirableType_Mask_Feed
		const val iAirableType_Track_Feed = iAirableType_Mask_Track or iAirableType_Mask_Feed
		const val iAirableType_Play_Radio = iAirableType_Mask_Play or iAirableType_Mask_Radio
		const val iAirableType_Play_Playable = iAirableType_Mask_Play or iAirableType_Playable
		const val iAirableType_Dir_Logout_Program = iAirableType_Mask_Dir or iAirableType_Mask_Logout or iAirableType_Mask_Program

		const val iIServiceType_Qobuz = 1
		const val iIServiceType_Radios = 2
		const val iIServiceType_Podcasts = 3
		const val iIServiceType_Tidal = 4
		const val iIServiceType_Napster = 5
		const val iIServiceType_Deezer = 6
		const val iIServiceType_HighResAudio = 7
		const val iIServiceType_AmazonMusic = 8

		/**
		 * Maps the exact English action and form texts sent by the server to string resources. A
		 * text with even a trailing period missing or added finds no match and is shown unchanged.
		 */
		private val actionNameToResourceId = hashMapOf(
			"Remove from Radio favorites" to R.string.Remove_Favorites,
			"Add to Radio favorites" to R.string.Add_To_Favorites,
			"Add to Podcast favorites" to R.string.Add_To_Favorites,
			"Remove from Podcast favorites" to R.string.Remove_Favorites,
			"Remove from TIDAL favorites" to R.string.Remove_Favorites,
			"Remove from Deezer favorites" to R.string.Remove_Favorites,
			"Remove from Highresaudio favorites" to R.string.Remove_Favorites,
			"Add to TIDAL favorites" to R.string.Add_To_Favorites,
			"Add to Deezer favorites" to R.string.Add_To_Favorites,
			"Add to Highresaudio favorites" to R.string.Add_To_Favorites,
			"Add to Napster library" to R.string.Add_To_Library,
			"Remove from Napster library" to R.string.Remove_From_Library,
			"Search TIDAL for your favorite music" to R.string.TIDAL_Search,
			"Search Napster for your favorite music." to R.string.Napster_Search,
			"Search Deezer for your favorite music." to R.string.Deezer_Search,
			"Search HIGHRESAUDIO for your favorite music." to R.string.HIGHRESAUDIO_Search,
			"Search Amazon for your favorite music." to R.string.Amazon_Music_Search)

		/**
		 * Sets the arguments, the activity and the right-side navigation pair. mainActivity and
		 * topContextNavView must be set before the fragment is shown, because init() and the top
		 * menu use them.
		 */
		fun newInstance(mainActivity: MainActivity, bundle: Bundle): IServiceFragment {
			val fragment = IServiceFragment()
			fragment.arguments = bundle
			fragment.mainActivity = mainActivity
			with(mainActivity.getRightNavigationView()) {
				fragment.topContextNavView = first
				fragment.menuRightDividerItemDecoration = second
			}

			return fragment
		}

		/**
		 * Builds a child listing the same way and then attaches parentItem, which art inheritance
		 * and the back row depend on.
		 */
		private fun newInstance(mainActivity: MainActivity, bundle: Bundle, parentItem: IServiceItem): IServiceFragment {
			val fragment = newInstance(mainActivity, bundle)

			fragment.arguments = bundle
			fragment.mainActivity = mainActivity
			fragment.parentItem = parentItem

			with(mainActivity.getRightNavigationView()) {
				fragment.topContextNavView = first
				fragment.menuRightDividerItemDecoration = second
			}

			return fragment
		}

		/**
		 * Type 1 returns without any request. For every other type, an "Auth" command is posted
		 * and the reply is handled by DoAuthListener.
		 */
		fun doAuth(activity: MainActivity, type: Int, name: String) {
			if (type == iIServiceType_Qobuz) return

			val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(
				activity, "Airable", "Auth")
			jsonObj.put("Type", type)
			val listener = DoAuthListener(activity, type, name)
			val ll = HttpRequestPostJson.buildLoading(activity, jsonObj, listener)
			ll.start()
		}

		/**
		 * jsonObj is not read here. The service's root listing replaces the current fragment with
		 * a blank Url, so its first request carries no "Url".
		 */
		fun doAirableAuth(activity: MainActivity, jsonObj: JSONObject,
		                  type: Int, name: String) {
			val frag = Bundle().apply {
				putString("Name", name)
				putInt("Type", type)
				putString("Url", "")
			}

			val fragment = newInstance(activity, frag)
			activity.replaceFragment(fragment)
		}
	}
}
