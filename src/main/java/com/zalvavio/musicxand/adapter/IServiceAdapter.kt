/*
 * Binds a list of IServiceItem entries to rows inflated from row_layout, drawn either as a
 * single-column list row (span1) or as a grid cover cell (span2), chosen by spanCount. Callers
 * supply data through addData, set the column count with setSpanCount and mark selections by
 * position in checkedItems; each of these notifies the RecyclerView so onBindViewHolder redraws
 * the affected rows. Taps and long presses on row views are passed to the ItemActionInterface with
 * the bound position. setItemCtxMenuAnchorVisible updates an on-screen row directly only after
 * setRecyclerView has been called; otherwise the stored anchor position takes effect on the next
 * bind.
 */
package com.zalvavio.musicxand.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.zalvavio.musicxand.GlideApp
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.IServiceItem

import java.lang.ref.WeakReference
import java.text.DateFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Open so subclasses can override getIconResourceId; context is used for Glide loads and for
 * dp-to-pixel conversion.
 */
open class IServiceAdapter(protected val context: Context, protected val itemAction: ItemActionInterface) : RecyclerView.Adapter<IServiceItemViewHolder>() {
    /**
     * Held weakly so the adapter does not keep the RecyclerView alive; null until setRecyclerView
     * is called.
     */
    private var weakRecyclerView: WeakReference<RecyclerView>? = null
    /**
     * Selected adapter positions; because it is a set, checking the same position twice keeps one
     * entry.
     */
    protected val checkedItems = HashSet<Int>()
    protected val entries = ArrayList<IServiceItem>()
    /**
     * 1 means list rows; any larger value switches binding to the grid cell views.
     */
    private var spanCount = 1
    /**
     * Built once and shared by every Glide load so artwork fades in over the placeholder icon.
     */
    private val crossFade : DrawableCrossFadeFactory = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
    /**
     * Position whose ctxmenuAnchor is shown, or -1 when none; read on every bind so recycled rows
     * show the right state.
     */
    private var ctxMenuAnchordPosition = -1

    interface ItemActionInterface {
        fun onClick(pos: Int, it: View)
        fun onLongClick(pos: Int, it: View)
        fun onClickMore(pos: Int, it: View)
    }

    /**
     * Returns a copy in HashSet iteration order, which is not guaranteed to be sorted.
     */
    fun getCheckedItems(): Array<Int> {
        return checkedItems.toTypedArray()
    }
    fun getCheckedCount(): Int {
        return checkedItems.size
    }

    /**
     * Passing notify as false lets a caller batch several changes and refresh once.
     */
    fun setChecked(pos: Int, notify: Boolean = true) {
        checkedItems.add(pos)
        if (notify) notifyItemChanged(pos)
    }

    fun unsetChecked(pos: Int, notify: Boolean = true) {
        checkedItems.remove(pos)
        if (notify) notifyItemChanged(pos)
    }

    /**
     * For example, toggling 3 while the set holds {3, 5} leaves {5}, and toggling it again gives
     * {3, 5}.
     */
    fun toggleChecked(pos: Int, notify: Boolean = true) {
        if (checkedItems.contains(pos)) {
            checkedItems.remove(pos)
        } else {
            checkedItems.add(pos)
        }
        if (notify) notifyItemChanged(pos)
    }

    /**
     * Uses a full refresh because the cleared positions are not redrawn one by one.
     */
    fun clearCheckedItems(notify: Boolean = true) {
        checkedItems.clear()
        if (notify) notifyDataSetChanged()
    }

    fun hasCheckedItems(): Boolean {
        return checkedItems.isNotEmpty()
    }

    /**
     * Rebinds every row, since each bind picks between span1 and span2 from spanCount.
     */
    fun setSpanCount(count: Int) {
        spanCount = count
        notifyDataSetChanged()
    }

    fun getSpanCount(): Int {
        return spanCount
    }

    /**
     * Returns null instead of throwing for a position outside entries, such as -1 or entries.size.
     */
    fun getItem(position: Int): IServiceItem? {
        return entries.getOrNull(position)
    }

    override fun getItemCount(): Int {
        return entries.size
    }

