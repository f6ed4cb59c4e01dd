/*
 * Runs one level of a nested music-service browser: each level is its own fragment instance, made
 * by newInstance and set up through a Bundle holding menuDepth, qobuzType, ID and Top, which init
 * passes to loadTopMenu or loadSubMenu. The qobuzType bit mask carries the branch (search,
 * recommendations, favorites, user playlists), the item category and the chosen sub-menu. The load
 * helpers turn that mask into qobuzCurrCat and the qobuzMenu action mask, which then controls the
 * item popup, the top context menu and check mode. Lists arrive as JSON commands posted with
 * buildLoadingNow: requestList picks the command and parseSearchResult appends each page of up to
 * 50 items and moves the paging cursor. User playlists are cached in companion state that every
 * instance shares.
 */
package com.zalvavio.musicxand.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvavio.musicxand.MainActivity
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.adapter.IServiceAdapter
import com.zalvavio.musicxand.adapter.IServiceQobuzAdapter
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.HttpRequestPostJson.Companion.buildJsonObjectCmd1
import com.zalvavio.musicxand.common.HttpRequestPostJson.Companion.buildJsonObjectCmd2
import com.zalvavio.musicxand.common.HttpRequestPostJson.Companion.buildLoadingNow
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util.loadSharedPreferences
import com.zalvavio.musicxand.common.Util.saveSharedPreferences_string
import com.zalvavio.musicxand.common.Util.toast
import com.zalvavio.musicxand.fragment.view.OverlayFormView
import org.json.JSONArray
import org.json.JSONObject

class IServiceQobuzFragment : IServiceFragment() {
    /**
     * True once every page of this level is loaded, or when the level is a fixed local menu; while
     * it is set requestList returns at once, so static menus never send a list request.
     */
    private var _blGetAll = false
    /**
     * Paging cursor sent as Start. parseSearchResult replaces it with the Start the response
     * reports, and a value of 0 when a response arrives means that page replaces the adapter
     * contents instead of being appended.
     */
    private var _iStart = 0
    /**
     * Total the last response reported; compared with _iStart to decide if more pages remain, and
     * with a fresh Total after a track delete to decide on a reload.
     */
    private var _nTotal = 0
    /**
     * 0 is the top menu, and each openSubMenu adds one; most branches below test exact depths, so
     * a level's behaviour depends on both this value and qobuzType.
     */
    var menuDepth = 0
    /**
     * Bit mask built from the companion constants: one branch bit (0x10 to 0x80), optional
     * category bits (low nibble) and optional menu bits (0x100 and up).
     */
    private var qobuzType = 0
    /**
     * A single category bit (Artist, Album, Track or Playlist) for the items shown at this level,
     * or 0; set by the initWith helpers or by loadUserPlaylistSubMenu.
     */
    private var qobuzCurrCat = 0
    /**
     * iQobuzMenu_ bits for the actions this level offers; only initQobuzType sets it, so levels
     * that never reach that method keep 0 and show no actions or cover menu.
     */
    private var qobuzMenu = 0
    /**
     * Non-empty only on a level opened by openPlaylist; it turns the level into a playlist picker
     * where tapping a playlist adds these track IDs to it.
     */
    private val arrTrackID = ArrayList<String>()
    /**
     * ID of the item clicked to open this level; at search depth 1 it is the keyword instead, used
     * in the title and sent as Str.
     */
    private var strID = ""
    /**
     * Set by openSubMenu to the opener's strID before init runs; genre recommendations at depth 6
     * send it as GenreID.
     */
    private var strParentID = ""
    private var _strTop = ""
    /**
     * This field and the next two are taken from the first page only, when the adapter is still
     * empty; Play commands forward them, and the art URL fills tracks that arrive without art.
     */
    private var _strArtUrl = ""
    private var _strAlbum = ""
    private var _strGenre = ""
    /**
     * Suffix of the saved cover-view preference key ("QArt", "QAlb", "QTrk" or "QPls"); blank
     * means no preference is read or written.
     */
    private var _strCoverViewType = ""

    /**
     * The adapter gets the application context plus itemClickHandler, which routes taps, long
     * presses and the more-button back into this fragment.
     */
    override fun getNewAdapter(): IServiceAdapter {
        return IServiceQobuzAdapter(requireActivity().applicationContext, itemClickHandler)
    }

    /**
     * The order matters: arguments are applied before the cover view is read and before the back
     * and top menus are shown, because those steps read state that loadSubMenu sets.
     */
    override fun init() {
        listing = MusicXDefs.Listing.Song
        setListing(MusicXDefs.Listing.Song)
        setSorting(MusicXDefs.Sorting.Default)
        visibleThreshold = 0
        serviceType = 1
        requireView().findViewById<LinearLayout>(R.id.topContextMenu).setOnClickListener {
            (activity as MainActivity).toggleTopContextMenu(this)
        }
        setupRecyclerViewAdapter()
        setTitle()

        val args = arguments
        if (args != null) {
            // These locals shadow the fields of the same names; loadSubMenu copies them into the
            // fields, while the depth-0 path leaves the field at its default of 0.
            val menuDepth = args.getInt("menuDepth", 0)
            val qobuzType = args.getInt("qobuzType", 0)
            val id = args.getString("ID", "")
            val top = args.getString("Top", "")

            if (menuDepth == 0) {
                loadTopMenu()
            } else {
                loadSubMenu(menuDepth, qobuzType, id, top)
            }
        }
        // Read after loadSubMenu because the preference key depends on _strCoverViewType, which
        // initQobuzType sets; the top menu leaves it blank and so falls back to the list view.
        coverView = loadQobuzCoverView(mainActivity)
        recalculateSpanCount()
        // The back row appears on every level below the top and triggers the activity's back
        // handling, which leaves this level.
        if (menuDepth > 0) {
            requireView().findViewById<LinearLayout>(R.id.backView).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.backView).setOnClickListener { mainActivity.onBackPressed() }
        } else {
            requireView().findViewById<LinearLayout>(R.id.backView).visibility = View.GONE
        }

        // Levels without the cover-view bit, such as the top menu and the fixed local sub-menus,
        // get no top context menu at all.
        if ((qobuzMenu and iQobuzMenu_CoverView) == 0) {
            requireView().findViewById<LinearLayout>(R.id.topContextMenu).visibility = View.GONE
        }

