/*
 * Caches the cover-art ImageView of one inflated row, found once by id when the holder is built.
 */
package com.zalvavio.musicxand.adapter

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxand.R

class CoverArtItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val coverartView: ImageView = itemView.findViewById<ImageView>(R.id.coverartView)
}
