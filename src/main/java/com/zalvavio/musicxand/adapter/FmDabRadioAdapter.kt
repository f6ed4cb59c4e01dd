/*
 * Binds FM or DAB radio station rows on top of ListingAdapter, which supplies the items, the
 * checked set, the context-menu anchor position and the drag listener. Each bind resets the holder
 * and shows the station title from the "Right" key. For FM only, it also shows a number from the
 * "Left" key. It then sets the check, anchor and icon state. Taps, long presses and the more
 * button are reported by position to the ListingAdapterInterface.
 */
package com.zalvavio.musicxand.adapter

import android.content.Context
import android.graphics.Color
import android.view.View

import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.common.Dictionary

import java.util.ArrayList

class FmDabRadioAdapter(
    context: Context,
    rowView : Int,
    items: ArrayList<Dictionary>,
    mAdapterInterface : ListingAdapterInterface,
    private val isDab : Boolean,
    private val enableItemContextMenu : Boolean
) : ListingAdapter(context, rowView, items, mAdapterInterface)
{

    override fun onBindViewHolder(holder: ListingAdapterItemViewHolder, position: Int) {
        holder.init()

        // Every visibility this row uses is set explicitly here, after the holder's init.
        holder.span2.visibility = View.GONE
        holder.span1.visibility = View.VISIBLE
        holder.linearSubTitle.visibility = View.GONE
        holder.subTitleRight.visibility = View.VISIBLE
        holder.title.visibility = View.VISIBLE
        holder.title.text = items[position].getString("Right")
        if (!isDab) {
            holder.numbar.visibility = View.VISIBLE
            // A fixed width of three ems gives the FM number column the same width in every row.
            holder.numbar.setEms(3)
            holder.numbar.text = items[position].getString("Left")
        }
        else {
            holder.numbar.visibility = View.GONE
        }
        // While any item is checked, the text in every row gets one shared color, and only checked
        // rows show the check cover; otherwise the cover is hidden.
        if (hasCheckedItems()) {
            val c = Color.parseColor("#000000")
            holder.numbar.setTextColor(c)
            holder.title.setTextColor(c)
            holder.subTitle.setTextColor(c)
            if (checkedItems.contains(position))
                holder.checkCover.visibility = View.VISIBLE
            else
                holder.checkCover.visibility = View.GONE
        } else {
            holder.checkCover.visibility = View.GONE
        }

        // show the anchor only at the context menu anchored position
        if (position == ctxMenuAnchordPosition) {
            holder.ctxmenuAnchor.visibility = View.VISIBLE
        } else
            holder.ctxmenuAnchor.visibility = View.GONE

        holder.span1.setOnClickListener {
            WLog.e("span1.setOnClickListener : " + hasCheckedItems())
            mAdapterInterface.onClick(position,it)
        }

        // long click is handled only when no drag listener is set
        if (mDragStartListener == null) {
            holder.span1.setOnLongClickListener{
                mAdapterInterface.onLongClick(position)
                true
            }
        }

        if (enableItemContextMenu) {
            holder.more.setOnClickListener {
                mAdapterInterface.onClickMore(position, it)
            }
        } else {
            holder.more.visibility = View.GONE
        }

        // The icon depends only on isDab, not on the item.
        holder.imageView.setImageResource(if (isDab) R.drawable.ic2_dab else R.drawable.ic2_fm_radio)
    }
}
