/*
 * Holds direct references to the row views of one IService item, each found once by id in init so
 * binding can set text, visibility and layout params without searching the view tree again. The
 * adapter shows the span1 group when there is one column and the span2 group of "2" views when the
 * span count is above one. Both groups are looked up for every holder.
 */
package com.zalvavio.musicxand.adapter

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxand.R

class IServiceItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * These views must exist in every layout this holder is built from.
     */
    var span1: LinearLayout
    var span2: LinearLayout
    var linearContainer: LinearLayout
    var ctxmenuAnchor: ImageView
    /**
     * The adapter makes at most one of more_o and more_p visible per row, choosing by the item
     * type.
     */
    var more_o: ImageView
    var more_p: ImageView
    var linearSubTitle: LinearLayout
    var title: TextView
    var imageView: ImageView
    var subTitle: TextView
    var subTitleRight: TextView
    var numbar: TextView
    var textviews: LinearLayout
    var linearSubTitle2: LinearLayout
    var subTitle2: TextView
    var checkCover: FrameLayout
    var checkCover2: FrameLayout
    var title2: TextView
    var imageView2: ImageView

    init {
        title = itemView.findViewById(R.id.title)
        subTitle = itemView.findViewById(R.id.subTitle)
        subTitleRight = itemView.findViewById(R.id.subTitleRight)
        numbar = itemView.findViewById(R.id.numbar)
        imageView = itemView.findViewById(R.id.imageView)
        // Property names differ from their ids here: more_o reads imageMore, more_p reads
        // imageMoreP, and later textviews reads row_textviews.
        more_o = itemView.findViewById(R.id.imageMore)
        more_p = itemView.findViewById(R.id.imageMoreP)
        linearSubTitle = itemView.findViewById(R.id.linearSubTitle)
        linearContainer = itemView.findViewById(R.id.linearContainer)
        ctxmenuAnchor = itemView.findViewById(R.id.ctxmenu_anchor)
        span1 = itemView.findViewById(R.id.span1)
        span2 = itemView.findViewById(R.id.span2)

        title2 = itemView.findViewById(R.id.title2)
        imageView2 = itemView.findViewById(R.id.imageView2)
        checkCover = itemView.findViewById(R.id.checkCover)
        checkCover2 = itemView.findViewById(R.id.checkCover2)
        subTitle2 = itemView.findViewById(R.id.subTitle2)
        linearSubTitle2 = itemView.findViewById(R.id.linearSubTitle2)
        textviews = itemView.findViewById(R.id.row_textviews)
    }
}
