/*
 * Binds directory-listing rows from a list of Dictionary items, either as single-column rows or as
 * a multi-column cover grid, picking colours, icons and cover-art URLs from each item's type bits.
 * In list mode, song entries without a Duration are queued for a background info request. The
 * queue is drained one AsyncTask at a time, and each finished task writes its JSON into the item's
 * Dictionary and then starts the next. A token, bumped whenever the queue is reset (for example on
 * entering fast scrolling), lets late results from an old queue be discarded. Leaving fast
 * scrolling reloads icons and re-queues info for the visible rows.
 */
package com.zalvavio.musicxand.adapter

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.HttpSyncRequestPostJson
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.common.Util.hasAllBits
import com.zalvavio.musicxand.common.Util.itemTypeHasAllBits
import com.zalvavio.musicxand.fragment.BrowserFragment

import org.json.JSONObject

class BrowserListingAdapter(
    context: Context, rowView: Int,
    items: ArrayList<Dictionary>,
    mAdapterInterface: ListingAdapterInterface,
    private val parentFullPath: String,
) : ListingAdapter(context, rowView, items, mAdapterInterface, null) {
    /**
     * Pending adapter positions in FIFO order; it is also the lock under which infoRequestActive
     * and infoQueueToken change. requestInfo refuses duplicates.
     */
    private val infoRequestQueue = ArrayList<Int>(1000)
    /**
     * True while a chain of BackgroundInfoTasks is running, so a second chain is never started and
     * at most one request is in flight.
     */
    private var infoRequestActive = false
    /**
     * Each task copies this generation number when it starts; resetInfoQueue increments it, so
     * results of tasks started before a reset no longer match and are ignored.
     */
    private var infoQueueToken = 0

    /**
     * Builds the cover URL from the urlimg preference, choosing the Image or File segment, and
     * returns null when no base is loaded. Example: base B, isImage true and path Music/a.jpg give
     * B/Image/Music/a.jpg.
     */
    fun getFileCoverArtUrl(fullPath: String, isImage: Boolean): String? {
        val baseurl = Util.loadSharedPreferences(context, "urlimg")
        return baseurl?.let { "$it/${if (isImage) "Image" else "File"}/$fullPath" }
    }

    /**
     * Branches are tested top to bottom and the first match wins, so a type carrying several of
     * these masks gets the earliest icon. Types with bit 256 are resolved only by the inner list
     * and fall back to unknown there.
     */
    fun loadIcon(imageView: ImageView, type: Int) =
        imageView.setImageResource(when {
            type.hasAllBits(256) -> {
                when {
                    type.hasAllBits(512) -> R.drawable.ic2_hdd
                    type.hasAllBits(1024) -> R.drawable.ic2_usb
                    type.hasAllBits(2048) -> R.drawable.ic2_cd_play_rip
                    type.hasAllBits(4096) -> R.drawable.ic2_network
                    type.hasAllBits(8192) -> R.drawable.ic2_upnp
                    else -> R.drawable.unknown
                }
            }
            type.hasAllBits(1048576) -> R.drawable.isofile
            type.hasAllBits(2097152) -> R.drawable.isodir
            type.hasAllBits(32768) -> R.drawable.dir
            type.hasAllBits(524288) -> R.drawable.i_radio
            type.hasAllBits(458826) -> R.drawable.cue_song
            type.hasAllBits(196702) -> R.drawable.pls_song
            type.hasAllBits(393395) -> R.drawable.cue
            type.hasAllBits(131072) -> R.drawable.pls
            else -> R.drawable.unknown
        })

    /**
     * Sizes the grid cell for the current spanCount: the title gets that width, the image and
     * check cover become squares of that width, and fixed 10-pixel side margins are set. It runs
     * on every grid bind because holders are recycled.
     */
    private fun multiSpanResize(holder: ListingAdapterItemViewHolder) {
        val width = MusicXDefs.getCoverViewSpanWidth(spanCount)
        (holder.title2.layoutParams as LinearLayout.LayoutParams).let {
            it.width = width
            holder.title2.setLayoutParams(it)
        }
        (holder.imageView2.layoutParams as FrameLayout.LayoutParams).let {
            it.width = width
            it.height = width
            holder.imageView2.setLayoutParams(it)
        }
        (holder.span2.layoutParams as LinearLayout.LayoutParams).let {
            it.leftMargin = 10
            it.rightMargin = 10
            holder.span2.setLayoutParams(it)
        }
        (holder.checkCover2.layoutParams as FrameLayout.LayoutParams).let {
            it.width = width
            it.height = width
            holder.checkCover2.setLayoutParams(it)
        }
    }

    /**
     * Holders are recycled, so visibility, colours and listeners are reassigned on each bind after
     * holder.init(). Info is requested only in list mode, outside fast scrolling, for song types
     * still lacking Duration.
     */
    override fun onBindViewHolder(holder: ListingAdapterItemViewHolder, position: Int) {
        holder.init()
        val item = items[position]
        val type = item.getItemType()
        // The first matching bit wins, so an item with both masks set gets the first colour.
        val fontColor = when {
            type.hasAllBits(16777216) -> Color.parseColor("#003EFF")
            type.hasAllBits(33554432) -> Color.parseColor("#009A00")
            else -> Color.parseColor("#000000")
        }
        // Grid mode shows only the title, image and check cover; the subtitle stays hidden.
        if (spanCount > 1) {
            holder.span1.visibility = GONE
            holder.span2.visibility = VISIBLE
            holder.subTitle2.visibility = GONE
            multiSpanResize(holder)
            holder.title2.text = item.getString("Path")
            if (hasCheckedItems()) {
                holder.subTitle2.setTextColor(Color.parseColor("#000000"))
            }
            holder.checkCover2.visibility = if (checkedItems.contains(position)) VISIBLE else GONE
            holder.title2.setTextColor(fontColor)
        } else {
            holder.span2.visibility = GONE
            holder.span1.visibility = VISIBLE
            holder.numbar.visibility = GONE
            holder.title.text = item.getString("Path")
            if (!isFastScrolling && BrowserFragment.isSongFile(type)) {
                if (item.getObject("Duration") == null) {
                    requestInfo(position)
                }
            }
            // The subtitle row appears only once Bot or Bot2 exists; startNextInfoLocked fills
            // these in after a successful info reply.
            if (item.getObject("Bot") == null && item.getObject("Bot2") == null) {
                holder.linearSubTitle.visibility = GONE
            } else {
                holder.linearSubTitle.visibility = VISIBLE
                holder.subTitle.text = item.getObject("Bot")?.toString() ?: ""
                holder.subTitleRight.text = item.getObject("Bot2")?.toString() ?: ""
            }
            if (checkedItems.contains(position)) {
                holder.checkCover.visibility = VISIBLE
                holder.numbar.setTextColor(Color.parseColor("#000000"))
                holder.subTitle.setTextColor(Color.parseColor("#000000"))
            } else {
                holder.checkCover.visibility = GONE
            }
            if (position == ctxMenuAnchordPosition) {
                holder.ctxmenuAnchor.visibility = VISIBLE
            } else {
                holder.ctxmenuAnchor.visibility = GONE
            }
            holder.title.setTextColor(fontColor)
        }

        holder.linearSubTitle2.setOnClickListener { view -> mAdapterInterface.onClick(position, view) }
        holder.imageView2.setOnClickListener { view ->
            WLog.e("imageView2.setOnClickListener : "+hasCheckedItems().toString())
            mAdapterInterface.onClick(position, view)
        }
        // Long-press handlers are attached only when mDragStartListener is null.
        if (mDragStartListener == null) {
            holder.linearSubTitle2.setOnLongClickListener { view ->
                mAdapterInterface.onClickMore(position, view)
                true
            }
            holder.imageView2.setOnLongClickListener {
                mAdapterInterface.onLongClick(position)
                true
            }
        }
        holder.checkCover2.setOnClickListener { mAdapterInterface.onLongClick(position) }

        holder.span1.setOnClickListener { view ->
            WLog.e("span1.setOnClickListener : "+hasCheckedItems().toString())
            mAdapterInterface.onClick(position, view)
        }
        holder.imageView.setOnClickListener {
            // Checking from the icon works only for items whose type has bit 16. The check cover
            // is shown at once rather than on the next bind.
            if (item.itemTypeHasAllBits(16)) {
                setChecked(position, false)
                holder.checkCover.visibility = VISIBLE
            }
        }
        holder.checkCover.setOnClickListener {
            unsetChecked(position, false)
            holder.checkCover.visibility = GONE
        }

        if (mDragStartListener == null) {
            holder.span1.setOnLongClickListener {
                mAdapterInterface.onLongClick(position)
                true
            }
        }
        holder.more.setOnClickListener { v -> mAdapterInterface.onClickMore(position, v) }

        // Cover art goes into the grid or list image view, matching the layout chosen above.
        val imageView = if (spanCount > 1) holder.imageView2 else holder.imageView
        if (BrowserFragment.isSongOrImageFile(type)) {
            // An explicit Art value takes precedence. Otherwise the URL is built from the item
            // path, so a.mp3 in folder Music becomes Music/a.mp3, with the Image segment when the
            // type has bit 4194304.
            if (item.has("Art")) {
                holder.iconUrl = item.getString("Art")
            } else {
                val pathFromAdaptor = item.getString("Path")
                holder.iconUrl = getFileCoverArtUrl(
                    if (pathFromAdaptor.contains('/')) pathFromAdaptor else "$parentFullPath/$pathFromAdaptor",
                    type.hasAllBits(4194304))
            }
            // While fast scrolling only a placeholder is drawn; setFastScrollModeOff later loads
            // the real icons of the visible rows.
            if (isFastScrolling) {
                imageView.setImageResource(R.drawable.unknown)
            } else {
                holder.loadIcon()
            }
        } else {
            // Entries that are neither songs nor images get a built-in drawable chosen from their
            // type bits instead of a remote cover.
            holder.iconLoaded = true
            loadIcon(imageView, type)
        }
    }

    /**
     * Only attached children are revisited, since off-screen rows are bound again when they
     * return. Each gets its icon loaded, and info is queued again for songs still without
     * Duration, covering requests skipped or dropped while fast scrolling.
     */
    override fun setFastScrollModeOff() {
        isFastScrolling = false
        weakRecyclerView?.get()?.also { recyclerView ->
            val count = recyclerView.childCount
            if (count > 0) {
                for (i in 0 until count) recyclerView.getChildAt(i)?.also {
                    (recyclerView.getChildViewHolder(it) as ListingAdapterItemViewHolder?)?.also { holder ->
                        holder.loadIcon()
                        val p = recyclerView.getChildAdapterPosition(it)
                        // getChildAdapterPosition returns a negative value for a view with no
                        // current adapter position, so p is checked before indexing items.
                        if (p >= 0 && BrowserFragment.isSongFile(items[p].getItemType()) &&
                            items[p].getObject("Duration") == null
                        ) {
                            requestInfo(p)
                        }
                    }
                }
            }
        }
    }

    override fun setFastScrollModeOn() {
        isFastScrolling = true
        resetInfoQueue() // pending info requests are dropped while fast scrolling
    }

    /**
     * Clears pending positions and invalidates tasks already in flight. The running chain still
     * ends normally: its completion callback finds the queue empty and clears infoRequestActive.
     */
    fun resetInfoQueue() {
        synchronized(infoRequestQueue) {
            infoRequestQueue.clear()
            infoQueueToken++
        }
    }

    /**
     * Adds the position once, then starts a chain only if none is running. A running chain picks
     * the position up when its current task completes.
     */
    fun requestInfo(position: Int) {
        synchronized(infoRequestQueue) {
            if (!infoRequestQueue.contains(position)) {
                infoRequestQueue.add(position)
            }
            if (!infoRequestActive) {
                infoRequestActive = true
                startNextInfoLocked()
            }
        }
    }

    /**
     * The caller must hold the infoRequestQueue lock and the queue must be non-empty. It takes the
     * head position, captures that item's Dictionary and the current token, and launches its task;
     * the url preference must be stored.
     */
    private fun startNextInfoLocked() {
        val position = infoRequestQueue.removeAt(0)
        val dic = items[position]
        val url = Util.loadSharedPreferences(context, "url")!!
        BackgroundInfoTask(
            strUrl = url,
            parentFullPath = parentFullPath,
            taskLoadToken = infoQueueToken,
            dic = dic,
            { token, json ->
                if (infoQueueToken == token && json != null && json.optBoolean("success", false)) {
                    // Reached only when the token still matches and the reply reports success; Bot
                    // is copied, becoming empty when absent.
                    dic.addString("Bot", json.optString("Bot", ""))
                    val botParts = ArrayList<String?>(2)
                    val duration = json.optInt("Duration", 0)
                    // Duration is stored even when zero, so later binds do not request this item
                    // again.
                    dic.addObject("Duration", duration)
                    if (duration > 0) botParts += Util.formatDuration(duration)
                    dic.getObject("Size")?.also { size ->
                        botParts += size.toString()
                    }
                    // Non-empty parts are joined with " / ", for example the formatted duration
                    // and the size give duration / size. A zero duration with no Size leaves Bot2
                    // unset.
                    val bot2 = botParts.joinToString(" / ")
                    if (bot2.isNotBlank()) dic.addString("Bot2", bot2)
                    // Grid cells show no subtitle, so the row is refreshed only in list mode.
                    if (spanCount <= 1) notifyItemChanged(position)
                }
            },
            {
            // Runs after every task, whether or not its result was applied, and either continues
            // with the next queued position or marks the chain idle.
            synchronized(infoRequestQueue) {
                if (infoRequestQueue.isNotEmpty()) {
                    startNextInfoLocked()
                } else {
                    infoRequestActive = false
                }
            }
        }).execute()
    }

    /**
     * Posts one Browser/Info/Bot request for a single item off the main thread and hands the JSON
     * back through the two callbacks.
     */
    class BackgroundInfoTask(
        private val strUrl: String, private val parentFullPath: String,
        private val taskLoadToken: Int, private val dic: Dictionary,
        private val updateInfo: (Int, JSONObject?) -> Unit,
        private val startNextTask: () -> Unit
    ) : AsyncTask<Void, Void, JSONObject>() {
        override fun doInBackground(vararg params: Void?): JSONObject? {
            return HttpSyncRequestPostJson.build(strUrl, JSONObject().apply {
                put("Cmd0", "Browser")
                put("Cmd1", "Info")
                put("Cmd2", "Bot")
                // The server path is the item's own path when it contains a slash, else the listed
                // folder joined with the item's name.
                val itemPath = dic.getString("Path")
                put("Path", if (itemPath.contains('/')) itemPath else "$parentFullPath/$itemPath")
            }.toString()).doRequest()
        }

        /**
         * onPostExecute runs on the main thread, and updateInfo runs first, so the item is updated
         * before the next request is launched.
         */
        override fun onPostExecute(result: JSONObject?) {
            super.onPostExecute(result)
            updateInfo(taskLoadToken, result)
            startNextTask()
        }
    }
}
