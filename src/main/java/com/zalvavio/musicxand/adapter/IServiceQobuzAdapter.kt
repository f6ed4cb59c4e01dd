/*
 * Binds IService items into IServiceItemViewHolder rows, switching between a grid cell and a list
 * row by the base adapter's span count. Each bind sets text and visibility from the item and the
 * cellOption flags, and shows a cover overlay on positions in checkedItems. It wires click
 * listeners to the ItemActionInterface and loads cover art with Glide, falling back to the
 * drawable that getIconResourceId picks from the item's icon key. The flags are read only at bind
 * time, so changing them affects a row once it is rebound.
 */
package com.zalvavio.musicxand.adapter

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.view.View

import com.zalvavio.musicxand.GlideApp
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.fragment.IServiceItem

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

class IServiceQobuzAdapter(context: Context, itemAction: IServiceAdapter.ItemActionInterface) : IServiceAdapter(context, itemAction) {
    /**
     * In grid cells this hides subTitle2, but in list rows the left sub-title is hidden only when
     * cellOptionHideBot2 is also set.
     */
    var cellOptionHideBot = false
    /**
     * Hides subTitleRight in list rows, and together with cellOptionHideBot hides the whole
     * sub-title line.
     */
    var cellOptionHideBot2 = false
    var cellOptionCheck = false
    var cellOptionHideOption = false
    /**
     * This is a var, so callers can replace the fallback drawable for unmatched icon keys before
     * binding.
     */
    var defaultIcon = R.drawable.noart

    /**
     * "album" and "albums" share one drawable, and any key not listed returns defaultIcon.
     */
    override fun getIconResourceId(entry: IServiceItem): Int {
        val icon = entry.icon
        when (icon) {
            "genre" -> return R.drawable.ic2_genre
            "album" -> return R.drawable.ic2_albums
            "track" -> return R.drawable.ic2_tracks
            "rec_list" -> return R.drawable.ic2_reserved_record_list
            "playlist" -> return R.drawable.ic2_playlists
            "search" -> return R.drawable.ic2_search
            "new-releases" -> return R.drawable.ic2_new_releases
            "albums" -> return R.drawable.ic2_albums
            "artist" -> return R.drawable.ic2_artists
            "logout" -> return R.drawable.logout
            "star" -> return R.drawable.ic2_recommendations
            "editor-picks" -> return R.drawable.ic2_editorial_picks
            "favor" -> return R.drawable.ic2_like
            "best-sellers" -> return R.drawable.best_sellers
            "most-featured" -> return R.drawable.most_featured
            "last-created" -> return R.drawable.last_created
            "press-awards" -> return R.drawable.press_awards
            "most-streamed" -> return R.drawable.most_streamed
            "program" -> return R.drawable.program
            "song" -> return R.drawable.song
        }
        return defaultIcon
    }

