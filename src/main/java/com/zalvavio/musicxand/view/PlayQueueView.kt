/*
 * Shows the server's play queue as a paged, reorderable list inside the now-playing screen, and
 * keeps it in step with a queue timestamp stored in shared preferences under "ts". requestListing
 * fetches pages starting at the current list size and appends them to arrayList, which the
 * PlayQueueAdapter displays, while reload clears everything and starts over. Visibility changes
 * and newTs compare the stored timestamp with lastTsViewed to choose between a plain scroll and a
 * full reload. Taps, drags and context menus turn into play, swap, delete and query requests over
 * HttpRequestPostJson, and listingGeneration lets stale page replies be discarded.
 */
package com.zalvavio.musicxand.view

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.adapter.ListingAdapter
import com.zalvavio.musicxand.adapter.ListingAdapterInterface
import com.zalvavio.musicxand.adapter.ListingItemDecoration
import com.zalvavio.musicxand.adapter.PlayQueueAdapter
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.HttpRequestPostJson.HHttpRequestPostJsonListener
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.NavigationViewItemDecoration
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.BaseFragment
import com.zalvavio.musicxand.fragment.PlayListFragment
import com.zalvavio.musicxand.fragment.view.OverlayInfoView
import com.zalvavio.musicxand.fragment.view.OverlaySearchCoverArt
import com.zalvavio.musicxand.helper.OnStartDragListener
import com.zalvavio.musicxand.helper.SimpleItemTouchHelperCallback
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