    /**
     * Maps the item's icon keyword to a drawable used as the Glide placeholder or as the fallback
     * image; any keyword not listed, including an empty one, gets the dir icon.
     */
    protected open fun getIconResourceId(entry: IServiceItem): Int {
        return when (entry.icon) {
            "albums" -> R.drawable.ic2_albums
            "playlist" -> R.drawable.ic2_playlists
            "editor-picks" -> R.drawable.ic2_editorial_picks
            "track" -> R.drawable.ic2_tracks
            "artist" -> R.drawable.ic2_artists
            "search" -> R.drawable.ic2_search
            "genre" -> R.drawable.ic2_genre
            "best-sellers" -> R.drawable.best_sellers
            "favor" -> R.drawable.ic2_like
            "star" -> R.drawable.ic2_recommendations
            "new-releases" -> R.drawable.ic2_new_releases
            "album" -> R.drawable.ic2_albums
            "rec_list" -> R.drawable.ic2_reserved_record_list
            "logout" -> R.drawable.logout
            "rec" -> R.drawable.rec
            "program" -> R.drawable.program
            "song" -> R.drawable.song
            "press-awards" -> R.drawable.press_awards
            "last-created" -> R.drawable.last_created
            "most-streamed" -> R.drawable.most_streamed
            "most-featured" -> R.drawable.most_featured
            else -> {
                R.drawable.dir
            }
        }
    }

    override fun onBindViewHolder(holder: IServiceItemViewHolder, position: Int) {
        val item = entries[position]

        if (spanCount > 1) {
            // Title, image and check overlay all get the same width, and the image and overlay the
            // same height, so a span width of 300 gives a 300x300 cover with a 300-wide title.
            val spanWidth: Int = MusicXDefs.getCoverViewSpanWidth(spanCount)
            var params = holder.title2.layoutParams as LinearLayout.LayoutParams
            params.width = spanWidth
            holder.title2.layoutParams = params
            var frameParams = holder.imageView2.layoutParams as FrameLayout.LayoutParams
            frameParams.width = spanWidth
            frameParams.height = spanWidth
            holder.imageView2.layoutParams = frameParams
            params = holder.span2.layoutParams as LinearLayout.LayoutParams
            // These margins are raw pixels, not dp.
            params.leftMargin = 10
            params.rightMargin = 10
            holder.span2.layoutParams = params
            frameParams = holder.checkCover2.layoutParams as FrameLayout.LayoutParams
            frameParams.width = spanWidth
            frameParams.height = spanWidth
            holder.checkCover2.layoutParams = frameParams

            holder.span1.visibility = View.GONE
            holder.span2.visibility = View.VISIBLE
            holder.title2.text = item.top

            if (item.bot1.isBlank()) {
                holder.subTitle2.visibility = View.GONE
            } else {
                holder.subTitle2.visibility = View.VISIBLE
                holder.subTitle2.text = item.bot1
            }

            // Set on every bind because holders are recycled; without the GONE branch a reused
            // cell would keep an earlier check mark.
            if (checkedItems.contains(position)) {
                holder.checkCover2.visibility = View.VISIBLE
            } else {
                holder.checkCover2.visibility = View.GONE
            }
        } else {
            holder.span2.visibility = View.GONE
            holder.span1.visibility = View.VISIBLE
            holder.numbar.visibility = View.GONE
            holder.title.text = item.top

            // items of this type carry a "Date" and an "Active" flag in their JSON
            if (Util.hasAnyBits(item.type, 512)) {
                holder.linearSubTitle.visibility = View.VISIBLE
                // Parsing with a ParsePosition returns null instead of throwing, so a missing or
                // malformed Date skips setting the subtitle text.
                val parseSimpleDateTimeFormat = SimpleDateFormat()
                parseSimpleDateTimeFormat.applyPattern("yyyy-MM-dd HH:mm")
                val parsedDate: Date? = parseSimpleDateTimeFormat.parse(item.jsonObj.optString("Date"), ParsePosition(0))
                if (parsedDate != null) {
                    // Formats the parsed time in the device locale, with a long date and a short
                    // time.
                    val displayDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
                    holder.subTitle.setText(displayDateTimeFormat.format(parsedDate))
                }

                holder.subTitleRight.visibility = View.VISIBLE
                holder.subTitleRight.setText(if (item.jsonObj.optBoolean("Active")) "On"  else "Off")
            } else if (item.bot1.isBlank() && item.time <= 0) {
                holder.linearSubTitle.visibility = View.GONE
            } else {
                holder.linearSubTitle.visibility = View.VISIBLE
                holder.subTitle.text = item.bot1
                if (item.time > 0) {
                    holder.subTitleRight.visibility = View.VISIBLE
                    holder.subTitleRight.text = Util.formatDuration(item.time)
                } else {
                    holder.subTitleRight.visibility = View.GONE
                }
            }

            // Items whose type has the 2 bit set are indented by 50dp; other items get their left
            // padding reset to 0, which recycled rows need.
            val leftPadding = if ((item.type and 2) != 0) {
                Util.dpToPx(context, 50f)
            } else {
                0
            }
            holder.span1.setPadding(leftPadding, holder.span1.paddingTop, holder.span1.paddingRight, holder.span1.paddingBottom)

            if (checkedItems.contains(position)) {
                holder.checkCover.visibility = View.VISIBLE
            } else {
                holder.checkCover.visibility = View.GONE
            }

            // A menu button appears when the item has actions or the Util.hasAnyBits check on 576
            // passes; the hasAllBits check on 64 then selects more_p instead of more_o.
            val acts = item.acts
            if (!acts.isNullOrEmpty() || Util.hasAnyBits(item.type, 576)) {
                if (Util.hasAllBits(item.type, 64)) {
                    holder.more_o.visibility = View.GONE
                    holder.more_p.visibility = View.VISIBLE
                } else {
                    holder.more_o.visibility = View.VISIBLE
                    holder.more_p.visibility = View.GONE
                }
            } else {
                holder.more_o.visibility = View.GONE
                holder.more_p.visibility = View.GONE
            }
        }

        // Applied in both layouts so a recycled row only shows the anchor at the stored position.
        holder.ctxmenuAnchor.visibility = if (position == ctxMenuAnchordPosition) View.VISIBLE else View.GONE

        // Listeners are attached again on every bind and capture the position of this bind.
        holder.linearSubTitle2.setOnClickListener {
            itemAction.onClick(position, it)
        }
        holder.linearSubTitle2.setOnLongClickListener {
            itemAction.onClickMore(position, it)
            true
        }
        holder.imageView2.setOnClickListener {
            itemAction.onClick(position, it)
        }
        holder.imageView2.setOnLongClickListener {
            itemAction.onLongClick(position, it)
            true
        }
        holder.span1.setOnClickListener {
            itemAction.onClick(position, it)
        }
        holder.span1.setOnLongClickListener {
            itemAction.onLongClick(position, it)
            true
        }
        // Tapping the list icon toggles selection instead of opening the item.
        holder.imageView.setOnClickListener {
            toggleChecked(position)
            notifyItemChanged(position)
        }
        holder.more_o.setOnClickListener {
            itemAction.onClickMore(position, it)
        }
        holder.more_p.setOnClickListener {
            itemAction.onClickMore(position, it)
        }

        // The image target follows the layout chosen above.
        val imageView = if (spanCount > 1) {
            holder.imageView2
        } else {
            holder.imageView
        }

        val iconId = getIconResourceId(item)
        // With artwork, the icon is shown while Glide loads and then cross-fades; the signature
        // from Global becomes part of the cache key.
        if (!item.art.isBlank()) {
            GlideApp.with(context).load(item.art)
                .placeholder(iconId)
                .signature(Global.getGlideSignature())
                .apply(RequestOptions().centerCrop())
                .transition(DrawableTransitionOptions.withCrossFade(crossFade))
                .into(imageView)
        } else {
            // Clearing first cancels any pending load on this recycled view so an earlier request
            // cannot replace the icon.
            GlideApp.with(context).clear(imageView)
            imageView.setImageResource(iconId)
        }
    }

