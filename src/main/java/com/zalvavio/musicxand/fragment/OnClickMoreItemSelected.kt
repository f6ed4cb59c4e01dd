/*
 * Handles a choice from a list row's overflow menu by dispatching on the menu item id to a
 * fragment action for the row at pos. Info choices inflate an OverlayInfoView into the overlay
 * frame and attach the close and cover art handlers to it. Rename and delete open dialogs whose
 * listeners reload the fragment or remove the row once they finish.
 */
package com.zalvavio.musicxand.fragment

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.common.Dictionary
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.DeleteDialog
import com.zalvavio.musicxand.dialog.RenameDialog
import com.zalvavio.musicxand.fragment.view.OverlayInfoView

class OnClickMoreItemSelected(
    val fragment : MusicDBFragment,
    private val pos:Int
) : (MenuItem) -> Boolean {
    override fun invoke(itemMenu: MenuItem):Boolean {
        WLog.e("setOnMenuItemClickListener")
        // One-element list holding only the row at pos, shared by the cover art, playlist, replay
        // gain, delete and export branches.
        val list = ArrayList<Dictionary>()
        list.add(fragment.arrayList[pos])
        when(itemMenu.itemId){
            R.id.menu_itemctx_play_now,R.id.menu_itemctx_play_next,R.id.menu_itemctx_play_last,R.id.menu_itemctx_play_clear->{
                // Maps the play choice to a command mode: now is 0, last is 1 and next is 2. Here
                // only play_clear reaches else and gets 3, so choosing play next passes 2.
                var cmdMode = 0
                when (itemMenu.itemId) {
                    R.id.menu_itemctx_play_now -> cmdMode = 0
                    R.id.menu_itemctx_play_next -> cmdMode = 2
                    R.id.menu_itemctx_play_last -> cmdMode = 1
                    else ->  cmdMode = 3
                }

                fragment.playFromTopContextMenuWithSingleItem(cmdMode,fragment.arrayList[pos])
            }
            R.id.menu_itemctx_search_coverart ->{
               fragment.doSearchCoverArt(list)
            }
            R.id.menu_itemctx_add_to_playlist ->{
                fragment.doAddToPlayList(list)
            }
            R.id.menu_itemctx_addsong ->{
                fragment.playlistAddSongWithSingleItem(fragment.arrayList[pos])

            }
            R.id.menu_itemctx_song_info,R.id.menu_itemctx_album_info ->{
                val inflater = LayoutInflater.from(fragment.mainActivity)
                // The overlay frame is given only for layout parameters, since attach is false,
                // and the view is added to the frame explicitly on the next step.
                val infoView = inflater.inflate(
                    R.layout.overlay_info,
                    fragment.view?.findViewById(R.id.overlayWindow) as ViewGroup?, false
                ) as OverlayInfoView

                fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).addView(infoView)
                fragment.requireView().findViewById<FrameLayout>(R.id.overlayWindow).visibility = View.VISIBLE


                infoView.closeHandler = CloseOverlayHandler(fragment,pos)
                infoView.covarArtSearchRequestHandler = CoverArtSearchHandler(fragment)
                // Song info starts from the row's "ID", while album info uses the same "ID" with
                // -1 as the second argument.
                if(itemMenu.itemId == R.id.menu_itemctx_song_info){
                    infoView.startSong( (fragment.arrayList[pos] as Dictionary).getStringToInt("ID"))
                }else{
                    infoView.startAlbum((fragment.arrayList[pos] as Dictionary).getStringToInt("ID"),-1)
                }
            }

            // Copies the row's "Top" value into its "Name" key in place before the same Dictionary
            // goes to RenameDialog. When renaming completes, the whole fragment reloads.
            R.id.menu_itemctx_rename -> {

                (fragment.arrayList[pos] as Dictionary).addString("Name",(fragment.arrayList[pos] as Dictionary).getString("Top"))
                val renameDlg = RenameDialog(fragment.requireContext(),fragment.listing,fragment.arrayList[pos] as Dictionary,RenameCompleteListener(fragment))
                renameDlg.show()

            }
            R.id.menu_itemctx_replaygain ->{
                fragment.doReplayGain(true,list)
            }
            R.id.menu_itemctx_clear_replaygain -> {
                fragment.doReplayGain(false,list)
            }

            R.id.menu_itemctx_delete -> {
                // The filter this row would pass to a child listing goes to DeleteDialog along
                // with the one-item list and an empty Dictionary, and completion removes the row
                // at pos.
                val argDict = fragment.getFilterForNextFragment(fragment.arrayList[pos] as Dictionary,fragment.listing)

                val dialog = DeleteDialog(fragment.requireContext(), fragment.listing, list ,Dictionary(),argDict, DeleteCompleteListener(fragment,pos))
                dialog.show()
            }
            R.id.menu_itemctx_export ->{
                fragment.doExport(list)
            }
            // In selector mode, the row is tagged with the current listing name under "Type" and
            // passed to selectCallback, which is skipped if null. Otherwise, the row's checked
            // state is toggled in the adapter.
            R.id.menu_itemctx_select -> if(fragment.selectorMode) {
                fragment.arrayList[pos]?.addString("Type", fragment.listing.name)
                fragment.selectCallback?.invoke( fragment.arrayList[pos])
            }else
                fragment.mAdapter.toggleChecked(pos)
            R.id.menu_itemctx_cat_artist -> {

                // Opens a child artist listing scoped to this row, passing the current listing
                // twice with the row's bundle and filter. The album branch below differs only in
                // MusicXDefs.Listing.Album.
                fragment.mainActivity.addAndShowFragment(
                    SubFragment.newInstance(
                        fragment.mainActivity,
                        fragment.buildBundleFromDictionary( (fragment.arrayList[pos] as Dictionary)),
                        fragment.getFilterForNextFragment(fragment.arrayList[pos] as Dictionary,fragment.listing),
                        fragment.listing,
                        fragment.listing,
                        MusicXDefs.Listing.Artist,
                        fragment.arrayList[pos] as Dictionary
                    )
                )
            }
            R.id.menu_itemctx_cat_album ->{
                fragment.mainActivity.addAndShowFragment(
                    SubFragment.newInstance(
                        fragment.mainActivity,
                        fragment.buildBundleFromDictionary( (fragment.arrayList[pos] as Dictionary)),
                        fragment.getFilterForNextFragment(fragment.arrayList[pos] as Dictionary,fragment.listing),
                        fragment.listing,
                        fragment.listing,
                        MusicXDefs.Listing.Album,
                        fragment.arrayList[pos] as Dictionary
                    )
                )
            }
            else -> Util.toast(fragment.mainActivity.applicationContext, "Coming soon...", Toast.LENGTH_LONG)
        }

        // Every id returns true, including unknown ones that only show a toast, so the click is
        // always reported as handled.
        return true
    }
}
