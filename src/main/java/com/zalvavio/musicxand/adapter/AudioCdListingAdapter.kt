/*
 * Binds audio CD entries, each a Dictionary with optional Top, Bot, Time and Art keys, into
 * ListingAdapter rows. When spanCount is above 1, the cover-grid half of the holder (span2) is
 * sized and shown and the list half (span1) hidden; otherwise the list row is used, with subtitle
 * and formatted duration. In both modes, while any item is checked, text turns black and checked
 * positions show a check cover. Every click and long click is routed to mAdapterInterface with the
 * row position, and cover art comes from the Art value or falls back to a built-in CD drawable.
 */
package com.zalvavio.musicxand.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util
import java.util.ArrayList

class AudioCdListingAdapter(context: Context, iCountContainerRowLayout: Int, items: ArrayList<Dictionary>,
                            mAdapterInterface: ListingAdapterInterface)
    : ListingAdapter(context, iCountContainerRowLayout, items, mAdapterInterface, null) {

    override fun onBindViewHolder(holder: ListingAdapterItemViewHolder, position: Int) {
        // Called before any other setup of the reused holder.
        holder.init()

        // The number bar is hidden on every CD row in both modes.
        holder.numbar.visibility = View.GONE

        if (spanCount > 1) {
            // Title, cover and check overlay share one width taken from the span count; cover and
            // overlay also use it as height, so the tile is square.
            val span2Width = MusicXDefs.getCoverViewSpanWidth(spanCount)
            var lpLinearLayout = holder.title2.layoutParams as LinearLayout.LayoutParams
            lpLinearLayout.width = span2Width
            holder.title2.layoutParams = lpLinearLayout


            var lpFrameLayout = holder.imageView2.layoutParams as FrameLayout.LayoutParams
            lpFrameLayout.width = span2Width
            lpFrameLayout.height = span2Width
            holder.imageView2.layoutParams = lpFrameLayout

            lpLinearLayout = holder.span2.layoutParams as LinearLayout.LayoutParams
            // Margins are in pixels, giving 10 px on each side of every tile.
            lpLinearLayout.leftMargin = 10
            lpLinearLayout.rightMargin = 10
            holder.span2.layoutParams = lpLinearLayout

            lpFrameLayout = holder.checkCover2.layoutParams as FrameLayout.LayoutParams

            lpFrameLayout.width = span2Width
            lpFrameLayout.height = span2Width
            holder.checkCover2.layoutParams = lpFrameLayout

            holder.span1.visibility = View.GONE
            holder.span2.visibility = View.VISIBLE

            holder.title2.text = items.get(position).getString("Top")
            // A missing Bot value hides the subtitle; any present value is shown as text.
            if (items.get(position).getObject("Bot") == null)
                holder.subTitle2.visibility = View.GONE
            else {
                holder.subTitle2.visibility = View.VISIBLE
                holder.subTitle2.text = items.get(position).getString("Bot")
            }

            // While a selection is active only checked positions show the overlay; with no
            // selection the overlay stays hidden.
            if (hasCheckedItems()) {
                val lBlack = Color.parseColor("#000000")
                holder.title2.setTextColor(lBlack)
                holder.subTitle2.setTextColor(lBlack)
                if (checkedItems.contains(position))
                    holder.checkCover2.visibility = View.VISIBLE
                else
                    holder.checkCover2.visibility = View.GONE
            } else
                holder.checkCover2.visibility = View.GONE
        } else {
            holder.span2.visibility = View.GONE
            holder.span1.visibility = View.VISIBLE

            holder.title.text = items.get(position).getString("Top")
            // The subtitle line starts hidden and is shown if Bot is present or Time reads as a
            // positive number, so a row with only a duration still shows it.
            holder.linearSubTitle.visibility = View.GONE
            if (items.get(position).getObject("Bot") != null) {
                holder.linearSubTitle.visibility = View.VISIBLE
                holder.subTitle.text = items.get(position).getString("Bot")
            }

            if (items.get(position).getObject("Time") != null) {
                val time = items.get(position).getStringToInt("Time")
                if (time > 0) {
                    holder.linearSubTitle.visibility = View.VISIBLE
                    holder.subTitleRight.text = Util.formatDuration(time)
                }
            }

            if (hasCheckedItems()) {
                val lBlack = Color.parseColor("#000000")
                holder.numbar.setTextColor(lBlack)
                holder.title.setTextColor(lBlack)
                holder.subTitle.setTextColor(lBlack)
                if (checkedItems.contains(position))
                    holder.checkCover.visibility = View.VISIBLE
                else
                    holder.checkCover.visibility = View.GONE
            } else
                holder.checkCover.visibility = View.GONE
            // Only the row at ctxMenuAnchordPosition shows the context menu anchor.
            if (position == ctxMenuAnchordPosition)
                holder.ctxmenuAnchor.visibility = View.VISIBLE
            else
                holder.ctxmenuAnchor.visibility = View.GONE

        }

        // Listeners for both layouts are set on every bind, whichever layout is visible, and
        // capture this bind's position.
        holder.linearSubTitle2.setOnClickListener { view -> mAdapterInterface.onClick(position, view) }
        holder.imageView2.setOnClickListener { view ->
            WLog.e("imageView2.setOnClickListener : ${hasCheckedItems()}")
            mAdapterInterface.onClick(
                position,
                view
            )
        }

        // Long-click handlers are attached only when no drag start listener is set.
        if (mDragStartListener == null) {
            holder.linearSubTitle2.setOnLongClickListener { view ->
                mAdapterInterface.onClickMore(position, view)
                true
            }
            holder.imageView2.setOnLongClickListener { view ->
                mAdapterInterface.onLongClick(position)
                true
            }
        }
        // Tapping the check overlay goes to the long-click callback, the same one a long press on
        // the cover uses.
        holder.checkCover2.setOnClickListener { view -> mAdapterInterface.onLongClick(position) }

        holder.span1.setOnClickListener(
            View.OnClickListener { view ->
                WLog.e("span1.setOnClickListener : ${hasCheckedItems()}")
                mAdapterInterface.onClick(
                    position,
                    view
                )
            })
        if (mDragStartListener == null) {
            holder.span1.setOnLongClickListener(
                View.OnLongClickListener { view ->
                    mAdapterInterface.onLongClick(position)
                    true
                })
        }
        holder.more.setOnClickListener { view -> mAdapterInterface.onClickMore(position, view) }

        // Art is optional and its value is used as text, whatever object type it holds.
        holder.iconUrl = items.get(position).getObject("Art")?.toString()

        val view = if (spanCount > 1)
            holder.imageView2
        else
            holder.imageView
        // With no art, the default CD image is set and the icon marked loaded; otherwise loadIcon
        // is left to fetch it.
        if (holder.iconUrl == null) {
            view.setImageResource(R.drawable.ic2_cd_play_rip)
            holder.iconLoaded = true
        } else {
            holder.loadIcon()
        }
    }
}
