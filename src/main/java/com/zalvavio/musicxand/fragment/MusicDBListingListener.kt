/*
 * Handles taps, long presses and the "more" button on rows of a MusicDBFragment listing, and fills
 * in the row context menus for each listing type. Every click handler first checks the search
 * field: if it is visible, it closes the search and does nothing else. A plain tap then picks the
 * row, toggles a check, plays a song, or opens a SubFragment one level deeper. The "more" button
 * builds a popup whose menu is filled by the setup methods here. Those setup methods only switch
 * entries on, so entries they skip keep whatever visibility the menu already has.
 */
package com.zalvavio.musicxand.fragment

import android.view.Menu
import android.view.View
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.adapter.ListingAdapterInterface
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.NavigationViewItemDecoration

class MusicDBListingListener(val fragment:MusicDBFragment) : ListingAdapterInterface, MusicDBItemMenuCallbacks {
    override fun onLongClick(pos: Int) {
        // Requires the fragment to have a view, because the !! throws otherwise.
        if(fragment.view!!.findViewById<EditText>(R.id.searchTitle).visibility == View.VISIBLE){
            fragment.closeSearch()
            return
        }

        // In selector mode a long press does nothing, so checks can't be started while picking.
        if (fragment.selectorMode)
            return
        // long press clears the current selection or starts one with this item
        if (fragment.mAdapter.hasCheckedItems()) {
            fragment.mAdapter.clearCheckedItems()
        } else {
            fragment.mAdapter.toggleChecked(pos)
        }
    }

    /**
     * Menu.findItem returns null for an id missing from the menu, so every id passed must exist in
     * the menu or setVisible throws.
     */
    fun setMenuVisible(menus: IntArray, menu: Menu, visible: Boolean = true) {
        for (i in menus) {
            menu.findItem(i).setVisible(visible)
        }
    }

    override fun setupPlaylistAddSongModeMenu(menu: Menu,  itemDecorator:NavigationViewItemDecoration) {
        setMenuVisible(intArrayOf(R.id.menu_itemctx_addsong), menu)
        // Genre turns on both the album and artist category entries; Artist, Composer and Mood
        // turn on only album; other listings add neither.
        when (fragment.listing) {
            MusicXDefs.Listing.Genre -> {
                menu.findItem(R.id.menu_itemctx_cat_album).setVisible(true)
                menu.findItem(R.id.menu_itemctx_cat_artist).setVisible(true)
            }

            MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Mood,
            -> {
                menu.findItem(R.id.menu_itemctx_cat_album).setVisible(true)
            }

            else -> {
            }
        }
        // The accent is requested for the album category entry even when this listing left it
        // hidden.
        itemDecorator.setAccentAtMenuId(intArrayOf(R.id.menu_itemctx_cat_album),menu)
    }

    override fun setupSelectorModeMenu(menu: Menu,  itemDecorator:NavigationViewItemDecoration) {
        // Only the select entry is switched on here.
        setMenuVisible(intArrayOf(R.id.menu_itemctx_select), menu)
    }

    override fun setupItemContextMenu(menu: Menu, itemDecorator:NavigationViewItemDecoration) {
        // These play and playlist entries are shown for every listing.
        setMenuVisible(intArrayOf(
                R.id.menu_itemctx_play_clear,
                R.id.menu_itemctx_play_now,
                R.id.menu_itemctx_play_next,
                R.id.menu_itemctx_play_last,
                R.id.menu_itemctx_add_to_playlist,
        ), menu)

        // Example: Song adds song info, cover art search and rename; Composer adds only cover art
        // search; Mood, Year and ImportTime fall to else and add nothing.
        when(fragment.listing){
            MusicXDefs.Listing.Song -> setMenuVisible(intArrayOf(
                R.id.menu_itemctx_song_info,
                R.id.menu_itemctx_search_coverart,
                R.id.menu_itemctx_rename,
            ), menu)
            MusicXDefs.Listing.Album -> setMenuVisible(intArrayOf(
                R.id.menu_itemctx_album_info,
                R.id.menu_itemctx_search_coverart,
                R.id.menu_itemctx_rename,
            ), menu)
            MusicXDefs.Listing.Artist, MusicXDefs.Listing.Genre, MusicXDefs.Listing.AlbumArtist, MusicXDefs.Listing.Folder -> {
                setMenuVisible(intArrayOf(
                    R.id.menu_itemctx_search_coverart,
                    R.id.menu_itemctx_rename,
                ), menu)
            }
            MusicXDefs.Listing.Composer -> {
                setMenuVisible(intArrayOf(
                    R.id.menu_itemctx_search_coverart,
                ), menu)
            }
            else -> {}
        }

        // The entries are shown unless the flag equals true, so a false flag shows them.
        if(Global.devScanDB != true) {
            menu.findItem(R.id.menu_itemctx_delete).setVisible(true)
            menu.findItem(R.id.menu_itemctx_export).setVisible(true)
        }

        if(Global.devSigma != true) {
            menu.findItem(R.id.menu_itemctx_replaygain).setVisible(true)
            menu.findItem(R.id.menu_itemctx_clear_replaygain).setVisible(true)
        }

        // These are the same category entries as in the add-song mode menu, applied to the same
        // listings.
        when (fragment.listing) {
            MusicXDefs.Listing.Genre -> {
                menu.findItem(R.id.menu_itemctx_cat_album).setVisible(true)
                menu.findItem(R.id.menu_itemctx_cat_artist).setVisible(true)
            }

            MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Mood,
            -> {
                menu.findItem(R.id.menu_itemctx_cat_album).setVisible(true)
            }

            else -> {
            }
        }
        itemDecorator.setAccentAtMenuId(intArrayOf(R.id.menu_itemctx_add_to_playlist,R.id.menu_itemctx_cat_album), menu)
    }

