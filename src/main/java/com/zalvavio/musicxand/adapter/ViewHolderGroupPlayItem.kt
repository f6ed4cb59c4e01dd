/*
 * Holds the child views of one group-play row, each looked up by id once when the holder is built,
 * so binding code can set the image, title, subtitle and the mute, unmute and more controls
 * without looking them up again.
 */
package com.zalvavio.musicxand.adapter

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxand.R

class ViewHolderGroupPlayItem(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val imageLayout: FrameLayout = itemView.findViewById(R.id.imageLayout)
    var imageView: ImageView = itemView.findViewById(R.id.imageView)
    val contentLayout: LinearLayout = itemView.findViewById(R.id.contentLayout)
    val textTitle: TextView = itemView.findViewById(R.id.title)
    val textContent: TextView = itemView.findViewById(R.id.subTitle)
    val imageMute: ImageView = itemView.findViewById(R.id.imageMute)
    val imageMore: ImageView = itemView.findViewById(R.id.imageMore)
    var moreLayout: FrameLayout = itemView.findViewById(R.id.more_o)
    val imageUnmute: ImageView = itemView.findViewById(R.id.imageUnmute)
    val muteControl: FrameLayout = itemView.findViewById(R.id.muteControl)
    /**
     * Starts as null and nothing in this class assigns it, so code that binds the row must set it
     * before reading it.
     */
    var gpDev: GroupPlayItemData? = null
}
