/*
 * Shows a grid of cover-art search results from a list of Dictionary entries, each cell a square
 * whose size comes from the current span count. RecyclerView builds holders from the row layout,
 * and each bind resizes the cell, shows a placeholder, then loads the entry's image with Glide.
 * Setting spanCount rebinds every cell so sizes follow the new column count. Taps go to the
 * caller's OnClickHandler with the item's position.
 */
package com.zalvavio.musicxand.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.zalvavio.musicxand.GlideApp
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util

class CoverArtSearchAdapter(private val context: Context, private val itemList:ArrayList<Dictionary>, private val clickHandler: OnClickHandler) : RecyclerView.Adapter<CoverArtItemViewHolder>() {
    /**
     * Starts at two columns and is read and written only through spanCount.
     */
    private var mSpanCount = 2

    var spanCount: Int
        get() = mSpanCount
        set(value) {
            mSpanCount = value
            // All rows must be rebound because the cell width is only worked out in
            // onBindViewHolder.
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverArtItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_coverart, parent, false)
        return CoverArtItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: CoverArtItemViewHolder, position: Int) {
        val width = MusicXDefs.getCoverViewSpanWidth(spanCount)
        // square cell sized to the span width
        var layoutParams = holder.coverartView.layoutParams as LinearLayout.LayoutParams
        layoutParams.width = width
        layoutParams.height = width

        // Each side gets a 5dp margin, converted to pixels for this context's screen density.
        layoutParams.leftMargin = Util.dpToPx(context, 5f)
        layoutParams.rightMargin = Util.dpToPx(context, 5f)
        layoutParams.topMargin = Util.dpToPx(context, 5f)
        layoutParams.bottomMargin = Util.dpToPx(context, 5f)

        holder.coverartView.layoutParams = layoutParams

        holder.coverartView.scaleType = ImageView.ScaleType.FIT_CENTER
        // The placeholder is set first so a recycled cell never keeps the previous entry's art
        // while loading, and it stays if the entry has neither key.
        holder.coverartView.setImageResource(R.drawable.noart)
        // prefer the thumbnail, fall back to the full image
        var coverSource: Any? = itemList[position].getObject("Thum")?.toString()
        if (coverSource==null)
            coverSource = itemList[position].getObject("Image")
        if (coverSource != null) {
            // Disk caching is turned off, so each bind fetches the image again, and the signature
            // from Global is part of Glide's cache key.
            GlideApp.with(context)
                .load(coverSource)
                .signature(Global.getGlideSignature())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .apply(RequestOptions().fitCenter())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.coverartView)
        }
        // The handler gets the position this cell was bound at.
        holder.coverartView.setOnClickListener {
            clickHandler.onClick(position)
        }
    }

    interface OnClickHandler {
        fun onClick(pos:Int)
    }
}