    /**
     * Every row uses one layout that holds both the list and grid views, so viewType is not used.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IServiceItemViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.row_layout, parent, false)

        return IServiceItemViewHolder(view)
    }

    /**
     * With 20 entries and clearAndAdd false, adding 10 items notifies an insert of 10 at position
     * 20; with clearAndAdd true the old entries are dropped and all rows refresh. A null list adds
     * nothing but still notifies, with a count of 0 when appending.
     */
    fun addData(clearAndAdd: Boolean, list: ArrayList<IServiceItem>?) {
        if (clearAndAdd) {
            entries.clear()
        }

        // Read after any clear so the insert range starts at the first new index.
        val curItemCount = entries.size
        list?.let {
            entries.addAll(it)
        }

        if (clearAndAdd) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeInserted(curItemCount, entries.size - curItemCount)
        }
    }

    fun setRecyclerView(recyclerView: RecyclerView) {
        weakRecyclerView = WeakReference(recyclerView)
    }

    /**
     * Stores the position first so later binds apply the same state, then updates the holder
     * directly if the RecyclerView is still alive and that position is on screen. Hiding sets the
     * stored position to -1 whatever pos is.
     */
    fun setItemCtxMenuAnchorVisible(pos: Int, visible: Boolean) {
        ctxMenuAnchordPosition = if (visible) pos else -1

        weakRecyclerView?.get()?.let { rv ->
            rv.findViewHolderForAdapterPosition(pos)?. run {
                val ctxMenuAnchor = (this as IServiceItemViewHolder).ctxmenuAnchor
                ctxMenuAnchor.visibility = if (visible) View.VISIBLE else View.GONE
            }
        }
    }
}
