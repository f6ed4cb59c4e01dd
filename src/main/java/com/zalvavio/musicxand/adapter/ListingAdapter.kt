/*
 * RecyclerView adapter that shows a shared list of Dictionary rows as a one-column list or as a
 * grid, tracks checked positions, supports drag reordering and swipe removal, and fills in missing
 * artist subtitles by sending SQL queries to the server as JSON. onBindViewHolder drives each row
 * through four steps: CD number, layout, click listeners and icon; spanCount chooses the list or
 * grid branch in each step. checkedItems stores plain positions, so every move or removal of items
 * must remap it as well. Drag state is built up in onItemMove and reported once in itemDragEnded.
 * Most notify calls are posted through a Handler, so they run on a later pass of the caller's
 * looper.
 */
package com.zalvavio.musicxand.adapter

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.helper.ItemTouchHelperAdapter
import com.zalvavio.musicxand.helper.OnStartDragListener

import java.lang.ref.WeakReference
import java.util.Collections

import org.json.JSONArray
import org.json.JSONObject

/**
 * items is modified in place by moves, removals and artist lookups, so the caller's list changes
 * with the adapter. rowView is the layout resource inflated for every holder. When
 * mDragStartListener is null, this class installs the long-click listeners itself; otherwise long
 * presses are not wired here.
 */