        // "next" means more pages may be requested; fully loaded or local levels get an empty
        // value.
        urlNext = if (!_blGetAll) "next" else ""
        // The top level first asks the server about login, while deeper levels request their list
        // right away.
        if (menuDepth == 0) {
            requestAuth()
        } else {
            requestList()
        }
    }

    /**
     * The first matching bit wins in the order Artist, Album, Track, and any other category bit
     * means Playlist; for example qobuzType 0x0012 (Search plus Album) gives "Album", and a mask
     * with no category bit gives "".
     */
    private fun getCatStr(): String {
        if ((qobuzType and iQobuzType_Mask_All) == 0) return ""
        return when {
            (qobuzType and iQobuzType_Mask_Artist) != 0 -> "Artist"
            (qobuzType and iQobuzType_Mask_Album) != 0 -> "Album"
            (qobuzType and iQobuzType_Mask_Track) != 0 -> "Track"
            else -> "Playlist"
        }
    }

    /**
     * Called once in init before the arguments are applied and again at the end of loadSubMenu; a
     * level deeper than 0 with a blank Top that isn't a depth-1 search keeps whatever title is
     * already shown.
     */
    override fun setTitle() {
        if (menuDepth == 0) {
            requireView().findViewById<TextView>(R.id.textviewTitle).text = "Qobuz"
        } else if (_strTop.isNotBlank()) {
            requireView().findViewById<TextView>(R.id.textviewTitle).text = _strTop
        } else if ((qobuzType and iQobuzType_Mask_Search) != 0 && menuDepth == 1) {
            requireView().findViewById<TextView>(R.id.textviewTitle).text =
                mainActivity.getString(R.string.Search_Qobuz_Title_Format, getCatStr(), strID)
        }
    }

    /**
     * Does nothing while the "url" preference is missing or blank; otherwise it clears the checks,
     * rewinds paging to the first page and fetches again.
     */
    override fun reload(onComplete: (() -> Unit)?) {
        if (loadSharedPreferences(requireContext(), "url").isNullOrBlank()) return
        mAdapter.clearCheckedItems()
        _iStart = 0
        _nTotal = 0
        _blGetAll = false
        urlNext = "next"
        if ((qobuzType and iQobuzType_Mask_UserPlaylist) != 0 && menuDepth == 1) {
            // The shared playlist cache must be emptied here, or requestListUserPlaylist would
            // serve the cached list instead of asking the server.
            g_userPlaylists.apply { g_userPlaylistTotal = 0; clear() }
        }
        requestList()
    }

    /**
     * Sends a Login command. When the response has Login set to true the credential form opens;
     * otherwise the browser continues. After loadTopMenu, _blGetAll is already true, so
     * requestList here sends nothing.
     */
    private fun requestAuth() {
        val json = buildJsonObjectCmd1(mainActivity, "Qobuz", "Login")
        buildLoadingNow(mainActivity, json,
            newHttpResultHandler { parsingJsonObj ->
                if (parsingJsonObj.optBoolean("Login")) {
                    showLoginPopup(parsingJsonObj)
                } else {
                    mainActivity.removeAllExceptLastFragment()
                    requestList()
                }
            }).start()
    }

    /**
     * The form is prefilled from the response's User and Pass fields. The typed values go into the
     * inherited userId and password fields, and IServiceQobuzFragmentLoginListener handles the
     * reply to the new Login command.
     */
    override fun showLoginPopup(jsonObj: JSONObject) {
        val overlayView = LayoutInflater.from(mainActivity)
            .inflate(R.layout.overlay_form, requireView().findViewById(R.id.overlayWindow), false) as OverlayFormView

        overlayView.addTextInputNormal(mainActivity.getString(R.string.User_ID), "Login", jsonObj.optString("User", ""))
        overlayView.addTextInputPassword(mainActivity.getString(R.string.Password), "Password", jsonObj.optString("Pass", ""))
        overlayView.setTitle(mainActivity.getString(R.string.Login))
        overlayView.setApplyButton(mainActivity.getString(R.string.Login)) {
            userId = overlayView.getStringValue("Login")
            password = overlayView.getStringValue("Password")
            // With either field blank nothing is sent and the overlay stays open, so the user can
            // correct the input.
            if (!userId.isNullOrBlank() && !password.isNullOrBlank()) {
                val json = buildJsonObjectCmd1(mainActivity, "Qobuz", "Login").apply {
                    put("User", userId)
                    put("Pass", password)
                }
                buildLoadingNow(mainActivity, json, IServiceQobuzFragmentLoginListener(this)).start()
                requireView().findViewById<FrameLayout>(R.id.overlayWindow).apply {
                    visibility = View.GONE
                    removeAllViews()
                }
            }
        }
        overlayView.setCancelButton(mainActivity.getString(R.string.Cancel)) {
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).apply {
                visibility = View.GONE
                removeAllViews()
            }
            // Unlike the search and new-playlist forms, cancelling here also calls
            // removeLastFragment on top of closing the overlay.
            mainActivity.removeLastFragment()
        }
        overlayView.alignLabels()
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).apply {
            addView(overlayView)
            visibility = View.VISIBLE
        }
    }

    /**
     * Returns without showing anything when qobuzMenu has none of the six action bits. Entries are
     * shown per enabled bit, and delPlaylist can only be reached through this per-item popup, not
     * the top menu. The row's anchor is marked visible while the popup is open and reset when it
     * is dismissed.
     */
    private fun showPlayPopupMenu(pos: Int) {
        if ((qobuzMenu and iQobuzMenu_OptionMenu) == 0) return
        val popup = buildItemContextPopupNavView(R.menu.qobuz_itemctx, { menu, itemDecoration ->
            val popUpMenu = qobuzMenu and iQobuzMenu_OptionMenu
            val arr = ArrayList<Int>()
            if ((popUpMenu and iQobuzMenu_Play) != 0) {
                arr.addAll(listOf(R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast))
            }
            if ((popUpMenu and iQobuzMenu_AddFavorite) != 0) arr.add(R.id.addToFavorites)
            if ((popUpMenu and iQobuzMenu_AddPlaylist) != 0) arr.add(R.id.addToPlaylist)
            if ((popUpMenu and iQobuzMenu_DelFavorite) != 0) arr.add(R.id.delFromFavorites)
            if ((popUpMenu and iQobuzMenu_DelPlaylist) != 0) arr.add(R.id.delPlaylist)
            if ((popUpMenu and iQobuzMenu_DelTrack) != 0) arr.add(R.id.delTrack)
            setMenuVisible(arr, menu, true)
            itemDecoration.setAccentAtMenuId(intArrayOf(R.id.addToFavorites), menu)
        }, {
            when (it.itemId) {
                R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast,
                R.id.addToFavorites, R.id.addToPlaylist,
                R.id.delFromFavorites, R.id.delPlaylist, R.id.delTrack -> doOptionSongs(pos, it.itemId)
                else -> toast(mainActivity.applicationContext, "Coming soon...", 1)
            }
            // Returning true marks the click as consumed, for the "Coming soon" case as well.
            true
        })
        if (popup != null) {
            popup.setOnDismissListener { mAdapter.setItemCtxMenuAnchorVisible(pos, false) }
            showItemContextPopupWindow(requireView().findViewById(R.id.mRecyclerView), pos, popup)
            mAdapter.setItemCtxMenuAnchorVisible(pos, true)
        }
    }

    /**
     * The new instance's arguments are read by its own init; the current strID becomes its
     * strParentID, which the genre chart request at depth 6 needs.
     */
    internal fun openSubMenu(nextMenuDepth: Int, nextQobuzType: Int, nextID: String, nextTop: String?) {
        val fragment = newInstance(mainActivity).also {
            it.requireArguments().putInt("menuDepth", nextMenuDepth)
            it.requireArguments().putInt("qobuzType", nextQobuzType)
            it.requireArguments().putString("ID", nextID)
            it.requireArguments().putString("Top", nextTop)
            it.strParentID = strID
        }
        mainActivity.addAndShowFragment(fragment)
    }

    /**
     * The spinner lists Artist, Albums, Track and PlayLists in that order with index 0
     * preselected; IServiceQobuzFragmentOpenSearchAction reads the form and runs the search, and
     * cancel only closes the overlay.
     */
    private fun openSearch() {
        val overlayView = LayoutInflater.from(mainActivity)
            .inflate(R.layout.overlay_form, requireView().findViewById(R.id.overlayWindow), false) as OverlayFormView

        overlayView.setTitle(mainActivity.getString(R.string.Qobuz_Search))
        overlayView.addSpinner("", "Category", arrayListOf(mainActivity.getString(R.string.Artist), mainActivity.getString(R.string.Albums), mainActivity.getString(R.string.Track), mainActivity.getString(R.string.PlayLists)), 0)
        overlayView.addTextInputNormal("", "Keyword", "")
        overlayView.setApplyButton(mainActivity.getString(R.string.Search), IServiceQobuzFragmentOpenSearchAction(overlayView, this))
        overlayView.setCancelButton(mainActivity.getString(R.string.Cancel)) {
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).apply {
                visibility = View.GONE
                removeAllViews()
            }
        }
        overlayView.alignLabels()
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).apply {
            addView(overlayView)
            visibility = View.VISIBLE
        }
    }

    /**
     * Name and description start with resource defaults;
     * IServiceQobuzFragmentOpenNewPlaylistAction sends the create request when the button is
     * pressed.
     */
    private fun openNewPlaylist() {
        val overlayView = LayoutInflater.from(mainActivity)
            .inflate(R.layout.overlay_form, requireView().findViewById(R.id.overlayWindow), false) as OverlayFormView

        overlayView.setTitle(mainActivity.getString(R.string.New_Playlist))
        overlayView.addTextInputNormal(mainActivity.getString(R.string.Name), "Name", mainActivity.getString(R.string.Playlist))
        overlayView.addTextInputNormal(mainActivity.getString(R.string.Desc), "Desc", mainActivity.getString(R.string.New_Playlist))
        overlayView.setApplyButton(mainActivity.getString(R.string.Create), IServiceQobuzFragmentOpenNewPlaylistAction(overlayView, this))
        overlayView.setCancelButton(mainActivity.getString(R.string.Cancel)) {
            requireView().findViewById<FrameLayout>(R.id.overlayWindow).apply {
                visibility = View.GONE
                removeAllViews()
            }
        }
        overlayView.alignLabels()
        requireView().findViewById<FrameLayout>(R.id.overlayWindow).apply {
            addView(overlayView)
            visibility = View.VISIBLE
        }
    }

    /**
     * Four local entries, each typed with one branch bit and no category, so a tap reaches either
     * openSearch or openSubMenu at depth 1. No server list is fetched for this level.
     */
    private fun loadTopMenu() {
        val arr = ArrayList<IServiceItem>(4).apply {
            add(IServiceItem(mainActivity, R.string.Search, "search", iQobuzType_Mask_Search))
            add(IServiceItem(mainActivity, R.string.Recommendations, "star", iQobuzType_Mask_Recommend))
            add(IServiceItem(mainActivity, R.string.Favorites, "favor", iQobuzType_Mask_Favorite))
            add(IServiceItem(mainActivity, R.string.PlayLists, "playlist", iQobuzType_Mask_UserPlaylist))
        }
        _blGetAll = true
        urlNext = ""
        (mAdapter as IServiceQobuzAdapter).cellOptionHideBot = true
        (mAdapter as IServiceQobuzAdapter).cellOptionHideBot2 = true
        (mAdapter as IServiceQobuzAdapter).cellOptionHideOption = true
        mAdapter.addData(true, arr)
    }

    /**
     * Returns early when qobuzCurrCat has no category bit, leaving qobuzMenu at 0. Otherwise
     * qobuzMenu starts with only the cover-view bit and gains action bits by branch. Example: the
     * favorites branch at depth 2 with Track gives 0x40 | 0x04 | 0x02 | 0x20 = 0x66 (cover view,
     * delete favorite, add to playlist, play).
     */
    private fun initQobuzType() {
        if ((qobuzCurrCat and iQobuzType_Mask_All) == 0) return
        _strCoverViewType = when {
            (qobuzCurrCat and iQobuzType_Mask_Artist) != 0 -> "QArt"
            (qobuzCurrCat and iQobuzType_Mask_Album) != 0 -> "QAlb"
            (qobuzCurrCat and iQobuzType_Mask_Track) != 0 -> "QTrk"
            else -> "QPls"
        }
        qobuzMenu = iQobuzMenu_CoverView
        // In search and recommendation results, tracks get favorite, playlist and play actions,
        // artists and albums only "add to favorites", and playlists no action.
        if ((qobuzType and (iQobuzType_Mask_Search or iQobuzType_Mask_Recommend)) != 0) {
            if ((qobuzCurrCat and iQobuzType_Mask_Track) != 0) {
                qobuzMenu = qobuzMenu or iQobuzMenu_AddFavorite_AddPlaylist_Play
            } else if ((qobuzCurrCat and iQobuzType_Artist_Album) != 0) {
                qobuzMenu = qobuzMenu or iQobuzMenu_AddFavorite
            }
        } else if ((qobuzType and iQobuzType_Mask_Favorite) != 0) {
            // Only depth 2 is the favorites list itself, so only there can items be removed from
            // favorites; deeper levels show an item's contents.
            if (menuDepth == 2) qobuzMenu = qobuzMenu or iQobuzMenu_DelFavorite
            if ((qobuzCurrCat and iQobuzType_Mask_Track) != 0) {
                qobuzMenu = qobuzMenu or iQobuzMenu_AddPlaylist_Play
            }
        } else if ((qobuzType and iQobuzType_Mask_UserPlaylist) != 0) {
            // The depth-1 playlist list offers deletion only outside picker mode, so a picker
            // level only selects a target; depth 2 lists one playlist's tracks.
            if (menuDepth == 1 && arrTrackID.isEmpty()) {
                qobuzMenu = qobuzMenu or iQobuzMenu_DelPlaylist
            } else if (menuDepth == 2) {
                qobuzMenu = qobuzMenu or iQobuzMenu_Play or iQobuzMenu_DelTrack or iQobuzMenu_AddFavorite
            }
        }
        // Artist and playlist rows hide their second bottom line, and artists get an artist icon
        // as the default image.
        if ((qobuzCurrCat and iQobuzType_Artist_Playlist) != 0) {
            (mAdapter as IServiceQobuzAdapter).cellOptionHideBot2 = true
        }
        if ((qobuzCurrCat and iQobuzType_Mask_Artist) != 0) {
            (mAdapter as IServiceQobuzAdapter).defaultIcon = R.drawable.ic2_artists
        }
    }

    /**
     * Takes the category from qobuzType's own category bits, in the priority Artist, Album, Track,
     * Playlist; 0 makes initQobuzType return at once.
     */
    private fun initWithCurrMask() {
        qobuzCurrCat = when {
            (qobuzType and iQobuzType_Mask_Artist) != 0 -> iQobuzType_Mask_Artist
            (qobuzType and iQobuzType_Mask_Album) != 0 -> iQobuzType_Mask_Album
            (qobuzType and iQobuzType_Mask_Track) != 0 -> iQobuzType_Mask_Track
            (qobuzType and iQobuzType_Mask_Playlist) != 0 -> iQobuzType_Mask_Playlist
            else -> 0
        }
        initQobuzType()
    }

    /**
     * Picks the category one level down from the clicked item: an artist opens albums, and an
     * album or playlist opens tracks. For example qobuzType 0x0011 (Search plus Artist) gives
     * Album; a track gives 0, because nothing is listed inside it.
     */
    private fun initWithPrevMask() {
        qobuzCurrCat = when {
            (qobuzType and iQobuzType_Mask_Artist) != 0 -> iQobuzType_Mask_Album
            (qobuzType and (iQobuzType_Mask_Album or iQobuzType_Mask_Playlist)) != 0 -> iQobuzType_Mask_Track
            else -> 0
        }
        initQobuzType()
    }

    /**
     * Maps the sub-menu bits to a category, for example Recommend_Album_Genre (0x520) to Album;
     * with no menu bit it returns without calling initQobuzType, so qobuzMenu stays 0.
     */
    private fun initWithMenuMask() {
        qobuzCurrCat = when {
            (qobuzType and iQobuzType_Mask_Menu_Artist) != 0 -> iQobuzType_Mask_Artist
            (qobuzType and iQobuzType_Mask_Menu_Album) != 0 -> iQobuzType_Mask_Album
            (qobuzType and iQobuzType_Mask_Menu_Track) != 0 -> iQobuzType_Mask_Track
            (qobuzType and iQobuzType_Mask_Menu_Playlist) != 0 -> iQobuzType_Mask_Playlist
            else -> return
        }
        initQobuzType()
    }

    /**
     * Depth 1 holds the keyword results, typed by the spinner's category; deeper levels list what
     * is inside the clicked result.
     */
    private fun loadSearchSubMenu() {
        if (menuDepth == 1) {
            initWithCurrMask()
        } else {
            initWithPrevMask()
        }
    }

    /**
     * Two trees share this branch. Without the genre bit: depth 1 and 2 are local menus, depth 3
     * is a server chart and depth 4 on are contents. With it: depth 3 and 4 are server genre
     * lists, depth 5 is a local chart menu, depth 6 is albums of a chart in a genre and depth 7 on
     * are contents.
     */
    private fun loadRecommendSubMenu() {
        val arr = ArrayList<IServiceItem>(4)
        if ((qobuzType and iQobuzType_Mask_Menu_Genre) != 0) {
            when {
                // Levels with the genre bit below depth 3 add nothing here.
                menuDepth >= 3 -> when {
                    // At depths 3 and 4 the genres come from the server, so only the display
                    // options are set and _blGetAll stays false.
                    menuDepth <= 4 -> {
                        (mAdapter as IServiceQobuzAdapter).cellOptionHideBot = true
                        (mAdapter as IServiceQobuzAdapter).cellOptionHideBot2 = true
                        (mAdapter as IServiceQobuzAdapter).defaultIcon = R.drawable.ic2_genre
                    }
                    // The chart entries keep the genre bit in their type, so the depth-6 level
                    // stays on the genre path and its request pairs the chart ID with the genre ID
                    // held in strParentID.
                    menuDepth == 5 -> {
                        _blGetAll = true
                        (mAdapter as IServiceQobuzAdapter).cellOptionHideBot = true
                        (mAdapter as IServiceQobuzAdapter).cellOptionHideBot2 = true
                        arr.add(IServiceItem(mainActivity, R.string.Best_Sellers, "best-sellers", iQobuzType_Recommend_Album_Genre))
                        arr.add(IServiceItem(mainActivity, R.string.Most_Streamed, "most-streamed", iQobuzType_Recommend_Album_Genre))
                        arr.add(IServiceItem(mainActivity, R.string.New_Releases, "new-releases", iQobuzType_Recommend_Album_Genre))
                        arr.add(IServiceItem(mainActivity, R.string.Press_Awards, "press-awards", iQobuzType_Recommend_Album_Genre))
                        arr.add(IServiceItem(mainActivity, R.string.Editor_Picks, "editor-picks", iQobuzType_Recommend_Album_Genre))
                        arr.add(IServiceItem(mainActivity, R.string.Most_Recommended, "most-featured", iQobuzType_Recommend_Album_Genre))
                    }
                    menuDepth == 6 -> {
                        initWithMenuMask()
                    }
                    else -> {
                        // Depths from 7 on list the contents of the album picked at depth 6.
                        initWithPrevMask()
                    }
                }
            }
        } else {
            when (menuDepth) {
                1 -> {
                    _blGetAll = true
                    (mAdapter as IServiceQobuzAdapter).cellOptionHideBot = true
                    (mAdapter as IServiceQobuzAdapter).cellOptionHideBot2 = true
                    arr.add(IServiceItem(mainActivity, R.string.Albums, "albums", iQobuzType_Recommend_Album))
                    arr.add(IServiceItem(mainActivity, R.string.PlayLists, "playlist", iQobuzType_Recommend_Playlist))
                }
                2 -> {
                    _blGetAll = true
                    (mAdapter as IServiceQobuzAdapter).cellOptionHideBot = true
                    (mAdapter as IServiceQobuzAdapter).cellOptionHideBot2 = true
                    if ((qobuzType and iQobuzType_Mask_Menu_Album) != 0) {
                        arr.add(IServiceItem(mainActivity, R.string.Genre, "genre", iQobuzType_Recommend_Album_Genre))
                        arr.add(IServiceItem(mainActivity, R.string.Best_Sellers, "best-sellers", iQobuzType_Recommend_Album))
                        arr.add(IServiceItem(mainActivity, R.string.Most_Streamed, "most-streamed", iQobuzType_Recommend_Album))
                        arr.add(IServiceItem(mainActivity, R.string.New_Releases, "new-releases", iQobuzType_Recommend_Album))
                        arr.add(IServiceItem(mainActivity, R.string.Press_Awards, "press-awards", iQobuzType_Recommend_Album))
                        arr.add(IServiceItem(mainActivity, R.string.Editor_Picks, "editor-picks", iQobuzType_Recommend_Album))
                        arr.add(IServiceItem(mainActivity, R.string.Most_Recommended, "most-featured", iQobuzType_Recommend_Album))
                    } else if ((qobuzType and iQobuzType_Mask_Menu_Playlist) != 0) {
                        arr.add(IServiceItem(mainActivity, R.string.Last_Created, "last-created", iQobuzType_Recommend_Playlist))
                        arr.add(IServiceItem(mainActivity, R.string.Editor_Picks, "editor-picks", iQobuzType_Recommend_Playlist))
                    }
                }
                3 -> {
                    initWithMenuMask()
                }
                else -> {
                    // Covers depths from 4 on; the guard leaves any other depth untouched.
                    if (menuDepth > 3) initWithPrevMask()
                }
            }
        }
        // For server-backed depths arr is empty here, and the items come later from
        // parseSearchResult.
        mAdapter.addData(true, arr)
    }

    /**
     * Depth 1 is a local choice of artist, album or track favorites; depth 2 lists the favorites
     * of that category; deeper levels list the contents of a favorite.
     */
    private fun loadFavoriteSubMenu() {
        val arr = ArrayList<IServiceItem>(4)
        when {
            menuDepth == 1 -> {
                _blGetAll = true
                (mAdapter as IServiceQobuzAdapter).cellOptionHideBot = true
                (mAdapter as IServiceQobuzAdapter).cellOptionHideBot2 = true
                arr.add(IServiceItem(mainActivity, R.string.Artist, "artist", iQobuzType_Favorite_Artist))
                arr.add(IServiceItem(mainActivity, R.string.Albums, "albums", iQobuzType_Favorite_Album))
                arr.add(IServiceItem(mainActivity, R.string.Track, "song", iQobuzType_Favorite_Track))
            }
            menuDepth >= 2 -> {
                if (menuDepth == 2) {
                    initWithMenuMask()
                } else {
                    initWithPrevMask()
                }
            }
        }
        mAdapter.addData(true, arr)
    }

    /**
     * Depth 1 always shows playlists, including in picker mode; depth 2 shows the tracks of the
     * chosen playlist. Other depths set no category.
     */
    private fun loadUserPlaylistSubMenu() {
        if (menuDepth == 1) {
            qobuzCurrCat = iQobuzType_Mask_Playlist
            initQobuzType()
        } else if (menuDepth == 2) {
            initWithPrevMask()
        }
    }

    /**
     * arrTrackID and strParentID are not reset, because openPlaylist and openSubMenu set them on
     * the new instance before its init runs.
     */
    private fun initValues() {
        menuDepth = 0; qobuzType = 0; qobuzCurrCat = 0; qobuzMenu = 0
        _blGetAll = false; strID = ""; _strTop = ""; _iStart = 0; _nTotal = 0
    }

    /**
     * The first matching branch bit decides which loader runs, in the same order requestList uses.
     */
    private fun loadSubMenu(newMenuDepth: Int, newQobuzType: Int, newID: String, newTop: String) {
        initValues()
        menuDepth = newMenuDepth
        qobuzType = newQobuzType
        strID = newID
        _strTop = newTop

        if ((qobuzType and iQobuzType_Mask_Search) != 0) {
            loadSearchSubMenu()
        } else if ((qobuzType and iQobuzType_Mask_Recommend) != 0) {
            loadRecommendSubMenu()
        } else if ((qobuzType and iQobuzType_Mask_Favorite) != 0) {
            loadFavoriteSubMenu()
        } else if ((qobuzType and iQobuzType_Mask_UserPlaylist) != 0) {
            loadUserPlaylistSubMenu()
        }

        // iQobuzMenu_Check is 0x37, every action except DelPlaylist, so the depth-1 playlist list,
        // whose only action is delete, gets an option button but no check boxes.
        if ((qobuzMenu and iQobuzMenu_Check) != 0) {
            (mAdapter as IServiceQobuzAdapter).cellOptionCheck = true
        }
        if ((qobuzMenu and iQobuzMenu_OptionMenu) == 0) {
            (mAdapter as IServiceQobuzAdapter).cellOptionHideOption = true
        }
        setTitle()
    }

    /**
     * Wraps the item at pos as a one-element batch so the popup and a tap share the batch path of
     * doSongsCmd.
     */
    private fun doOptionSongs(pos: Int, cmd: Int) {
        val arr = ArrayList<IServiceItem>().apply { add(mAdapter.getItem(pos)!!) }
        doSongsCmd(arr, cmd)
    }

    /**
     * Acts on the checked rows when any exist, otherwise on every row loaded so far; rows of pages
     * not yet loaded are not included.
     */
    private fun doTopSongs(cmd: Int) {
        val arr = ArrayList<IServiceItem>()
        if (mAdapter.hasCheckedItems()) {
            mAdapter.getCheckedItems().forEach { arr.add(mAdapter.getItem(it)!!) }
        } else {
            val count = mAdapter.itemCount
            if (count > 0) { repeat(count) { arr.add(mAdapter.getItem(it)!!) } }
        }
        doSongsCmd(arr, cmd)
    }

    /**
     * Turns a batch and a menu id into a command. The favorites commands take Type from the first
     * item and apply it to the whole batch.
     */
    private fun doSongsCmd(arrItems: ArrayList<IServiceItem>, cmd: Int) {
        when (cmd) {
            R.id.addToFavorites, R.id.delFromFavorites, R.id.delPlaylist, R.id.delTrack -> {
                val arr = ArrayList<String>(arrItems.size).apply {
                    arrItems.forEach { add(it.id) }
                }
                when (cmd) {
                    R.id.addToFavorites -> {
                        val json = buildJsonObjectCmd2(mainActivity, "Qobuz", "Add", "Favorite").apply {
                            put("Type", arrItems[0].type); put("IDs", JSONArray(arr))
                        }
                        buildLoadingNow(mainActivity, json, newHttpResultHandler()).start()
                    }
                    R.id.delFromFavorites -> {
                        val json = buildJsonObjectCmd2(mainActivity, "Qobuz", "Del", "Favorite").apply {
                            put("Type", arrItems[0].type); put("IDs", JSONArray(arr))
                        }
                        // A successful removal reloads the level so the removed items disappear.
                        buildLoadingNow(mainActivity, json, newHttpResultHandler { reload() }).start()
                    }
                    R.id.delPlaylist -> {
                        // Playlist deletion runs only for exactly one item; a larger batch sends
                        // nothing.
                        if (arrItems.size != 1) return
                        val json = buildJsonObjectCmd2(mainActivity, "Qobuz", "Del", "Playlist").apply {
                            put("ID", arrItems[0].id)
                        }
                        buildLoadingNow(mainActivity, json, newHttpResultHandler { reload() }).start()
                    }
                    else -> {
                        // ID is this level's playlist (strID) and IDs are the tracks to remove.
                        // optInt gives 0 when Total is missing, so a reply without Total still
                        // reloads if _nTotal was nonzero.
                        val json = buildJsonObjectCmd2(mainActivity, "Qobuz", "Del", "Track").apply {
                            put("ID", strID); put("IDs", JSONArray(arr))
                        }
                        buildLoadingNow(mainActivity, json, newHttpResultHandler { parsingJsonObj ->
                            val nSize = parsingJsonObj.optInt("Total")
                            if (nSize >= 0 && nSize != _nTotal) reload()
                        }).start()
                    }
                }
            }
            R.id.addToPlaylist -> {
                val arr = ArrayList<String>(arrItems.size).apply {
                    arrItems.forEach { add(it.id) }
                }
                // Checks are cleared first, so returning from the picker doesn't leave this level
                // in check mode.
                mAdapter.clearCheckedItems()
                openPlaylist(arr)
            }
            R.id.clearPlay, R.id.playLast, R.id.playNext, R.id.playNow -> {
                val json = buildJsonObjectCmd1(mainActivity, "Qobuz", "Play").apply {
                    // The Where code maps playNow to 0, playLast to 1, playNext to 2 and clearPlay
                    // to 3.
                    put("Where", when (cmd) {
                        R.id.clearPlay -> 3
                        R.id.playNext -> 2
                        R.id.playNow -> 0
                        else -> 1
                    })
                    // Level-wide art, album and genre from the first page are sent only when
                    // non-blank.
                    if (_strArtUrl.isNotBlank()) put("Art", _strArtUrl)
                    if (_strAlbum.isNotBlank()) put("Album", _strAlbum)
                    if (_strGenre.isNotBlank()) put("Genre", _strGenre)
                    put("Tracks", JSONArray().apply {
                        arrItems.forEach { item ->
                            put(JSONObject().apply {
                                // Each track carries its own ID, Top, Bot1, Time and Type.
                                put("ID", item.id); put("Top", item.top); put("Bot1", item.bot1); put("Time", item.time); put("Type", item.type)
                            })
                        }
                    })
                }
                buildLoadingNow(mainActivity, json, newHttpResultHandler()).start()
            }
        }
    }

    /**
     * Opens a depth-1 user-playlist level in picker mode, titled with the Select_Playlist string;
     * tapping a playlist there sends Add/Track with these IDs.
     */
    private fun openPlaylist(arrID: ArrayList<String>) {
        val fragment = newInstance(mainActivity).also {
            it.requireArguments().putInt("menuDepth", 1)
            it.requireArguments().putInt("qobuzType", iQobuzType_Mask_UserPlaylist)
            it.requireArguments().putString("ID", "")
            it.requireArguments().putString("Top", mainActivity.getString(R.string.Select_Playlist))
            (it as IServiceQobuzFragment).arrTrackID.addAll(arrID)
        }
        mainActivity.addAndShowFragment(fragment)
    }

    /**
     * true restarts from the first page through reload, and false asks for the next page from the
     * current cursor.
     */
    override fun getContent(clearAndAdd: Boolean) {
        if (clearAndAdd) { reload() } else { requestList() }
    }

    /*
     * *************************************************************************************
     * * Request list
     * *************************************************************************************
     */
    internal fun requestList() {
        // Nothing is sent once every page is loaded or for local menus.
        if (_blGetAll) return
        when {
            (qobuzType and iQobuzType_Mask_Search) != 0 -> requestListSearch()
            (qobuzType and iQobuzType_Mask_Recommend) != 0 -> requestListRecommend()
            (qobuzType and iQobuzType_Mask_Favorite) != 0 -> requestListFavorite()
            (qobuzType and iQobuzType_Mask_UserPlaylist) != 0 -> requestListUserPlaylist()
        }
    }

    /**
     * Every paged request asks for 50 items starting at _iStart; Cmd2 is added only when given.
     */
    private fun makeRequestListJson(cmd0: String, cmd1: String, cmd2: String? = null): JSONObject {
        return buildJsonObjectCmd1(mainActivity, cmd0, cmd1).apply {
            put("Start", _iStart)
            put("Count", 50)
            if (cmd2 != null) put("Cmd2", cmd2)
        }
    }

    /**
     * Depth 1 runs the keyword search, with Type carrying the chosen category; deeper levels use
     * Cat to list what is inside the clicked item.
     */
    private fun requestListSearch() {
        if (menuDepth == 1) {
            val json = makeRequestListJson("Qobuz", "Search").apply {
                put("Str", strID); put("Type", qobuzType)
            }
            buildLoadingNow(mainActivity, json,
                newHttpResultHandler { parsingJsonObj ->
                    parseSearchResult(parsingJsonObj)
                }).start()
        } else {
            val json = makeRequestListJson("Qobuz", "Cat").apply {
                put("ID", strID); put("Type", qobuzType)
            }
            buildLoadingNow(mainActivity, json,
                newHttpResultHandler { parsingJsonObj ->
                    parseSearchResult(parsingJsonObj)
                }).start()
        }
    }

    /**
     * Genre depths 3 and 4 send a Genre command built without Start and Count, so they carry no
     * paging fields. Depth 6 sends Recommend with the chart ID and the genre ID, and depth 7 uses
     * Cat. Without the genre bit, depth 3 sends Recommend and depth 4 uses Cat. Depths with no
     * case here send nothing.
     */
    private fun requestListRecommend() {
        if ((qobuzType and iQobuzType_Mask_Menu_Genre) != 0) {
            when (menuDepth) {
                3 -> {
                    buildJsonObjectCmd1(mainActivity, "Qobuz", "Genre").let {
                        buildLoadingNow(mainActivity, it,
                            newHttpResultHandler { parsingJsonObj ->
                                parseSearchResult(parsingJsonObj)
                            }).start()
                    }
                }
                4 -> {
                    buildJsonObjectCmd1(mainActivity, "Qobuz", "Genre").apply {
                        put("ID", strID)
                    }.let {
                        buildLoadingNow(mainActivity, it,
                            newHttpResultHandler { parsingJsonObj ->
                                parseSearchResult(parsingJsonObj)
                            }).start()
                    }
                }
                6 -> {
                    makeRequestListJson("Qobuz", "Recommend").apply {
                        put("ID", strID)
                        put("GenreID", strParentID)
                        put("Type", qobuzType)
                    }.let {
                        buildLoadingNow(mainActivity, it,
                            newHttpResultHandler { parsingJsonObj ->
                                parseSearchResult(parsingJsonObj)
                            }).start()
                    }
                }
                7 -> {
                    makeRequestListJson("Qobuz", "Cat").apply {
                        put("ID", strID); put("Type", qobuzType)
                    }.let {
                        buildLoadingNow(mainActivity, it,
                            newHttpResultHandler { parsingJsonObj ->
                                parseSearchResult(parsingJsonObj)
                            }).start()
                    }
                }
            }
        } else {
            when (menuDepth) {
                4 -> {
                    makeRequestListJson("Qobuz", "Cat").apply {
                        put("ID", strID); put("Type", qobuzType)
                    }.let {
                        buildLoadingNow(mainActivity, it,
                            newHttpResultHandler { parsingJsonObj ->
                                parseSearchResult(parsingJsonObj)
                            }).start()
                    }
                }
                3 -> {
                    makeRequestListJson("Qobuz", "Recommend").apply {
                        put("ID", strID); put("Type", qobuzType)
                    }.let {
                        buildLoadingNow(mainActivity, it,
                            newHttpResultHandler { parsingJsonObj ->
                                parseSearchResult(parsingJsonObj)
                            }).start()
                    }
                }
            }
        }
    }

    /**
     * Depth 1 reuses the shared cache: _iStart starts at the cache size. Example: with 50 of 120
     * playlists cached and an empty adapter, the 50 are shown and the request asks for Start 50;
     * with all 120 cached, the list is shown and no request is sent.
     */
    private fun requestListUserPlaylist() {
        when (menuDepth) {
            1 -> {
                _iStart = g_userPlaylists.size
                if (_iStart > 0) {
                    if (_iStart >= g_userPlaylistTotal) {
                        // The cache already holds the full total, so the level is marked complete
                        // and no request is sent.
                        _nTotal = g_userPlaylistTotal; _blGetAll = true; urlNext = ""; mAdapter.addData(true, g_userPlaylists)
                        return
                    } else if (mAdapter.itemCount == 0) {
                        mAdapter.addData(false, g_userPlaylists)
                    }
                }
                // Built directly instead of with makeRequestListJson, but with the same Start and
                // Count fields.
                buildJsonObjectCmd1(mainActivity, "Qobuz", "Playlist").apply {
                    put("Start", _iStart); put("Count", 50)
                }.let {
                    buildLoadingNow(mainActivity, it,
                        newHttpResultHandler { parsingJsonObj ->
                            parseSearchResult(parsingJsonObj)
                        }).start()
                }
            }
            2 -> {
                makeRequestListJson("Qobuz", "Cat").apply { put("ID", strID); put("Type", qobuzType) }.let {
                    buildLoadingNow(mainActivity, it,
                        newHttpResultHandler { parsingJsonObj ->
                            parseSearchResult(parsingJsonObj)
                        }).start()
                }
            }
        }
    }

    /**
     * Depth 2 lists favorites of the category carried in Type; depths 3 and 4 list the contents of
     * the clicked favorite.
     */
    private fun requestListFavorite() {
        when (menuDepth) {
            2 -> {
                makeRequestListJson("Qobuz", "Favorite").apply { put("Type", qobuzType) }.let {
                    buildLoadingNow(mainActivity, it,
                        newHttpResultHandler { parsingJsonObj ->
                            parseSearchResult(parsingJsonObj)
                        }).start()
                }
            }
            3, 4 -> {
                makeRequestListJson("Qobuz", "Cat").apply { put("ID", strID); put("Type", qobuzType) }.let {
                    buildLoadingNow(mainActivity, it,
                        newHttpResultHandler { parsingJsonObj ->
                            parseSearchResult(parsingJsonObj)
                        }).start()
                }
            }
        }
    }

    /**
     * bClear has to be read before _iStart takes the response's Start: only a page requested from
     * 0 replaces the list. The reported Start is then treated as the count loaded so far.
     */
    private fun parseSearchResult(jsonObj: JSONObject) {
        val bClear = _iStart == 0
        _iStart = jsonObj.optInt("Start")
        _nTotal = jsonObj.optInt("Total")
        // Level metadata is taken only while nothing is shown yet, so later pages can't overwrite
        // it.
        if (mAdapter.itemCount == 0) {
            _strArtUrl = jsonObj.optString("Art")
            _strAlbum = jsonObj.optString("Album")
            _strGenre = jsonObj.optString("Genre")
        }
        // If Result is missing or not an array nothing is added, but the paging state below is
        // still updated.
        if (jsonObj.opt("Result") is JSONArray) {
            val arr = jsonObj.optJSONArray("Result")!!
            val arrItems: ArrayList<IServiceItem> = parseItems(arr)
            if (arrItems.isNotEmpty()) {
                // At the depth-1 playlist level each page is also appended to the shared cache,
                // and the cached total is updated.
                if ((qobuzType and iQobuzType_Mask_UserPlaylist) != 0 && menuDepth == 1) {
                    g_userPlaylists.addAll(arrItems); g_userPlaylistTotal = _nTotal
                }
                arrItems.forEach {
                    // Tracks without their own art fall back to the level's art URL.
                    if ((it.type and iQobuzType_Mask_Track) != 0 && it.art.isBlank()) it.art = _strArtUrl
                }
            }
            mAdapter.addData(bClear, arrItems)
        }
        // Example: Total 120 and a reported Start of 50 leave more to load; a reported Start of
        // 120 ends paging and empties urlNext.
        _blGetAll = _iStart >= _nTotal
        urlNext = if (_blGetAll) "" else "next"
        // A level that is still empty after a response, such as a search with no hits, closes
        // itself.
        if (mAdapter.itemCount == 0) {
            mainActivity.removeLastFragment()
        }
    }

    /*
     * *************************************************************************************
     * * Top menu function
     * *************************************************************************************
     */
    override fun loadTopContextMenu() {
        // Clearing first keeps repeated calls from stacking a second copy of the menu's items.
        topContextNavView.menu.clear()
        topContextNavView.inflateMenu(R.menu.qobuz_topmenu)
    }

    /**
     * Follows the same action bits as the item popup, with no playlist deletion here. The depth-1
     * playlist level adds create and reload entries, plus a close entry in picker mode.
     */
    override fun prepareTopContextMenuForShowing() {
        val arr = ArrayList<Int>()
        if ((qobuzMenu and iQobuzMenu_CoverView) != 0) arr.addAll(getCoverViewMenu(coverView))
        if ((qobuzMenu and iQobuzMenu_Play) != 0) arr.addAll(listOf(R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast))
        if ((qobuzMenu and iQobuzMenu_AddFavorite) != 0) arr.add(R.id.addToFavorites)
        if ((qobuzMenu and iQobuzMenu_AddPlaylist) != 0) arr.add(R.id.addToPlaylist)
        if ((qobuzMenu and iQobuzMenu_DelFavorite) != 0) arr.add(R.id.delFromFavorites)
        if ((qobuzMenu and iQobuzMenu_DelTrack) != 0) arr.add(R.id.delTrack)
        if ((qobuzType and iQobuzType_Mask_UserPlaylist) != 0 && menuDepth == 1) {
            arr.add(R.id.newPlaylist); arr.add(R.id.optionReload)
            if (arrTrackID.isNotEmpty()) arr.add(R.id.playListClose)
        }
        setMenuVisibleExclusive(arr, topContextNavView.menu)
        setRightMenuAccentAt(intArrayOf(R.id.clearPlay, R.id.addToFavorites, R.id.newPlaylist))
    }

    /**
     * Falls back to the list view when no category key is set, when no preference is stored, or
     * when the stored name isn't a CoverView constant (valueOf throws).
     */
    private fun loadQobuzCoverView(context: Context): MusicXDefs.CoverView {
        if (_strCoverViewType.isBlank()) return MusicXDefs.CoverView.List
        val strCoverView = loadSharedPreferences(context, "cover_qobuz_$_strCoverViewType") ?: return MusicXDefs.CoverView.List
        return try {
            MusicXDefs.CoverView.valueOf(strCoverView)
        } catch (e: Exception) {
            MusicXDefs.CoverView.List
        }
    }

    /**
     * Does nothing without a category key, so local menus never store a view.
     */
    private fun saveQobuzCoverView(context: Context, coverView: MusicXDefs.CoverView) {
        if (_strCoverViewType.isBlank()) return
        saveSharedPreferences_string(context, "cover_qobuz_$_strCoverViewType", coverView.name)
    }

    /**
     * The cover choice is saved under the category key. For example, choosing Large on an album
     * level writes "Large" under cover_qobuz_QAlb, which every album level then reads, whatever
     * its branch. The method returns true for every item, handled or not.
     */
    override fun handleTopContextMenu(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.clearPlay, R.id.playNow, R.id.playNext, R.id.playLast,
            R.id.addToFavorites, R.id.addToPlaylist,
            R.id.delFromFavorites, R.id.delTrack -> doTopSongs(menuItem.itemId)
            R.id.coverLarge, R.id.coverSmall, R.id.coverList -> {
                val view = when (menuItem.itemId) {
                    R.id.coverLarge -> MusicXDefs.CoverView.Large
                    R.id.coverSmall -> MusicXDefs.CoverView.Small
                    else -> MusicXDefs.CoverView.List
                }
                saveQobuzCoverView(mainActivity, view); coverView = view; recalculateSpanCount()
            }
            R.id.newPlaylist -> openNewPlaylist()
            // Closing the picker leaves its level without adding anything.
            R.id.playListClose -> mainActivity.removeLastFragment()
            R.id.optionReload -> reload()
        }
        return true
    }

    /*
     * *************************************************************************************
     * * Item click handler
     * *************************************************************************************
     */
    private val itemClickHandler = object : IServiceAdapter.ItemActionInterface {
        // Taps are handled in a fixed order: check mode first, then picker mode, tracks, the
        // top-level search entry and finally any branch item, which opens the next depth.
        override fun onClick(pos: Int, it: View) {
            if (mAdapter.hasCheckedItems()) {
                toggleCheck(pos)
                return
            }
            val item: IServiceItem = mAdapter.getItem(pos) ?: return
            if (arrTrackID.isNotEmpty()) {
                // Taps are ignored while any request is still running, so a quick second tap can't
                // send the add command twice.
                if (HttpRequestPostJson.isAnyInProgress()) return
                val json = buildJsonObjectCmd2(mainActivity, "Qobuz", "Add", "Track").apply {
                    put("ID", item.id); put("IDs", JSONArray(arrTrackID))
                }
                buildLoadingNow(mainActivity, json, newHttpResultHandler(IServiceQobuzFragmentItemClickAction(this@IServiceQobuzFragment))).start()
            } else if (item.type and iQobuzType_Mask_Track != 0) {
                doOptionSongs(pos, R.id.playNow)
            } else if (item.type and iQobuzType_Mask_Search != 0 && menuDepth == 0) {
                openSearch()
            } else if (item.type and (iQobuzType_Mask_Search or iQobuzType_Mask_Recommend or iQobuzType_Mask_Favorite or iQobuzType_Mask_UserPlaylist) != 0) {
                openSubMenu(menuDepth + 1, item.type, item.id, item.top)
            }
        }

        // The more button opens the per-item action popup, which shows nothing when the level has
        // no actions.
        override fun onClickMore(pos: Int, it: View) {
            showPlayPopupMenu(pos)
        }

        // A long press while items are checked clears all checks; otherwise it tries to check this
        // row, which starts check mode.
        override fun onLongClick(pos: Int, it: View) {
            if (mAdapter.hasCheckedItems()) {
                mAdapter.clearCheckedItems(); mAdapter.notifyDataSetChanged()
            } else {
                toggleCheck(pos)
            }
        }

        // Only items with the Recommend or Track bit can be checked; other rows ignore the toggle,
        // so check mode can't start on them.
        fun toggleCheck(pos: Int) {
            val item = mAdapter.getItem(pos)!!
            if (item.type and (iQobuzType_Mask_Recommend or iQobuzType_Mask_Track) != 0) {
                mAdapter.toggleChecked(pos); mAdapter.notifyItemChanged(pos)
            }
        }
    }

    companion object {
        /**
         * An empty Bundle is attached so callers can fill in the arguments through
         * requireArguments before init reads them; the activity's right navigation view supplies
         * the top menu view and its divider decoration.
         */
        fun newInstance(mainActivity: MainActivity): IServiceQobuzFragment {
            return IServiceQobuzFragment().apply {
                arguments = Bundle()
                this.mainActivity = mainActivity
                mainActivity.getRightNavigationView().apply {
                    topContextNavView = first; menuRightDividerItemDecoration = second
                }
            }
        }

        /**
         * Each action has its own bit; iQobuzMenu_OptionMenu (0x3F) covers all six, and
         * iQobuzMenu_CoverView (0x40) lies outside that mask.
         */
        const val iQobuzMenu_Play = 0x0020
        const val iQobuzMenu_AddFavorite = 0x0001
        const val iQobuzMenu_AddPlaylist = 0x0002
        const val iQobuzMenu_DelFavorite = 0x0004
        const val iQobuzMenu_DelTrack = 0x0010
        const val iQobuzMenu_DelPlaylist = 0x0008
        /**
         * 0x01 | 0x20 | 0x02 = 0x23.
         */
        const val iQobuzMenu_AddFavorite_AddPlaylist_Play = (iQobuzMenu_AddFavorite or iQobuzMenu_Play or iQobuzMenu_AddPlaylist)
        private const val iQobuzMenu_AddPlaylist_Play = (iQobuzMenu_Play or iQobuzMenu_AddPlaylist)
        const val iQobuzMenu_Check = iQobuzMenu_AddPlaylist_Play or iQobuzMenu_DelTrack or iQobuzMenu_AddFavorite or iQobuzMenu_DelFavorite
        const val iQobuzMenu_OptionMenu = 0x003F
        const val iQobuzMenu_CoverView = 0x0040

        /**
         * The category bits fill the low nibble, so iQobuzType_Mask_All (0x0F) tests for any
         * category.
         */
        const val iQobuzType_Mask_Artist = 0x0001
        const val iQobuzType_Mask_Album = 0x0002
        const val iQobuzType_Mask_Track = 0x0004
        const val iQobuzType_Mask_Playlist = 0x0008
        private const val iQobuzType_Mask_All = 0x000F
        /**
         * Branch bits; loadSubMenu, requestList and the click handler test them in the order
         * Search, Recommend, Favorite, UserPlaylist.
         */
        const val iQobuzType_Mask_Search = 0x0010
        const val iQobuzType_Mask_Recommend = 0x0020
        const val iQobuzType_Mask_Favorite = 0x0040
        const val iQobuzType_Mask_UserPlaylist = 0x0080

        /**
         * Sub-menu bits that initWithMenuMask maps back to categories.
         */
        const val iQobuzType_Mask_Menu_Album = 0x0100
        const val iQobuzType_Mask_Menu_Playlist = 0x0200
        const val iQobuzType_Mask_Menu_Genre = 0x0400
        const val iQobuzType_Mask_Menu_Artist = 0x0800
        const val iQobuzType_Mask_Menu_Track = 0x1000
        /**
         * Composite types put on local menu entries, for example Recommend_Album_Genre = 0x20 |
         * 0x100 | 0x400 = 0x520.
         */
        const val iQobuzType_Recommend_Playlist = iQobuzType_Mask_Recommend or iQobuzType_Mask_Menu_Playlist
        const val iQobuzType_Recommend_Album = iQobuzType_Mask_Recommend or iQobuzType_Mask_Menu_Album
        const val iQobuzType_Recommend_Album_Genre = iQobuzType_Mask_Recommend or iQobuzType_Mask_Menu_Album or iQobuzType_Mask_Menu_Genre
        const val iQobuzType_Favorite_Artist = iQobuzType_Mask_Favorite or iQobuzType_Mask_Menu_Artist
        const val iQobuzType_Favorite_Album = iQobuzType_Mask_Favorite or iQobuzType_Mask_Menu_Album
        const val iQobuzType_Favorite_Track = iQobuzType_Mask_Favorite or iQobuzType_Mask_Menu_Track
        const val iQobuzType_Artist_Album = iQobuzType_Mask_Artist or iQobuzType_Mask_Album
        const val iQobuzType_Artist_Playlist = iQobuzType_Mask_Artist or iQobuzType_Mask_Playlist
        const val iQobuzType_Artist_Album_Playlist = iQobuzType_Artist_Album or iQobuzType_Mask_Playlist
        const val iQobuzType_Artist_Album_Track = iQobuzType_Artist_Album or iQobuzType_Mask_Track
        const val iQobuzType_Artist_Album_Track_Playlist = iQobuzType_Artist_Album_Track or iQobuzType_Mask_Playlist
        const val iQobuzType_Menu_Artist_Album_Track = iQobuzType_Mask_Menu_Artist or iQobuzType_Mask_Menu_Album or iQobuzType_Mask_Menu_Track

        /**
         * Shared by every instance, so the playlist list survives leaving and reopening the level;
         * reload at the depth-1 playlist level clears it together with the total.
         */
        private val g_userPlaylists = ArrayList<IServiceItem>()
        private var g_userPlaylistTotal = 0
    }
}
