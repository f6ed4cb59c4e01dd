/*
 * Binds recording-schedule entries as list rows showing a title, a locale-formatted date and an
 * On/Off status. All binding happens in one onBindViewHolder override rather than the per-part
 * hooks. Visibility, selection colouring, context-menu anchoring and click wiring follow the same
 * checkedItems and anchor state as the other listing adapters. The filter passed in sets the
 * default icon given to every row.
 */
package com.zalvavio.musicxand.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.common.Dictionary
import java.text.DateFormat
import java.text.SimpleDateFormat

class RecordingSchedulesAdapter(
    context: Context,
    rowView:
    Int, items: ArrayList<Dictionary>,
    mAdapterInterface: ListingAdapterInterface,
    private val filter: String,
) :
    ListingAdapter(
        context,
        rowView,
        items,
        mAdapterInterface
    ) {
    /**
     * Applied to every row at the end of binding; rows have no per-item art.
     */
    private var defaultIcon: Int = R.drawable.rec

    init {
        when (filter) {
            "Dab" -> defaultIcon = R.drawable.rec
            "FmRadio" -> defaultIcon = R.drawable.rec
            else -> defaultIcon = R.drawable.rec
        }
    }

    @SuppressLint("SimpleDateFormat")
    override fun onBindViewHolder(holder: ListingAdapterItemViewHolder, position: Int) {
        holder.init()

        holder.span2.visibility = View.GONE
        holder.span1.visibility = View.VISIBLE
        holder.linearSubTitle.visibility = View.VISIBLE
        holder.numbar.visibility = View.GONE
        holder.title.visibility = View.VISIBLE

        // Judul / Topstr
        holder.title.text = (items[position] as Dictionary).getString("Top")

        // Date
        val dateFormat = SimpleDateFormat()
        // Date must start with text in the "yyyy-MM-dd HH:mm" form. Otherwise parse throws
        // ParseException, and nothing here catches it.
        dateFormat.applyPattern("yyyy-MM-dd HH:mm")

        val strDate = (items[position] as Dictionary).getString("Date")
        val defaultDate = dateFormat.parse(strDate)
        if (defaultDate != null) {
            // Reformatted as a locale long date with a short time. If parsing gives null, the
            // subtitle keeps whatever text the holder had.
            val format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
            holder.subTitle.text = format.format(defaultDate)
        }

        // Active
        holder.subTitleRight.text =
            if ((items[position] as Dictionary).getString("Active") == "true") "On" else "Off"

        // While any item is checked, the text turns black and only checked rows show the cover
        // overlay.
        if (hasCheckedItems()) {
            val theColor = Color.parseColor("#000000")
            holder.numbar.setTextColor(theColor)
            holder.title.setTextColor(theColor)
            holder.subTitle.setTextColor(theColor)
            if (checkedItems.contains(position)) {
                holder.checkCover.visibility = View.VISIBLE
            } else {
                holder.checkCover.visibility = View.GONE
            }
        } else {
            holder.checkCover.visibility = View.GONE
        }
        if (position == ctxMenuAnchordPosition) {
            holder.ctxmenuAnchor.visibility = View.VISIBLE
        } else {
            holder.ctxmenuAnchor.visibility = View.GONE
        }

        holder.span1.run {
            setOnClickListener {
                WLog.e("span1.setOnClickListener : ${hasCheckedItems()}")
                mAdapterInterface.onClick(position, it)
            }
            // A long press toggles through onLongClick only when no drag listener is set.
            if (mDragStartListener == null) {
                setOnLongClickListener {
                    mAdapterInterface.onLongClick(position)
                    return@setOnLongClickListener true
                }
            }
        }

        holder.more.run {
            setOnClickListener {
                mAdapterInterface.onClickMore(position, it)
            }
        }

        holder.imageView.setImageResource(defaultIcon)
    }
}