open class ListingAdapter(protected val context: Context, protected val rowView: Int, protected val items: ArrayList<Dictionary>, protected val mAdapterInterface: ListingAdapterInterface, protected val mDragStartListener: OnStartDragListener? = null)
    : RecyclerView.Adapter<ListingAdapterItemViewHolder>(), ItemTouchHelperAdapter {

    /**
     * While true, setViewHolderIcon shows a placeholder instead of loading images;
     * setFastScrollModeOff clears it and reloads the visible rows.
     */
    protected var isFastScrolling = false
    /**
     * A weak reference keeps the adapter from holding the view alive. It stays null until
     * setRecyclerView is called, and until then anchor updates and icon reloads on attached rows
     * do nothing.
     */
    protected var weakRecyclerView: WeakReference<RecyclerView>? = null

    // checked items
    protected val checkedItems = HashSet<Int>()

    // number of grid columns; 1 or less shows the list layout
    private var mSpanCount : Int = 1
    /**
     * Changing the span count switches every row between the list and grid branches, so the whole
     * data set is refreshed, posted rather than run during the current call.
     */
    var spanCount : Int
        get() = mSpanCount
        set(value) {
            mSpanCount = value
            Handler().post {
                notifyDataSetChanged()
            }
        }

    /**
     * Only the Album listing triggers the artist lookup in CheckAndGetArtist.
     */
    protected var m_Listing = MusicXDefs.Listing.Album
    /**
     * Path segment placed between the stored image base URL and the row ID; the default matches
     * the Album entry in listingToImageTag.
     */
    protected var imageTag = "/Album/"

    // right-click-menu target item position
    protected var ctxMenuAnchordPosition = -1

    // drag operation properties
    private var dragFrom = -1
    /**
     * dragFrom keeps the first source position of a drag gesture and dragTo the latest target; -1
     * means no move has happened yet.
     */
    private var dragTo = -1

    /**
     * Must be called before context-menu anchors and fast-scroll icon reloads can reach the rows
     * on screen.
     */
    fun setRecyclerView(view: RecyclerView) {
        weakRecyclerView = WeakReference(view)
    }

    /**
     * The array follows HashSet iteration order, not ascending position order.
     */
    fun getCheckedItems(): Array<Int> {
        return checkedItems.toTypedArray()
    }

    val checkedCount: Int
        get() = checkedItems.size

    // check position range
    private fun isPositionValid(pos: Int): Boolean {
        // Valid positions are 0 to itemCount - 1; every position-based mutator returns early on
        // anything else.
        if (pos >= 0 && pos < itemCount)
            return true
        val e = Exception(String.format("invalid position %d (itemCount = %d)", pos, itemCount))
        return false
    }

    /**
     * Adding a position that is already checked changes nothing, because checkedItems is a set.
     */
    fun setChecked(pos: Int, notify: Boolean = true) {
        if (!isPositionValid(pos)) return
        checkedItems.add(pos)
        if (notify)
            Handler().post {
                notifyItemChanged(pos)
            }
    }

    fun unsetChecked(pos: Int, notify: Boolean = true) {
        if (!isPositionValid(pos)) return
        checkedItems.remove(pos)
        if (notify)
            Handler().post {
                notifyItemChanged(pos)
            }
    }

    /**
     * Flips membership, so calling this twice on the same position restores the original state.
     */
    fun toggleChecked(pos: Int, notify: Boolean = true) {
        if (!isPositionValid(pos)) return
        if (checkedItems.contains(pos))
            checkedItems.remove(pos)
        else
            checkedItems.add(pos)
        if (notify)
            Handler().post {
                notifyItemChanged(pos)
            }
    }

    fun clearCheckedItems(notify: Boolean = true) {
        checkedItems.clear()
        if (notify)
            Handler().post {
                notifyDataSetChanged()
            }
    }

    fun hasCheckedItems(): Boolean {
        return (checkedItems.size > 0)
    }

    /**
     * Rebuilds the set as every current position, so 3 items give {0, 1, 2}.
     */
    fun setAllChecked(notify: Boolean = true) {
        checkedItems.clear()
        for (i in 0 until itemCount)
            checkedItems.add(i)
        if (notify)
            Handler().post {
                notifyDataSetChanged()
            }
    }

    /**
     * Positions index items directly, so this is only correct while checkedItems is kept in step
     * with moves and removals. The result order follows set iteration.
     */
    fun getCheckedDictArray(): ArrayList<Dictionary> {
        val arrDict = ArrayList<Dictionary>(checkedCount)
        for (i in checkedItems)
            arrDict.add(items[i])
        return arrDict
    }

    /**
     * The position is remembered so a later bind shows the anchor on the right row. A holder
     * already on screen is updated directly, and hiding always resets the remembered position to
     * -1.
     */
    fun setItemCtxMenuAnchorVisible(pos: Int, visible: Boolean) {
        if (!isPositionValid(pos)) return

        ctxMenuAnchordPosition = if (visible) pos else -1
        weakRecyclerView?.let {
            it.get()?.let { view ->
                view.findViewHolderForAdapterPosition(pos)?.let { vh ->
                    val holder = vh as ListingAdapterItemViewHolder
                    holder.ctxmenuAnchor.visibility = if (visible) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * A listing missing from the map gives an empty tag.
     */
    fun setImageTag(listing: MusicXDefs.Listing) {
        m_Listing = listing
        imageTag = listingToImageTag[listing] ?: ""
    }

    // create view holder
    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListingAdapterItemViewHolder {
        // The adapter is passed to the holder along with the inflated row.
        return ListingAdapterItemViewHolder(LayoutInflater.from(parent.context).inflate(rowView, parent, false), this)
    }

    // item count
    public override fun getItemCount(): Int {
        return items.size
    }

    // set cd number (if available)
    open fun setViewHolderCdNum(holder: ListingAdapterItemViewHolder, position: Int) {
        // CdNumber "2" shows "[CD2]", "0" or any negative value shows the CDNUM_All string, and a
        // missing or non-numeric value hides the field.
        val cdNum = items[position].getObject("CdNumber")
        if (cdNum != null) {
            val num = cdNum.toString().toIntOrNull()
            if (num != null) {
                holder.numbar.text = if (num < 1) context.resources.getString(R.string.CDNUM_All) else "[CD$num]"
                holder.numbar.visibility = View.VISIBLE
            }
            else
                holder.numbar.visibility = View.GONE
        }
        else
            holder.numbar.visibility = View.GONE
    }

    // get array dict from listing
    fun getArrayDictFromListing(jsonArray: JSONArray): ArrayList<Dictionary> {
        // Each object's values are read with getString and stored as strings. A non-object array
        // element makes getJSONObject throw; doQuerySongRequest catches that and reports it
        // through onFail.
        val lstArrayMap = ArrayList<Dictionary>(jsonArray.length())
        for (i in 0 until jsonArray.length()) {
            val jsonobject = jsonArray.getJSONObject(i)
            val newMap = Dictionary()
            val iter = jsonobject.keys()
            while (iter.hasNext()) {
                val key = iter.next()
                val value = jsonobject.getString(key)
                newMap.addString(key, value)
            }
            lstArrayMap.add(newMap)
        }
        return lstArrayMap
    }

    // query listing
    interface QuerySongResultListener {
        fun onResult(listDic: ArrayList<Dictionary>)
        fun onFail(msg: String)
    }
    /**
     * Sends a Query/Song command carrying the SQL text. A false or missing "success" goes to
     * onFail with the server "msg". An array "Result" is converted to dictionaries, and any other
     * "Result" yields an empty list.
     */
    fun doQuerySongRequest(sql: String, listener: QuerySongResultListener) {
        val jsonObj = HttpRequestPostJson.buildJsonObjectCmd1(context.applicationContext, "Query", "Song")
        jsonObj.put("As", true)
        jsonObj.put("Sql", sql)
        HttpRequestPostJson.buildDefault(context.applicationContext, jsonObj, object : HttpRequestPostJson.HHttpRequestPostJsonListener {

            public override fun httpRequestComplete(jObj: JSONObject) {
                if (!jObj.optBoolean("success", false)) {
                    val errCode = jObj.optString("msg", "unknown error")
                    listener.onFail(errCode)
                    return
                }
                if (jObj.opt("Result") is JSONArray)
                    try {
                        val listDic = ArrayList<Dictionary>(jObj.getJSONArray("Result").length())
                        listDic.addAll(getArrayDictFromListing(jObj.getJSONArray("Result")))
                        listener.onResult(listDic)
                    }
                    catch (ex: Exception) {
                        listener.onFail("error: " + ex.message)
                    }
                else
                    listener.onResult(ArrayList(0))
            }

            public override fun httpRequestError() {
                listener.onFail("communication error.")
            }
        })
    }

    /**
     * The item at pos is checked for the same album ID both before the request and inside the
     * callback, because the list can be reordered, trimmed or replaced while the request is
     * outstanding. Only a single-row answer is used.
     */
    fun GetArtistName(pos: Int, iAlbumID: Int, iArtistID: Int, blAlbumArtist: Boolean) {
        if (iAlbumID <= 0 || iArtistID <= 0 || pos >= items.size) {
            return
        }
        if (iAlbumID != items[pos].getStringToInt("ID")) {
            return
        }

        // The table is chosen by the flag, and the numeric ID is joined into the SQL text.
        val sql_query = "select Name from " + (if (blAlbumArtist) "AlbumArtist" else "Artist") + " where rowid=" + iArtistID

        doQuerySongRequest(sql_query, object : ListingAdapter.QuerySongResultListener {
            override fun onResult(listDic: ArrayList<Dictionary>) {
                if (listDic.size != 1) {
                    return
                }

                if (pos >= items.size) {
                    return
                }
                if (iAlbumID != items[pos].getStringToInt("ID")) {
                    return
                }

                val dictTmp = items[pos]
                // Storing the name under "Bot" makes the next bind show it as the subtitle and
                // stops further lookups for this row.
                dictTmp.addObject("Bot", listDic[0].getString("Name") as Any)
                items[pos] = dictTmp
                WLog.e("********** pos = " + pos + ", AlbumID = " + iAlbumID + ", Table = " + (if (blAlbumArtist) "AlbumArtist" else "Artist") + ", Name = [ " + listDic[0].getString("Name") + " ]")
                notifyItemChanged(pos)
            }
            override fun onFail(msg: String) {
            }
        })
    }

    /**
     * Asks for up to two distinct artist IDs on the album's non-deleted songs; two rows are enough
     * to tell one artist from several. With one ID, the name is fetched. With several Artist IDs,
     * the lookup is retried against AlbumArtist, and several AlbumArtist IDs produce the
     * translated "Various".
     */
    fun GetArtistID(pos: Int, iAlbumID: Int, blAlbumArtist: Boolean) {
        if (iAlbumID <= 0 || pos >= items.size) {
            return
        }
        if (iAlbumID != items[pos].getStringToInt("ID")) {
            return
        }

        var sql_query = "select distinct "
        if (blAlbumArtist)
            sql_query += "AlbumArtistID as ID from Song where AlbumID="
        else
            sql_query += "ArtistID as ID from Song where AlbumID="
        sql_query += iAlbumID.toString() + " and IsDel=0 limit 2"
        doQuerySongRequest(sql_query, object : ListingAdapter.QuerySongResultListener {
            override fun onResult(listDic: ArrayList<Dictionary>) {
                // With no rows, "Bot" stays null, so every later bind of this row sends the query
                // again.
                if (listDic.size <= 0) {
                    return
                }

                if (listDic.size == 1) {
                    GetArtistName(pos, iAlbumID, listDic[0].getStringToInt("ID"), blAlbumArtist)
                }
                else if (blAlbumArtist) {
                    if (pos >=  items.size) {
                        return;
                    }
                    if (iAlbumID != items[pos].getStringToInt("ID")) {
                        return;
                    }
                    val dictTmp = items[pos]
                    dictTmp.addObject("Bot", Util.getTranslatedText(context, "Various") as Any)
                    items[pos] = dictTmp
                    WLog.e("********** pos = " + pos + ", AlbumID = " + iAlbumID + ", Name = Various")
                    notifyItemChanged(pos)
                }
                else {
                    // For example, album 12 with songs by artists 5 and 7 comes here and asks
                    // again with blAlbumArtist true. If all of its songs share album artist 9,
                    // GetArtistName(pos, 12, 9, true) follows.
                    GetArtistID(pos, iAlbumID, true)
                }
            }
            override fun onFail(msg: String) {
            }
       })
   }

    /**
     * Called from both layout branches whenever a row has no "Bot"; other listings never query.
     */
    fun CheckAndGetArtist(pos: Int) {
        if (m_Listing != MusicXDefs.Listing.Album || pos >= items.size) {
            return;
        }
        GetArtistID(pos, items[pos].getStringToInt("ID"), false);
    }

    /**
     * The list branch shows span1 and hides span2. The subtitle line starts hidden and is shown
     * again if a "Bot" value or a positive "Time" exists. A null "Bot" fires a new async lookup on
     * each rebind until one succeeds.
     */
    open fun setViewHolderLayoutAsList(holder: ListingAdapterItemViewHolder, position: Int) {
        holder.span2.visibility = View.GONE
        holder.span1.visibility = View.VISIBLE

        holder.title.text = items[position].getString("Top")
        holder.linearSubTitle.visibility = View.GONE
        if (items[position].getObject("Bot") == null) {
            CheckAndGetArtist(position)
        }
        else {
            holder.linearSubTitle.visibility = View.VISIBLE
            holder.subTitle.text = items[position].getString("Bot")
        }

        if (items[position].getObject("Time") != null) {
            // "Time" is a duration in seconds formatted by Util.formatDuration; zero or negative
            // values leave the right subtitle as it was.
            val duration_in_second = items[position].getStringToInt("Time")
            if (duration_in_second > 0) {
                holder.linearSubTitle.visibility = View.VISIBLE
                holder.subTitleRight.text = Util.formatDuration(duration_in_second)
            }
        }

        // set check mark
        if (hasCheckedItems()) {
            val color = Color.parseColor("#000000")
            holder.numbar.setTextColor(color)
            holder.title.setTextColor(color)
            holder.subTitle.setTextColor(color)

            if (checkedItems.contains(position))
                holder.checkCover.visibility = View.VISIBLE
            else
                holder.checkCover.visibility = View.GONE
        }
        else
            holder.checkCover.visibility = View.GONE

        // set anchor for context menu (right click menu)
        if (position == ctxMenuAnchordPosition)
            holder.ctxmenuAnchor.visibility = View.VISIBLE
        else
            holder.ctxmenuAnchor.visibility = View.GONE
    }

    /**
     * The grid branch sizes the cover image, check overlay and title width from a span width
     * derived from spanCount. The layout-param casts require those views to sit in the
     * LinearLayout and FrameLayout parents named here. The margins are raw layout values, so they
     * are in pixels.
     */
    open fun setViewHolderLayoutAsGrid(holder: ListingAdapterItemViewHolder, position: Int) {
        val spanWidth = MusicXDefs.getCoverViewSpanWidth(spanCount)

        val params_0 = holder.title2.layoutParams as LinearLayout.LayoutParams
        params_0.width = spanWidth
        holder.title2.layoutParams = params_0

        val params_1 = holder.imageView2.layoutParams as FrameLayout.LayoutParams
        params_1.width = spanWidth
        params_1.height = spanWidth
        holder.imageView2.layoutParams = params_1

        val params_2 = holder.span2.layoutParams as LinearLayout.LayoutParams
        params_2.leftMargin = 10
        params_2.rightMargin = 10
        holder.span2.layoutParams = params_2

        val params_3 = holder.checkCover2.layoutParams as FrameLayout.LayoutParams
        params_3.width = spanWidth
        params_3.height = spanWidth
        holder.checkCover2.layoutParams = params_3

        holder.span1.visibility = View.GONE
        holder.span2.visibility = View.VISIBLE

        holder.title2.text = items[position].getString("Top")
        if (items[position].getObject("Bot") == null) {
            holder.subTitle2.visibility = View.GONE
            CheckAndGetArtist(position)
        }
        else {
            holder.subTitle2.visibility = View.VISIBLE
            holder.subTitle2.text = items[position].getString("Bot")
        }

        // set check mark
        if (hasCheckedItems()) {
            val color = Color.parseColor("#000000")
            holder.title2.setTextColor(color)
            holder.subTitle2.setTextColor(color)

            if (checkedItems.contains(position))
                holder.checkCover2.visibility = View.VISIBLE
            else
                holder.checkCover2.visibility = View.GONE
        }
        else
            holder.checkCover2.visibility = View.GONE
    }

    /**
     * Any spanCount above 1 uses the grid; 1 or less uses the list.
     */
    fun setViewHolderLayout(holder: ListingAdapterItemViewHolder, position: Int) {
        if (spanCount > 1)
            setViewHolderLayoutAsGrid(holder, position)
        else
            setViewHolderLayoutAsList(holder, position)
    }

    /**
     * Click handlers read adapterPosition at click time, so they stay correct after moves, and
     * they ignore NO_POSITION. The long-click handler uses the position captured at bind time.
     */
    open fun setViewHolderClickListenersAsList(holder: ListingAdapterItemViewHolder, position: Int) {
        holder.span1.setOnClickListener { v ->
            WLog.e("span1.setOnClickListener : " + hasCheckedItems())
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION)
                mAdapterInterface.onClick(pos, v)
        }
        if (mDragStartListener == null) {
            holder.span1.setOnLongClickListener { v ->
                mAdapterInterface.onLongClick(position)
                true
            }
        }
        holder.more.setOnClickListener { v ->
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION)
                mAdapterInterface.onClickMore(pos, v)
        }
    }

    /**
     * Every grid handler uses the position captured at bind time. Tapping the check overlay goes
     * through onLongClick, the same path a long press on the image takes.
     */
    open fun setViewHolderClickListenersAsGrid(holder: ListingAdapterItemViewHolder, position: Int) {
        holder.linearSubTitle2.setOnClickListener { v -> mAdapterInterface.onClick(position, v) }
        holder.imageView2.setOnClickListener { v ->
            WLog.e("imageView2.setOnClickListener : " + hasCheckedItems())
            mAdapterInterface.onClick(position, v)
        }
        if (mDragStartListener == null) {
            holder.linearSubTitle2.setOnLongClickListener { v ->
                mAdapterInterface.onClickMore(position, v)
                true
            }
            holder.imageView2.setOnLongClickListener { v ->
                mAdapterInterface.onLongClick(position)
                true
            }
        }
        holder.checkCover2.setOnClickListener { v -> mAdapterInterface.onLongClick(position) }
    }

    fun setViewHolderClickListeners(holder: ListingAdapterItemViewHolder, position: Int) {
        if (spanCount > 1)
            setViewHolderClickListenersAsGrid(holder, position)
        else
            setViewHolderClickListenersAsList(holder, position)
    }

    // set icon
    open fun setViewHolderIcon(holder: ListingAdapterItemViewHolder, position: Int) {
        // The icon URL is the stored "urlimg" base + imageTag + ID, such as base + "/Album/" +
        // "42". It is set even during fast scrolling so that a later loadIcon can use it.
        holder.iconUrl = Util.loadSharedPreferences(context, "urlimg") + imageTag + items[position].getString("ID")
        // The image view must match the branch chosen in setViewHolderLayout, so the same
        // spanCount test is repeated here.
        val iv = if (spanCount > 1) holder.imageView2 else holder.imageView
        if (isFastScrolling)
            iv.setImageResource(R.drawable.unknown)
        else
            holder.loadIcon()
    }

    // bind view holder
    public override fun onBindViewHolder(holder: ListingAdapterItemViewHolder, position: Int) {
        // The holder is reset first, then filled in a fixed order; setViewHolderIcon comes last
        // and relies on the span chosen by the layout step.
        holder.init()

        setViewHolderCdNum(holder, position)
        setViewHolderLayout(holder, position)
        setViewHolderClickListeners(holder, position)
        setViewHolderIcon(holder, position)
    }

    fun itemDragStarted(pos: Int)  {
        WLog.e("pos $pos drag started")
        mAdapterInterface.onStartDragging(pos)
    }

    /**
     * If no move was recorded, the press is treated as a long click. Otherwise one net move from
     * the first source to the last target is reported, so dragging 2→3→4 reports onItemMoved(2,
     * 4). Returning to the start reports nothing. Both fields are reset for the next gesture.
     */
    fun itemDragEnded(pos: Int) {
        WLog.e("pos $pos drag ended. from $dragFrom -> $dragTo")
        mAdapterInterface.onStopDragging(pos)
        if (dragFrom < 0 || dragTo < 0) {
            if (dragFrom < 0 && dragTo < 0) {
                if (isPositionValid(pos))
                    mAdapterInterface.onLongClick(pos)
            }
        }
        else if (dragFrom != dragTo)
            mAdapterInterface.onItemMoved(dragFrom, dragTo)
        dragFrom = -1
        dragTo = -1
    }

    /**
     * Moves the checked flag across two adjacent positions when exactly one of them is checked; if
     * both or neither are checked, the set is already right.
     */
    private fun swapChecks(posA : Int, posB: Int) {
        if (checkedItems.contains(posA) && !checkedItems.contains(posB)) {
            checkedItems.remove(posA)
            checkedItems.add(posB)
        }
        else if (checkedItems.contains(posB) && !checkedItems.contains(posA)) {
            checkedItems.remove(posB)
            checkedItems.add(posA)
        }
    }

    /**
     * Moves the item by adjacent swaps and carries its check along. Moving 1→3 swaps (1,2) then
     * (2,3). The downTo loop runs only when fromPosition is greater, so 3→1 swaps (3,2) then
     * (2,1).
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (!isPositionValid(fromPosition)) return false
        if (!isPositionValid(toPosition)) return false
        WLog.e("onItemMove $fromPosition -> $toPosition")
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(items, i, i + 1)
                swapChecks(i, i + 1)
            }
        }
        for (i in fromPosition downTo toPosition + 1) {
            Collections.swap(items, i, i - 1)
            swapChecks(i, i - 1)
        }

        Handler().post {
            notifyItemMoved(fromPosition, toPosition)
        }

        // set drag from/to positions
        if (dragFrom== -1) dragFrom = fromPosition
        dragTo = toPosition
        return true
    }

    // dismiss item
    override fun onItemDismiss(position: Int) {
        if (!isPositionValid(position)) return
        WLog.e("onItemDismiss position : $position")
        items.removeAt(position)
        checkedItems.remove(position)
        val shifted = checkedItems.map { if (it > position) it - 1 else it }
        checkedItems.clear()
        checkedItems.addAll(shifted)
        Handler().post {
            notifyItemRemoved(position)
        }
    }

    /**
     * Rows bound while fast scrolling got the placeholder, so every attached child reloads its
     * icon from the iconUrl already set on its holder.
     */
    open fun setFastScrollModeOff() {
        isFastScrolling = false
        weakRecyclerView?.let {
            it.get()?.let { recyclerView ->
                val iTo = recyclerView.childCount
                for (i in 0 until iTo) {
                    val view = recyclerView.getChildAt(i)
                    if (view != null) {
                        val viewHolder = recyclerView.getChildViewHolder(view) as ListingAdapterItemViewHolder?
                        if (viewHolder != null)
                            viewHolder.loadIcon()
                    }
                }
            }
        }
    }

    open fun setFastScrollModeOn() {
        isFastScrolling = true
    }

    /**
     * Maps each listing to its image path segment; AlbumCD shares "/Album/", and Playlist uses
     * "/Pls/".
     */
    companion object {

        // sub path images
        private val listingToImageTag = mapOf(
            MusicXDefs.Listing.Song to "/Song/",
            MusicXDefs.Listing.Album to "/Album/",
            MusicXDefs.Listing.AlbumCD to "/Album/",
            MusicXDefs.Listing.AlbumArtist to "/AlbumArtist/",
            MusicXDefs.Listing.Artist to "/Artist/",
            MusicXDefs.Listing.Genre to "/Genre/",
            MusicXDefs.Listing.Composer to "/Composer/",
            MusicXDefs.Listing.Mood to "/Mood/",
            MusicXDefs.Listing.Folder to "/Folder/",
            MusicXDefs.Listing.Playlist to "/Pls/"
        )
    }
}