    override fun onBindViewHolder(holder: IServiceItemViewHolder, position: Int) {
        val item = entries[position] as IServiceItem
        if (getSpanCount() > 1) {
            // The cell width goes to title2 and is also the square side of imageView2 and
            // checkCover2, so the check overlay covers the cover exactly. The 10 margins are in
            // pixels.
            val cellWidth = MusicXDefs.getCoverViewSpanWidth(getSpanCount())
            var params = holder.title2!!.layoutParams as LinearLayout.LayoutParams
            params.width = cellWidth
            holder.title2!!.layoutParams = params

            var params2 = holder.imageView2!!.layoutParams as FrameLayout.LayoutParams
            params2.width = cellWidth
            params2.height = cellWidth
            holder.imageView2!!.layoutParams = params2

            params = holder.span2.layoutParams as LinearLayout.LayoutParams
            params.leftMargin = 10
            params.rightMargin = 10
            holder.span2.layoutParams = params

            params2 = holder.checkCover2!!.layoutParams as FrameLayout.LayoutParams
            params2.width = cellWidth
            params2.height = cellWidth
            holder.checkCover2!!.layoutParams = params2

            holder.span1.visibility = View.GONE
            holder.span2.visibility = View.VISIBLE

            holder.title2!!.text = item.top
            holder.subTitle2!!.visibility = if (cellOptionHideBot) View.GONE else View.VISIBLE
            holder.subTitle2!!.text = item.bot1
            if (checkedItems.contains(position)) {
                holder.checkCover2!!.visibility = View.VISIBLE
            } else {
                holder.checkCover2!!.visibility = View.GONE
            }
        } else {
            holder.span2.visibility = View.GONE
            holder.span1.visibility = View.VISIBLE
            // This adapter never shows numbar in list rows.
            holder.numbar!!.visibility = View.GONE

            holder.title!!.text = item.top

            if (cellOptionHideBot && cellOptionHideBot2) {
                holder.linearSubTitle.visibility = View.GONE
            } else {
                holder.linearSubTitle.visibility = View.VISIBLE
                holder.subTitle!!.text = item.bot1

                if (cellOptionHideBot2) {
                    holder.subTitleRight!!.visibility = View.GONE
                } else {
                    holder.subTitleRight!!.visibility = View.VISIBLE
                    // Duration is only a fallback for bot2. With bot2 "" and time 215 the row
                    // shows Util.formatDuration(215), with bot2 "Live" it shows "Live" whatever
                    // the time, and with a blank bot2 and time 0 it shows the blank bot2.
                    if (item.bot2.isNullOrBlank() && item.time > 0) {
                        holder.subTitleRight!!.text = Util.formatDuration(item.time)
                    } else holder.subTitleRight!!.text = item.bot2
                }
            }
            if (checkedItems.contains(position)) {
                holder.checkCover!!.visibility = View.VISIBLE
            } else {
                holder.checkCover!!.visibility = View.GONE
            }

            // cellOptionHideOption overrides the type test. Otherwise an item that passes
            // Util.hasAllBits(type, 4) gets more_p, and any other item gets more_o.
            if (cellOptionHideOption) {
                holder.more_o.visibility = View.GONE
                holder.more_p.visibility = View.GONE
            } else if (Util.hasAllBits(item.type, 4)) {
                holder.more_p.visibility = View.VISIBLE
                holder.more_o.visibility = View.GONE
            } else {
                holder.more_p.visibility = View.GONE
                holder.more_o.visibility = View.VISIBLE
            }
        }

        // Listeners are set in both modes, even on views in the hidden span, and capture this
        // bind's position. A long press here goes to onClickMore, not onLongClick.
        holder.linearSubTitle2!!.setOnClickListener(View.OnClickListener { v ->
            itemAction!!.onClick(position, v)
        })
        holder.linearSubTitle2!!.setOnLongClickListener(View.OnLongClickListener { v ->
            itemAction!!.onClickMore(position, v)
            true
        })

        holder.imageView2!!.setOnClickListener(View.OnClickListener { v ->
            itemAction!!.onClick(position, v)
        })
        holder.imageView2!!.setOnLongClickListener(View.OnLongClickListener { v ->
            itemAction!!.onLongClick(position, v)
            true
        })
        holder.span1.setOnClickListener(View.OnClickListener { v ->
            itemAction!!.onClick(position, v)
        })
        holder.span1.setOnLongClickListener(View.OnLongClickListener { v ->
            itemAction!!.onLongClick(position, v)
            true
        })
        // Tapping the list image toggles the check instead of opening the item. notifyItemChanged
        // then rebinds the row so checkCover shows the new state.
        holder.imageView!!.setOnClickListener(View.OnClickListener { v ->
            toggleChecked(position)
            notifyItemChanged(position)
        })
        holder.more_o.setOnClickListener(View.OnClickListener { v ->
            itemAction!!.onClickMore(position, v)
        })
        holder.more_p.setOnClickListener(View.OnClickListener { v ->
            itemAction!!.onClickMore(position, v)
        })

        val imageView = if (getSpanCount() > 1) holder.imageView2 else holder.imageView
        val defaultIcon = getIconResourceId(item)
        // For blank art, the view's pending Glide request is cleared first so that a load started
        // for an earlier item cannot overwrite the icon.
        if (!item.art.isBlank()) {
            GlideApp.with(context)
                .load(item.art)
                .placeholder(defaultIcon)
                .signature(Global.getGlideSignature())
                .apply(RequestOptions().centerCrop())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView!!)
        } else {
            GlideApp.with(context).clear(imageView!!)
            imageView.setImageDrawable(context.getDrawable(defaultIcon))
        }
    }
}