    override fun onClickMore(pos: Int, it:View) {
        if(fragment.view!!.findViewById<EditText>(R.id.searchTitle).visibility == View.VISIBLE){
            fragment.closeSearch()
            return
        }

        val menuSetup = OnClickMoreMenuSetup(fragment, this)
        // If no popup is returned, nothing is shown and the row's anchor is left unchanged.
        val pop = fragment.buildItemContextPopupNavView(R.menu.musicdb_itemctx, menuSetup, OnClickMoreItemSelected(fragment, pos))
         if (pop != null) {
             // The listener is attached before the popup is shown, so closing the popup always
             // clears the row's anchor mark.
             pop.setOnDismissListener {
                 fragment.mAdapter.setItemCtxMenuAnchorVisible(pos, false);
             };
             fragment.showItemContextPopupWindow(fragment.view!!.findViewById<RecyclerView>(R.id.mRecyclerView), pos, pop)
             // The anchor is marked only after the popup is shown, and it stays marked until the
             // dismiss listener clears it.
             fragment.mAdapter.setItemCtxMenuAnchorVisible(pos, true);
         }
    }

    override fun onClick(pos: Int, it:View) {
        if(fragment.view!!.findViewById<EditText>(R.id.searchTitle).visibility == View.VISIBLE){
            fragment.closeSearch()
            return
        }

        // The order of checks matters: selector picks come first, then check toggling, then song
        // playback, and only then drill-down.
        if(fragment.selectorMode ){
            // The row is returned only when this listing is the target or is Song. The row's own
            // dictionary gets a Type entry before the callback runs. For any other listing in
            // selector mode, control falls through and opens a selector sub fragment so the pick
            // can be made deeper.
            if(fragment.selectorTarget == fragment.listing || fragment.listing == MusicXDefs.Listing.Song) {
                fragment.arrayList[pos].addString("Type", fragment.listing.name)
                fragment.selectCallback?.invoke(fragment.arrayList[pos])
                return
            }
        }  else {
            // While any row is checked, a tap toggles this row instead of opening or playing it.
            if (fragment.mAdapter.hasCheckedItems()){
                fragment.mAdapter.toggleChecked(pos)
                return
            } else if(fragment.listing == MusicXDefs.Listing.Song){
                fragment.playFromTopContextMenuWithSingleItem(0, fragment.arrayList[pos])
                return
            }
        }

        // listing shown by the sub fragment opened for this item
        val nextListing = when (fragment.listing) {
            MusicXDefs.Listing.Artist -> MusicXDefs.Listing.Song
            MusicXDefs.Listing.Composer -> MusicXDefs.Listing.Song
            MusicXDefs.Listing.Mood -> MusicXDefs.Listing.Song
            MusicXDefs.Listing.Genre -> MusicXDefs.Listing.Song
            MusicXDefs.Listing.Album -> MusicXDefs.Listing.Song
            MusicXDefs.Listing.AlbumArtist -> MusicXDefs.Listing.Album
            MusicXDefs.Listing.Folder -> MusicXDefs.Listing.Song
            MusicXDefs.Listing.Year -> MusicXDefs.Listing.Song
            MusicXDefs.Listing.ImportTime -> MusicXDefs.Listing.Song
            else -> TODO("unknown listing ${fragment.listing} here")
        }

        // Builds the arguments for the next fragment: a bundle made from the row, and a filter
        // that limits the next listing to this row.
        val (bundle, flds) = when (fragment.listing) {
            MusicXDefs.Listing.Artist,
            MusicXDefs.Listing.Composer,
            MusicXDefs.Listing.Mood,
            MusicXDefs.Listing.Genre,
            MusicXDefs.Listing.Album,
            MusicXDefs.Listing.AlbumArtist,
            MusicXDefs.Listing.Folder
            -> {
                Pair(fragment.buildBundleFromDictionary(fragment.arrayList[pos]),
                    fragment.getFilterForNextFragment(fragment.arrayList[pos], fragment.listing))
            }

            MusicXDefs.Listing.Year -> {
                val yearBundle = fragment.buildBundleFromDictionary(fragment.arrayList[pos])
                // Sets ID to the row's Top value, replacing any ID already in the bundle built
                // from the dictionary.
                yearBundle.putString("ID", fragment.arrayList[pos].getString("Top"))
                Pair(yearBundle, fragment.getFilterForNextFragment(fragment.arrayList[pos], fragment.listing))
            }

            MusicXDefs.Listing.ImportTime -> {
                // For ImportTime, the "start" and "end" keys are passed as extra arguments to the
                // bundle builder.
                Pair(fragment.buildBundleFromDictionary(fragment.arrayList[pos],"start","end"),
                    fragment.getFilterForNextFragment(fragment.arrayList[pos], fragment.listing))
            }

            else -> TODO("unknown listing ${fragment.listing} here")
        }

        // In selector mode the same selectCallback is handed on, so a pick made deeper still
        // reaches the original caller. The current listing is passed in both listing arguments.
        val frag = if (fragment.selectorMode) {
            SubFragment.newSelector(fragment.mainActivity, bundle, flds, fragment.listing, fragment.listing, nextListing, fragment.arrayList[pos], fragment.selectCallback)
        } else {
            SubFragment.newInstance(fragment.mainActivity, bundle, flds, fragment.listing, fragment.listing, nextListing, fragment.arrayList[pos])
        }
        fragment.mainActivity.addAndShowFragment(frag)
    }

    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        // Calling this always throws NotImplementedError.
        TODO("drag mode is not enabled.")
    }

}
