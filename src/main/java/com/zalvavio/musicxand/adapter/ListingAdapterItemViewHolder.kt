/*
 * Holds the views of one listing row, looked up once from the item layout, plus state for loading
 * its icon lazily and for highlighting it while dragged. The drag helper's onItemSelected and
 * onItemClear tint and restore the row and pass its adapter position to ListingAdapter's drag
 * callbacks. init clears the icon state so that a later loadIcon with a new iconUrl fetches again,
 * and loadIcon loads the image into whichever image view belongs to the visible span.
 */
package com.zalvavio.musicxand.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.zalvavio.musicxand.GlideApp
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.helper.ItemTouchHelperViewHolder

class ListingAdapterItemViewHolder(itemView: View,
                                   private val listingAdapter: ListingAdapter
) : RecyclerView.ViewHolder(itemView), ItemTouchHelperViewHolder {

    /**
     * loadIcon does nothing while this is null.
     */
    var iconUrl: String? = null
    /**
     * Stops a second fetch for the same bind until init resets it.
     */
    var iconLoaded = false
    /**
     * Saved by onItemSelected for onItemClear to restore; it is still 0, fully transparent, if
     * clear runs before any select.
     */
    private var colorBeforeSelect: Int = 0

    /**
     * loadIcon uses imageView2 instead of imageView whenever span1 is not visible.
     */
    var linearSubTitle2: LinearLayout = itemView.findViewById(R.id.linearSubTitle2)
    var subTitle2: TextView = itemView.findViewById(R.id.subTitle2)
    var checkCover: FrameLayout = itemView.findViewById(R.id.checkCover)
    var checkCover2: FrameLayout = itemView.findViewById(R.id.checkCover2)
    var title2: TextView = itemView.findViewById(R.id.title2)
    var imagePlaying2: ImageView = itemView.findViewById(R.id.imagePlaying2)
    var imageView2: ImageView = itemView.findViewById(R.id.imageView2)
    var span1: LinearLayout = itemView.findViewById(R.id.span1)
    var span2: LinearLayout = itemView.findViewById(R.id.span2)
    var linearContainer: LinearLayout = itemView.findViewById(R.id.linearContainer)
    var more: FrameLayout = itemView.findViewById(R.id.more_o)
    var numbar = itemView.findViewById<TextView>(R.id.numbar)
    var title = itemView.findViewById<TextView>(R.id.title)
    var imageView = itemView.findViewById<ImageView>(R.id.imageView)
    var subTitle = itemView.findViewById<TextView>(R.id.subTitle)
    var subTitleRight = itemView.findViewById<TextView>(R.id.subTitleRight)
    var linearSubTitle: LinearLayout = itemView.findViewById(R.id.linearSubTitle)
    var ctxmenuAnchor: ImageView = itemView.findViewById(R.id.ctxmenu_anchor)
    var imageMore: ImageView = itemView.findViewById(R.id.imageMore)
    var imagePlaying: ImageView = itemView.findViewById(R.id.imagePlaying)

    override fun onItemSelected() {
        // Backgrounds that are not plain colors, including a null background, are treated as
        // white.
        var startingColor = Color.WHITE
        val background = itemView.background
        if (background is ColorDrawable) {
            startingColor = background.color
        }
        colorBeforeSelect = startingColor
        // Keeps the RGB and forces alpha to 0x7F, so white 0xFFFFFFFF becomes 0x7FFFFFFF, a
        // half-transparent white.
        itemView.setBackgroundColor(0x7F000000 or (startingColor and 0xFFFFFF))
        listingAdapter.itemDragStarted(adapterPosition)
    }

    override fun onItemClear() {
        // Undoes the tint from onItemSelected before the adapter is told the drag has ended.
        itemView.setBackgroundColor(colorBeforeSelect)
        listingAdapter.itemDragEnded(adapterPosition)
    }

    @SuppressLint("CheckResult")
    fun loadIcon() {
        iconUrl?.let {
            if (!iconLoaded) {
                // Picks the image view of the span layout that is currently shown.
                val iv = if (span1.visibility == View.VISIBLE) imageView else imageView2
                GlideApp.with(iv.context)
                        .load(it).signature(Global.getGlideSignature())
                        .apply(RequestOptions().centerCrop())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(iv)
                // Set as soon as the request starts, not when the image arrives, so a repeated
                // call during the same bind starts no second load.
                iconLoaded = true
            }
        }
    }

    /**
     * Resets icon state so the next loadIcon fetches the newly set iconUrl.
     */
    fun init() {
        iconLoaded = false
        iconUrl = null
    }
}