class PlayQueueView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0)
    : BaseView(context, attrs, defStyleAttr, defStyleRes)
{
	/**
	 * Chooses what the back button does: Listing closes the now-playing screen, NowPlay toggles
	 * the sliding playlist.
	 */
	enum class BackTo
	{
		Listing,
		NowPlay
	}
	
	companion object
	{
		// Number of rows left below the last visible one at which the next page is fetched.
		private const val visibleThreshold = 30
	}
	
	/**
	 * Set once the server's Total is reached, which stops scroll-triggered paging until the next
	 * reload.
	 */
	private var endOfListing : Boolean = false
	private lateinit var gridLayoutManager : GridLayoutManager
	/**
	 * True while a row is being dragged, which suppresses auto-scrolling and the automatic paging
	 * toward the current song.
	 */
	private var isDragging : Boolean = false
	/**
	 * True only when the server reports the source "Music DB"; it gates the playlist and
	 * play-related menu entries.
	 */
	internal var isSourceMusicDB : Boolean = false
	internal lateinit var mAdapter : PlayQueueAdapter
	private lateinit var mItemTouchHelper : ItemTouchHelper
	internal val arrayList = ArrayList<Dictionary>()
	private var source = ""
	/**
	 * Server timestamp of the queue last loaded or last swapped; -1 means nothing has been loaded,
	 * so the next visibility check always reloads.
	 */
	private var lastTsViewed = -1
	/**
	 * Bumped by each reload so that replies to requests sent before it can be told apart and
	 * dropped.
	 */
	private var listingGeneration = 0
	/**
	 * Starts true because nothing is on screen before the first visibility callback.
	 */
	private var viewIsInvisible = true
	/**
	 * Page size for listing requests; zero or below means load everything. init() replaces this
	 * starting value with the stored preference.
	 */
	internal var loadPartially = 1000
	private var coverView = MusicXDefs.CoverView.List
	private var backTo : BackTo = BackTo.Listing
	/**
	 * These getters run findViewById on every access instead of caching the view.
	 */
	private val mRecyclerView get() = findViewById<RecyclerView>(R.id.mRecyclerView)
	private val mRecyclerViewFrame get() = findViewById<View>(R.id.mRecyclerViewFrame)
	private val overlayWindow get() = findViewById<FrameLayout>(R.id.overlayWindow)
	private val backView get() = findViewById<View>(R.id.backView)
	private val topContextMenu get() = findViewById<View>(R.id.topContextMenu)
	private val textviewTitle get() = findViewById<TextView>(R.id.textviewTitle)
	
	override fun onVisibilityChanged(changedView : View, visibility : Int)
	{
		viewIsInvisible = visibility != VISIBLE
		if (!viewIsInvisible)
		{
			// A missing or non-numeric stored timestamp becomes -1, which never equals a loaded
			// lastTsViewed, so it forces a reload.
			val ts = Util.loadSharedPreferences(context, "ts")?.toIntOrNull() ?: -1
			if (lastTsViewed >= 0 && ts == lastTsViewed)
			{
				// The queue is unchanged since the last load, so only the current song is brought
				// back into view.
				mRecyclerView.scrollToPosition(mAdapter.nowPlaying)
			} else
			{
				reload()
			}
		}
	}
	
	init
	{
		// The layout must be inflated and added before init(), because the view getters used there
		// look up ids inside it.
		val v = inflate(getContext(), R.layout.fragment_listing, null)
		addView(v)
		val layout = (mRecyclerViewFrame.layoutParams as LinearLayout.LayoutParams)
		layout.bottomMargin = 0
		mRecyclerViewFrame.layoutParams = layout
		init()
	}
	
	fun setBackTo(backTo : BackTo)
	{
		this.backTo = backTo
	}
	
	fun newTs(ts : Int)
	{
		// While hidden nothing is fetched; onVisibilityChanged compares timestamps again when the
		// view is shown.
		if (!viewIsInvisible && ts != lastTsViewed)
		{
			reload()
		}
	}
	
	internal fun saveCoverView(newCoverView : MusicXDefs.CoverView)
	{
		// Picking the current mode again does nothing, so no preference write or span
		// recalculation happens.
		if (coverView != newCoverView)
		{
			Util.saveSharedPreferences_string(context.applicationContext, "cover_playqueue", newCoverView.name)
			coverView = newCoverView
			recalculateSpanCount()
		}
	}
	
	private fun loadCoverView() : MusicXDefs.CoverView
	{
		// A missing preference or a name that no longer matches an enum constant both fall back to
		// List.
		return Util.loadSharedPreferences(context.applicationContext, "cover_playqueue")?.let {
			try
			{
				MusicXDefs.CoverView.valueOf(it)
			} catch (ignored : Exception)
			{
				MusicXDefs.CoverView.List
			}
		} ?: MusicXDefs.CoverView.List
	}
	
	private fun init()
	{
		// The view requires a main activity behind its context; the non-null assertion throws
		// otherwise.
		val mainActivity = Util.getMainActivity(context)!!
		backView.setOnClickListener {
			when (backTo)
			{
				BackTo.Listing -> mainActivity.closeNowPlay()
				BackTo.NowPlay -> mainActivity.toggleSlidingPlaylist(true)
			}
		}
		// The handler is only assigned after init() runs, so it is looked up at click time
		topContextMenu.setOnClickListener { topCtxMenuHandler.onClick(it) }
		
		// With no stored value this yields 0, so the first listing asks the server for everything.
		loadPartially = Util.loadSharedPreferencesInt(mainActivity, "loadcount_playqueue", 0)
		// This must come before recalculateSpanCount, which needs the layout manager and adapter
		// created here.
		setupRecyclerViewAdapter()
		coverView = loadCoverView()
		setTitle()
		recalculateSpanCount()
	}
	
	fun setTitle()
	{
		// For example, a source of "Music DB" gives the title "Play Queue : Music DB"; a blank
		// source leaves just the string resource.
		val text = when (!source.isBlank())
		{
			true -> context.getString(R.string.Play_Queue) + " : " + source
			false -> context.getString(R.string.Play_Queue)
		}
		textviewTitle.text = text
	}
	
	fun recalculateSpanCount()
	{
		// The layout manager and adapter get the same count so rows are laid out and bound for the
		// same number of columns.
		val spanCount = MusicXDefs.calculateSpanCount(context.applicationContext, coverView)
		gridLayoutManager.spanCount = spanCount
		mAdapter.spanCount = spanCount
	}
	
	private fun getGridLayoutManager() : GridLayoutManager
	{
		// One column at first; recalculateSpanCount sets the real count from the cover mode.
		return GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
	}
	
	internal fun setupTopContextMenu(menu : Menu, itemDecorator : NavigationViewItemDecoration)
	{
		// Lists only the items to show; setMenuVisible is given this list, and the entries cover
		// the three cover modes, the selection actions and Music DB extras.
		val MENU_IDS = arrayListOf<Int>()
		// The cover mode already in use is left out, so only the two other modes are offered.
		if (coverView != MusicXDefs.CoverView.List) MENU_IDS.add(R.id.coverList)
		if (coverView != MusicXDefs.CoverView.Small) MENU_IDS.add(R.id.coverSmall)
		if (coverView != MusicXDefs.CoverView.Large) MENU_IDS.add(R.id.coverLarge)
		when (mAdapter.hasCheckedItems())
		{
			true -> MENU_IDS.addAll(listOf(R.id.jumpToPlaying, R.id.loadPartially, R.id.clearAll, R.id.removeSelected))
			false -> MENU_IDS.addAll(listOf(R.id.jumpToPlaying, R.id.loadPartially, R.id.selectAll))
		}
		if (isSourceMusicDB) MENU_IDS.add(R.id.addToPlaylist)
		setMenuVisible(MENU_IDS, menu)
		val loadPartiallyMenuItem = menu.findItem(R.id.loadPartially)
		// For example, loadPartially 0 shows "Load All", while 200 formats the count 200 into the
		// Load_Items_Msg_Format string.
		if (loadPartiallyMenuItem.isVisible)
		{
			val text = when (loadPartially <= 0)
			{
				true -> context.getString(R.string.Load_All)
				false -> context.getString(R.string.Load_Items_Msg_Format, loadPartially)
			}
			loadPartiallyMenuItem.title = text
		}
		itemDecorator.setAccentAtMenuId(intArrayOf(R.id.jumpToPlaying), menu)
	}
	
	private fun onItemClick(pos : Int, it : View)
	{
		// A plain tap asks the server to play that queue position; the list itself is not changed
		// here.
		requestPlaySong(pos)
	}
	
	private fun setupItemContextMenu(position : Int, menu : Menu, itemDecorator : NavigationViewItemDecoration)
	{
		val MENU_IDS = arrayListOf<Int>()
		MENU_IDS.addAll(listOf(R.id.menu_itemctx_play_now, R.id.menu_itemctx_song_info))
		if (isSourceMusicDB)
		{
			MENU_IDS.addAll(listOf(R.id.menu_itemctx_add_to_playlist, R.id.menu_itemctx_play_related))
		}
		// The song now playing cannot be removed from its own row menu.
		if (position != mAdapter.nowPlaying)
		{
			MENU_IDS.add(R.id.removeSelected)
		}
		setMenuVisible(MENU_IDS, menu)
		itemDecorator.setAccentAtMenuId(intArrayOf(), menu)
	}
	
	private fun onItemMore(pos : Int, it : View)
	{
		// Returns true for every id so the popup treats the click as handled; unknown ids just
		// show a toast.
		val itemCtxMenuHandler = { item : MenuItem ->
			when (item.itemId)
			{
				R.id.menu_itemctx_add_to_playlist -> {
					val list = ArrayList<Dictionary>()
					list.add(arrayList[pos])
					doAddToPlaylist(list)
				}
				R.id.menu_itemctx_play_now -> requestPlaySong(pos)
				R.id.menu_itemctx_song_info -> doSongInfo(pos)
				R.id.menu_itemctx_play_related -> doPlayRelated(arrayList[pos])
				// nowPlaying is read again at click time, since the current song may have moved
				// onto this row after the menu opened.
				R.id.removeSelected -> if (pos != mAdapter.nowPlaying) doRemoveSelected(arrayOf(pos))
				else -> Util.toast(context.applicationContext, "Coming soon...", Toast.LENGTH_LONG)
			}
			true
		}
		val onSetupListener = { menu : Menu, itemDecorator : NavigationViewItemDecoration ->
			setupItemContextMenu(pos, menu, itemDecorator)
		}
		buildItemContextPopupNavView(R.menu.playqueue_itemctx, onSetupListener, itemCtxMenuHandler)?.let {
			// The row's menu anchor is marked visible when the popup opens and cleared when it is
			// dismissed.
			it.setOnDismissListener {
				mAdapter.setItemCtxMenuAnchorVisible(pos, false)
			}
			val rv = mRecyclerView
			showItemContextPopupWindow(rv, pos, it)
			mAdapter.setItemCtxMenuAnchorVisible(pos, true)
		}
	}
	
	private fun getNewAdapter() : PlayQueueAdapter
	{
		val mListingAdapterListener = object : ListingAdapterInterface
		{
			override fun onClick(pos : Int, it : View)
			{ 
				// While any row is checked the list is in selection mode, so a tap toggles the row
				// instead of playing it.
				when (mAdapter.hasCheckedItems())
				{
					true -> (mAdapter as ListingAdapter).toggleChecked(pos)
					else -> this@PlayQueueView.onItemClick(pos, it)
				}
			}
			
			override fun onClickMore(pos : Int, it : View)
			{
				this@PlayQueueView.onItemMore(pos, it)
			}
			
			override fun onLongClick(pos : Int)
			{
				(mAdapter as ListingAdapter).toggleChecked(pos)
			}
			
			override fun onStartDragging(pos : Int)
			{
				// The drag flags only gate setNowPlaying scrolling and the CurrPlay paging in
				// requestListing.
				isDragging = true
			}
			
			override fun onStopDragging(pos : Int)
			{
				isDragging = false
			}
			
			override fun onItemMoved(fromPosition : Int, toPosition : Int)
			{
				// Each step of a drag sends its own swap request; the adapter has already
				// reordered the rows locally.
				requestPlayQueueSwap(fromPosition, toPosition)
			}
		}
		val mOnStartDragListener = object : OnStartDragListener
		{
			override fun onStartDrag(viewHolder : RecyclerView.ViewHolder)
			{
				// Drags are started through the touch helper created in
				// installAdapterToRecyclerView, so that method must have run first.
				mItemTouchHelper.startDrag(viewHolder)
			}
		}
		return PlayQueueAdapter(context, R.layout.row_layout, arrayList, mListingAdapterListener, mOnStartDragListener)
	}
	
	private fun installAdapterToRecyclerView()
	{
		mAdapter = getNewAdapter()
		mRecyclerView.adapter = mAdapter
		mAdapter.setRecyclerView(mRecyclerView)
		// The touch helper callback wraps the adapter, which performs the moves and reports them
		// back through onItemMoved.
		val callback : ItemTouchHelper.Callback = SimpleItemTouchHelperCallback(mAdapter)
		mItemTouchHelper = ItemTouchHelper(callback)
		mItemTouchHelper.attachToRecyclerView(mRecyclerView)
	}
	
	private fun setupRecyclerViewAdapter()
	{
		mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener()
		{
			override fun onScrolled(recyclerView : RecyclerView, dx : Int, dy : Int)
			{
				super.onScrolled(recyclerView, dx, dy)
				// After the last page nothing more is requested until reload resets the flag.
				if (endOfListing) return
				val lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition()
				// Requests only when no HTTP request is running and the end is near: with 100
				// items and the last visible at 72, 100 <= 102 triggers the next page.
				if (!HttpRequestPostJson.isAnyInProgress() &&
					(mAdapter.itemCount <= (lastVisibleItem + visibleThreshold)))
				{
					requestListing()
				}
			}
			
			override fun onScrollStateChanged(recyclerView : RecyclerView, newState : Int)
			{
			}
		})
		// The layout manager is kept in a field because the scroll listener and
		// recalculateSpanCount both use it.
		gridLayoutManager = getGridLayoutManager()
		mRecyclerView.layoutManager = gridLayoutManager
		mRecyclerView.addItemDecoration(ListingItemDecoration(context, gridLayoutManager,R.drawable.divider_1dp_lightgray))
		installAdapterToRecyclerView()
	}
	
	internal fun reload()
	{
		val url = Util.loadSharedPreferences(context, "url")
		// Without a server url nothing is cleared and no request is sent.
		if (url.isNullOrBlank()) return
		endOfListing = false
		// Raising the generation makes any page still in flight fail the generation check and be
		// ignored.
		listingGeneration++
		arrayList.clear()
		// Selections refer to positions in the old list, so they are cleared along with it.
		mAdapter.clearCheckedItems(false)
		mRecyclerView.scrollToPosition(0)
		mAdapter.notifyDataSetChanged()
		requestListing()
	}
	
	internal fun getArrayDictFromListing(jsonArray : JSONArray) : ArrayList<Dictionary>
	{
		// Each JSON object becomes one Dictionary, with every key copied through getString and
		// stored as a string, in array order.
		val newListArray : ArrayList<Dictionary> = ArrayList(jsonArray.length())
		for (i in 0 until jsonArray.length())
		{
			val json_tmp = jsonArray.getJSONObject(i)
			val tmp_dict = Dictionary()
			val k = json_tmp.keys()
			while (k.hasNext())
			{
				val q = k.next()
				val qv = json_tmp.getString(q)
				tmp_dict.addString(q, qv)
			}
			newListArray.add(tmp_dict)
		}
		return newListArray
	}
	
	fun dictGetIntList(arrDic : ArrayList<Dictionary>, key : String = "ID") : ArrayList<Int>
	{
		// One int per Dictionary, read from the given key, in the same order as the input.
		val rs = ArrayList<Int>()
		for (i in arrDic.indices)
		{
			rs.add(arrDic[i].getStringToInt(key))
		}
		return rs
	}
	
	private fun requestListing()
	{
		val jObjSend = HttpRequestPostJson.buildJsonObjectCmd1(context, "Play", "List")
		val ts = Util.loadSharedPreferences(context, "ts")?.toIntOrNull() ?: -1
		jObjSend.put("TS", ts)
		// The request starts at the current list size, so each reply is appended after the rows
		// already held.
		jObjSend.put("Index", arrayList.size)
		jObjSend.put("LoadAll", loadPartially <= 0)
		// The page count is never below 25: loadPartially 0 sends 25 with LoadAll true, and 1000
		// sends 1000.
		jObjSend.put("PageCnt", max(loadPartially, 25))
		// The generation and start index are captured now and compared when the reply arrives.
		val generation = listingGeneration
		val index = arrayList.size
		val requestListener = object : HHttpRequestPostJsonListener
		{
			override fun httpRequestComplete(parsingJsonObj : JSONObject)
			{
				// A page asked for twice, or before the last reload, is dropped.
				if (generation != listingGeneration || index != arrayList.size) return
				val success = parsingJsonObj.optBoolean("success")
				// A failed reply that carries a new TS means the queue changed on the server; the
				// timestamp is stored and a full reload is posted.
				if (!success || parsingJsonObj.opt("Result") !is JSONArray)
				{
					val newTs = parsingJsonObj.optString("TS")
					if (newTs.isNotEmpty())
					{
						Util.saveSharedPreferences_string(context, "ts", parsingJsonObj.optString("TS"))
						post { reload() }
					}
					return
				}
				source = parsingJsonObj.optString("Src")
				// The exact string "Music DB" enables the song-database actions.
				isSourceMusicDB = (source == "Music DB")
				setTitle()
				// Remembering this TS lets later visibility checks and newTs skip a reload when
				// nothing changed.
				lastTsViewed = parsingJsonObj.optInt("TS")
				val jArray = parsingJsonObj.getJSONArray("Result")
				val newListArray : ArrayList<Dictionary> = getArrayDictFromListing(jArray)
				arrayList.addAll(newListArray)
				Util.saveSharedPreferences_string(context, "ts",parsingJsonObj.optString("TS"))
				// Only the appended range is announced, so rows already shown keep their
				// positions.
				mAdapter.notifyItemRangeInserted(arrayList.size - newListArray.size, newListArray.size)
				if (parsingJsonObj.optInt("Total") <= arrayList.size) endOfListing = true
				// Keeps fetching, one posted request per page, until the song now playing is
				// loaded: with CurrPlay 120 and 50 rows, another page is requested.
				if (!isDragging && arrayList.size < parsingJsonObj.optInt("CurrPlay") && !endOfListing)
				{
					this@PlayQueueView.post { this@PlayQueueView.requestListing() }
				}
			}
			
			override fun httpRequestError()
			{
				// Only a toast is shown; endOfListing stays false, so scrolling can try the page
				// again.
				val errorMsg : String = resources.getString(R.string.Request_Error_Msg)
				Util.toast(context, errorMsg, Toast.LENGTH_LONG)
			}
		}
		HttpRequestPostJson.buildDefault(context, jObjSend, requestListener)
	}
	
	private fun doSearchCoverArtFromInfoView(infoView : OverlayInfoView, keyword : String, artist : String)
	{
		val mainActivity = Util.getMainActivity(context)!!
		// Inflated into overlayWindow without attaching, then added by hand below after its
		// handlers are set.
		val overlaySearchCoverArt = LayoutInflater.from(context).inflate(R.layout.overlay_searchcoverart, overlayWindow, false) as OverlaySearchCoverArt
		overlaySearchCoverArt.setSearchKeyword(keyword)
		overlaySearchCoverArt.setSearchArtist(artist)
		overlaySearchCoverArt.setFromListing(MusicXDefs.Listing.Song)
		overlaySearchCoverArt.setShowFragmentExtraHandler(CloseNowPlayAction(mainActivity))
		// The close handler receives the info view that was taken off the overlay before this
		// search view was opened.
		overlaySearchCoverArt.setCloseHandler(CoverArtCloseHandler(mainActivity, this, overlaySearchCoverArt, infoView))
		overlayWindow.addView(overlaySearchCoverArt)
		overlayWindow.visibility = VISIBLE
	}
	
	private fun doSongInfo(pos : Int)
	{
		val overlayInfoView = LayoutInflater.from(context).inflate(R.layout.overlay_info, overlayWindow, false) as OverlayInfoView
		overlayWindow.addView(overlayInfoView)
		overlayWindow.visibility = VISIBLE
		// didChange from the info view triggers a full reload; otherwise the list is left as it
		// is.
		overlayInfoView.setCloseHandler { didChange ->
			overlayWindow.visibility = GONE
			overlayWindow.removeView(overlayInfoView)
			if (didChange)
			{
				reload()
			}
		}
		// The info view is removed before the cover-art search is shown in the same overlay.
		overlayInfoView.setCovarArtSearchRequestHandler { infoView, keyword, artist ->
			overlayWindow.removeView(infoView)
			doSearchCoverArtFromInfoView(infoView, keyword, artist)
		}
		overlayInfoView.startSongPlayQueue(pos)
	}
	
	private fun requestPlaySong(pos : Int)
	{
		val jObjSend = HttpRequestPostJson.buildJsonObjectCmd1(context, "Play", "Index")
		jObjSend.put("Index", pos)
		val mListener = object : HHttpRequestPostJsonListener
		{
			override fun httpRequestComplete(parsingJsonObj : JSONObject)
			{
				// Only failures are reported; a successful reply changes nothing in this view.
				if (!parsingJsonObj.optBoolean("success"))
				{
					Util.toast(context, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
				}
			}
			
			override fun httpRequestError()
			{
				val errorMsg : String = resources.getString(R.string.Request_Error_Msg)
				Util.toast(context, errorMsg, Toast.LENGTH_LONG)
			}
		}
		HttpRequestPostJson.buildDefault(context, jObjSend, mListener)
	}
	
	private fun requestPlayQueueSwap(fromPosition : Int, toPosition : Int)
	{
		val jObjSend = HttpRequestPostJson.buildJsonObjectCmd1(context, "Play", "Swap")
		jObjSend.put("Src", fromPosition)
		jObjSend.put("Dst", toPosition)
		val requestListener = object : HHttpRequestPostJsonListener
		{
			override fun httpRequestComplete(parsingJsonObj : JSONObject)
			{
				val success = parsingJsonObj.optBoolean("success")
				if (success)
				{
					// Storing the server's new TS marks the locally reordered list as current, so
					// newTs and visibility checks do not reload it; a missing TS gives -1.
					lastTsViewed = parsingJsonObj.optInt("TS", -1)
				} else
				{
					Util.toast(context, parsingJsonObj.optString("msg"), Toast.LENGTH_LONG)
				}
			}
			
			override fun httpRequestError()
			{
				val errorMsg : String = resources.getString(R.string.Request_Error_Msg)
				Util.toast(context, errorMsg, Toast.LENGTH_LONG)
			}
		}
		// The url is read straight from preferences with a non-null assertion, so one must be
		// stored before a drag swaps rows.
		HttpRequestPostJson(Util.loadSharedPreferences(context, "url")!!, 0, jObjSend, requestListener)
	}
	
	fun setNowPlaying(position : Int)
	{
		// The adapter's marker is updated even while dragging or hidden; only the scroll is
		// skipped.
		mAdapter.nowPlaying = position
		if (isDragging) return
		if (!viewIsInvisible)
		{
			mRecyclerView.scrollToPosition(position)
		}
	}
	
	fun doAddToPlaylist(arrayDict : ArrayList<Dictionary>)
	{
		val mainActivity = Util.getMainActivity(context)!!
		// Closes the now-playing screen first so the playlist selector fragment is shown in its
		// place.
		mainActivity.closeNowPlay()
		mainActivity.addAndShowFragment(
			PlayListFragment.newSelectorInstance(mainActivity, Bundle())
			{ dict ->
				if (dict.size > 0)
				{
					val jObjSend = HttpRequestPostJson.buildJsonObjectCmd2(context, "Playlist", "Add", "Song")
					jObjSend.put("PlsID", dict.getStringToInt("ID"))
					// The playlist receives the values under each entry's "Song" key, not its
					// "ID".
					val idsToAdd = JSONArray(dictGetIntList(arrayDict, "Song"))
					jObjSend.put("IDs", idsToAdd)
					HttpRequestPostJson.buildLoading(context, jObjSend, AddToPlaylistListener(this, idsToAdd, mainActivity)).start()
				} else
				{
					mainActivity.showPlayQueue()
				}
			})
	}
	
	internal fun doRemoveSelected(indices : Array<Int>)
	{
		val jObjSend = HttpRequestPostJson.buildJsonObjectCmd1(context, "Play", "Del")
		// Sorts the array passed in, in place, so the server gets the positions in ascending
		// order.
		indices.sort()
		jObjSend.put("Indexes", JSONArray(indices))
		jObjSend.put("EventID", Global.getEventId(context))
		val listener = object : HHttpRequestPostJsonListener
		{
			override fun httpRequestComplete(parsingJsonObj : JSONObject)
			{
				// The success field is compared as the string "true" here, not read with
				// optBoolean.
				if (parsingJsonObj.optString("success") == "true")
				{
					Util.toast(context, String.format("Removed %d Songs", indices.size), Toast.LENGTH_LONG)
					// The whole list is reloaded afterwards so positions match the server's queue
					// again.
					reload()
				} else
				{
					val msg = parsingJsonObj.optString("msg", "Unknown error")
					Util.toast(context, msg, Toast.LENGTH_LONG)
				}
			}
			
			override fun httpRequestError()
			{
				Util.toast(context, "Unknown error", Toast.LENGTH_LONG)
			}
		}
		HttpRequestPostJson.buildLoading(context, jObjSend, listener).start()
	}
	
	private fun doQuerySongRequest(sql : String, listener : BaseFragment.QuerySongResultListener)
	{
		val jObjSend = HttpRequestPostJson.buildJsonObjectCmd1(context.applicationContext, "Query", "Song")
		// The flags and SQL text are sent as given; the reply is handled by
		// SongQueryResponseListener, which calls the given listener.
		jObjSend.put("As", true)
		jObjSend.put("Al", false)
		jObjSend.put("Sql", sql)
		WLog.e("doQuerySongRequest : $jObjSend")
		HttpRequestPostJson.buildLoading(
			context.applicationContext, jObjSend, SongQueryResponseListener(listener, this))
			.start()
	}
	
	private fun doPlayRelatedGetMenuDetails(dictSong : Dictionary, dictSongInfo : Dictionary)
	{
		val artistID = dictSongInfo.getStringToInt("ArtistID")
		val albumID = dictSongInfo.getStringToInt("AlbumID")
		val composerID = dictSongInfo.getStringToInt("ComposerID")
		val genreID = dictSongInfo.getStringToInt("GenreID")
		// The four counts run one after another; a failed query shows a toast and stops the chain,
		// so later counts are not requested. The last count opens the related-play dialog.
		getArtistSongCount(artistID, this) { artistSongCount ->
			getAlbumSongCount(albumID, this, AlbumCountHandler(this, artistSongCount, albumID, composerID, genreID, artistID))
		}
	}
	
	private fun getArtistSongCount(i : Int, view : PlayQueueView, function : (Int) -> Unit)
	{
		// When devIsDelDB is true the count leaves out songs marked deleted; otherwise the filter
		// string is empty.
		val isDelDb = if (Global.devIsDelDB == true) "and IsDel=0" else ""
		view.doQuerySongRequest(
			"select count(*) as cnt from Song where ArtistID=" + i + " " + isDelDb, ArtistSongCountListener(function, view))
	}
	
	private fun getAlbumSongCount(i : Int, view : PlayQueueView, function : (Int) -> Unit)
	{
		val isDelDb = if (Global.devIsDelDB == true) "and IsDel=0" else ""
		view.doQuerySongRequest(
			"select count(*) cnt from Song where AlbumID=" + i + " " + isDelDb, AlbumSongCountListener(function, view))
	}
	
	internal fun getComposerSongCount(i : Int, view : PlayQueueView, function : (Int) -> Unit)
	{
		val isDelDb = if (Global.devIsDelDB == true) "and IsDel=0" else ""
		view.doQuerySongRequest(
			"select count(*) cnt from Song where ComposerID=" + i + " " + isDelDb, ComposerSongCountListener(function, view))
	}
	
	internal fun getGenreSongCount(i : Int, view : PlayQueueView, function : (Int) -> Unit)
	{
		val isDelDb = if (Global.devIsDelDB == true) "and IsDel=0" else ""
		view.doQuerySongRequest(
			"select count(*) cnt from Song where GenreID=" + i + " " + isDelDb, GenreSongCountListener(function, view))
	}
	
	private fun doPlayRelated(dict : Dictionary)
	{
		// Play-related needs the song database and a positive song id; anything else returns
		// without a request.
		if (!isSourceMusicDB || dict.getStringToInt("Song") <= 0)
		{
			return
		}
		val isDelDb = if (Global.devIsDelDB == true) "and IsDel=0" else ""
		// Looks up the four grouping ids of the song row whose rowid equals the entry's "Song"
		// value.
		val sql = "select ArtistID,AlbumID,ComposerID,GenreID from Song where rowid=" + dict.getStringToInt(
			"Song") + " " + isDelDb
		doQuerySongRequest(sql, object : BaseFragment.QuerySongResultListener
		{
			override fun onResult(listDic : ArrayList<Dictionary>)
			{
				// If the song row is not found nothing happens and no message is shown.
				if (listDic.isNotEmpty())
				{
					doPlayRelatedGetMenuDetails(dict, listDic[0])
				}
			}
			
			override fun onFail(msg : String)
			{
				Util.toast(context, msg, Toast.LENGTH_LONG)
			}
		})
	}
	
	/**
	 * Built as a field so its menu setup and item handling are separate handler objects that get
	 * this view.
	 */
	private val topCtxMenuHandler = View.OnClickListener {
		buildItemContextPopupNavView(R.menu.playqueue_topctx, MenuSetupHandler(this), TopCtxMenuItemHandler(this, context))?.let {
			// The menu drops down under the top context menu button.
			it.showAsDropDown(topContextMenu, 0, 0, Gravity.BOTTOM)
		}
	}
}
