/*
 * Binds play-queue entries, each a Dictionary with keys such as Top, Bot, Duration, Song, File and
 * CoverArt, into rows drawn either as a list or as a grid by overriding the per-part hooks of
 * ListingAdapter. The nowPlaying index is the shared state that the list and grid layout hooks
 * read to show the animated playing indicator, and setting it redraws the affected rows. Checked
 * items and the context-menu anchor position, also kept by the base adapter, decide overlay
 * visibility. Cover URLs come from the "urlimg" preference plus the song id or file value, with a
 * raw CoverArt value as fallback. The click hooks forward taps to the adapter interface with the
 * bound position.
 */
package com.zalvavio.musicxand.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.helper.OnStartDragListener

class PlayQueueAdapter(
    context: Context,
    rowView: Int,
    items: ArrayList<Dictionary>,
    mAdapterInterface: ListingAdapterInterface,
    mDragStartListener: OnStartDragListener,
) :
    ListingAdapter(context, rowView, items, mAdapterInterface, mDragStartListener) {
    /**
     * -1 means no entry is playing; only the nowPlaying property below writes this.
     */
    private var _nowPlaying = -1

    var nowPlaying: Int
        get() = _nowPlaying
        set(value) {
            //Update nowPlaying
            val oldPos = _nowPlaying
            // Stored before notifying so that both rebinds read the new index. Only in-range
            // indexes are notified: going from 3 to -1 refreshes row 3 alone, so its animation
            // stops.
            _nowPlaying = value
            if (value >= 0 && value < items.size) {
                notifyItemChanged(value)
            }
            // Setting the same index again notifies that one row twice.
            if (oldPos >= 0 && oldPos < items.size) {
                notifyItemChanged(oldPos)
            }
        }

    /**
     * With a URL, fast scrolling gets the "unknown" placeholder and skips loading; otherwise
     * loadIcon runs. With no URL, the row shows "noart".
     */
    override fun setViewHolderIcon(holder: ListingAdapterItemViewHolder, position: Int) {
        holder.iconUrl = getCoverArtUrl(position)
        if (holder.iconUrl != null) {
            if (isFastScrolling) {
                holder.imageView.setImageResource(R.drawable.unknown)
            } else {
                holder.loadIcon()
            }
        } else {
            holder.imageView.setImageResource(R.drawable.noart)
        }
    }

    private fun getCoverArtUrl(position: Int): String? {
        val item = items[position] as Dictionary
        val objSong = item.getObject("Song")
        if (objSong != null) {
            val songId = objSong?.toString()?.toIntOrNull()
            if (songId != null) {
                return Util.loadSharedPreferences(
                    context,
                    "urlimg"
                ) + "/Song/" + songId
            }
        }

        val objFile = item.getObject("File")
        if (objFile != null) {
            val url = objFile?.toString()
            if (url != null) {
                // The File value is appended right after "/File" with no separator added.
                return Util.loadSharedPreferences(
                    context,
                    "urlimg"
                ) + "/File" + url
            }
        }

        // CoverArt is returned as is; if none of the three keys is present the result is null and
        // the caller shows "noart".
        val objCoverArt = item.getObject("CoverArt")
        if (objCoverArt != null) {
            val url = objCoverArt?.toString()
            if (url != null) {
                return url
            }
        }
        return null
    }


    /**
     * Queue rows never show the number bar.
     */
    override fun setViewHolderCdNum(holder: ListingAdapterItemViewHolder, position: Int) {
        holder.numbar.visibility = View.GONE
    }

    override fun setViewHolderLayoutAsList(holder: ListingAdapterItemViewHolder, position: Int) {
        holder.span2.visibility = View.GONE
        holder.span1.visibility = View.VISIBLE
        holder.title.text = (items[position] as Dictionary).getString("Top")
        // Without Bot the whole subtitle line is hidden, so Duration is shown only when Bot exists
        // and Duration is above zero.
        if ((items[position] as Dictionary).getObject("Bot") == null) {
            holder.linearSubTitle.visibility = View.GONE
        } else {
            holder.linearSubTitle.visibility = View.VISIBLE
            holder.subTitle.text = (items[position] as Dictionary).getString("Bot")
            val duration = (items[position] as Dictionary).getStringToInt("Duration")
            if (duration > 0) {
                holder.subTitleRight.text = Util.formatDuration(duration)
            }
        }

        // The playing row swaps the more button for the animated drawable. Every other row stops
        // the animation so a recycled holder does not keep animating.
        if ((nowPlaying >= 0) && (nowPlaying < items.size) && (position == nowPlaying)) {
            holder.imageMore.visibility = View.GONE
            holder.imagePlaying.visibility = View.VISIBLE
            (holder.imagePlaying.drawable as AnimationDrawable).start()
        } else {
            (holder.imagePlaying.drawable as AnimationDrawable).stop()
            holder.imagePlaying.visibility = View.GONE
            holder.imageMore.visibility = View.VISIBLE
        }

        // The check overlay tracks checkedItems in list mode whether or not selection mode is on.
        if (checkedItems.contains(position)) {
            holder.checkCover.visibility = View.VISIBLE
        } else {
            holder.checkCover.visibility = View.GONE
        }

        // Only the row at the anchored position shows the anchor view that the context menu
        // attaches to.
        if (position == ctxMenuAnchordPosition) {
            holder.ctxmenuAnchor.visibility = View.VISIBLE
        } else {
            holder.ctxmenuAnchor.visibility = View.GONE
        }
    }

    override fun setViewHolderLayoutAsGrid(holder: ListingAdapterItemViewHolder, position: Int) {
        // Cells are sized from the span width for the current spanCount. The cover and check
        // overlay are square at that width, and the playing indicator is a third of it, so a width
        // of 300 gives a 100 by 100 indicator.
        val span2Width = MusicXDefs.getCoverViewSpanWidth(spanCount)

        //judul nempel ke kiri
        //lebar span2
        val lparam = holder.title2.layoutParams as LinearLayout.LayoutParams
        lparam.width = span2Width
        holder.title2.layoutParams = lparam

        //image artist
        val lparam2 = holder.imageView2.layoutParams as FrameLayout.LayoutParams
        lparam2.width = span2Width
        lparam2.height = span2Width
        holder.imageView2.layoutParams = lparam2

        //gif
        val lparam4 = holder.imagePlaying2.layoutParams as FrameLayout.LayoutParams
        lparam4.height = span2Width / 3
        lparam4.width = span2Width / 3
        holder.imagePlaying2.layoutParams = lparam4

        //item
        val lparam3 = holder.span2.layoutParams as LinearLayout.LayoutParams
        // LayoutParams margins are in pixels, so this is 10 px on each side whatever the screen
        // density.
        lparam3.leftMargin = 10
        lparam3.rightMargin = 10
        holder.span2.layoutParams = lparam3

        //checkCover
        val lparam5 = holder.checkCover2.layoutParams as FrameLayout.LayoutParams
        lparam5.width = span2Width
        lparam5.height = span2Width
        holder.checkCover2.layoutParams = lparam5

        //nampilin span2
        holder.span1.visibility = View.GONE
        holder.span2.visibility = View.VISIBLE

        holder.title2.text = (items[position] as Dictionary).getString("Top")
        if ((items[position] as Dictionary).getObject("Bot") == null) {
            holder.subTitle2.visibility = View.GONE
        } else {
            holder.subTitle2.visibility = View.VISIBLE
            holder.subTitle2.text = (items[position] as Dictionary).getString("Bot")
        }

        //nowPlaying
        if ((nowPlaying >= 0) && (nowPlaying < items.size) && (position == nowPlaying)) {
            holder.imagePlaying2.visibility = View.VISIBLE
            (holder.imagePlaying2.drawable as AnimationDrawable).start()
        } else {
            (holder.imagePlaying2.drawable as AnimationDrawable).stop()
            holder.imagePlaying2.visibility = View.GONE
        }

        //set select checkCover2 dan total warna item
        if (hasCheckedItems()) {
            val theColor = Color.parseColor("#000000")
            holder.title2.setTextColor(theColor)
            holder.subTitle2.setTextColor(theColor)

            if (checkedItems.contains(position)) {
                holder.checkCover2.visibility = View.VISIBLE
            } else {
                holder.checkCover2.visibility = View.GONE
            }
        } else {
            holder.checkCover2.visibility = View.GONE
        }
    }

    override fun setViewHolderClickListenersAsList(
        holder: ListingAdapterItemViewHolder,
        position: Int
    ) {
        // Tapping the row calls onClick. A long press is wired only when there is no drag
        // listener. The more button calls onClickMore.
        holder.span1.setOnClickListener {
            mAdapterInterface.onClick(position, it)
        }

        if (mDragStartListener == null) {
            holder.span1.setOnLongClickListener {
                mAdapterInterface.onLongClick(position)
                return@setOnLongClickListener true
            }
        }
        holder.more.setOnClickListener {
            mAdapterInterface.onClickMore(position, it)
        }
    }

    override fun setViewHolderClickListenersAsGrid(
        holder: ListingAdapterItemViewHolder,
        position: Int
    ) {
        // In grid mode, taps on the caption and on the cover both go to onClick.
        holder.linearSubTitle2.setOnClickListener {
            mAdapterInterface.onClick(position, it)
        }

        holder.imageView2.setOnClickListener {
            WLog.e("imageView2.setOnClickListener : ${hasCheckedItems()}")

            mAdapterInterface.onClick(position, it)
        }

        // With no drag listener, a long press on the caption opens the context menu through
        // onClickMore, and a long press on the cover calls onLongClick.
        if (mDragStartListener == null) {
            holder.linearSubTitle2.setOnLongClickListener {
                mAdapterInterface.onClickMore(position, it) //open ctx menu
                return@setOnLongClickListener true
            }

            holder.imageView2.setOnLongClickListener {
                mAdapterInterface.onLongClick(position)
                return@setOnLongClickListener true
            }
        }

        // Tapping the check overlay calls onLongClick, just as long-pressing the cover does.
        holder.checkCover2.setOnClickListener {
            mAdapterInterface.onLongClick(position)
        }
    }
}
