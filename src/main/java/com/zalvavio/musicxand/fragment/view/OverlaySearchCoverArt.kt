/*
 * Lets the user pick a cover-art source and passes the chosen image and thumbnail URLs to a
 * CloseHandler. After inflation it builds one clickable label and a divider for each supplier.
 * MusicDB and Browser open selector fragments whose callbacks build a thumbnail URL from the
 * "urlimg" preference and then show a confirmation dialog. The remaining suppliers first ask for a
 * keyword and an artist, then open a search fragment whose result goes straight to the handler.
 * The setters must run before the user taps anything, because the lateinit fields are read when a
 * row or the cancel button is clicked.
 */
package com.zalvavio.musicxand.fragment.view

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.MusicXDefs.Listing
import com.zalvavio.musicxand.common.Util
import com.zalvavio.musicxand.dialog.CoverArtConfirmDialog
import com.zalvavio.musicxand.dialog.SimpleInputDialog
import com.zalvavio.musicxand.fragment.BrowserFragment
import com.zalvavio.musicxand.fragment.CoverArtSearchFragment
import com.zalvavio.musicxand.fragment.MusicDBFragment

class OverlaySearchCoverArt @JvmOverloads constructor(context: Context, attributeSet: AttributeSet?=null,
                                                      defStyleAttr:Int = android.R.attr.scrollViewStyle,
                                                      defStyleRes:Int = 0)
    :LinearLayout(context, attributeSet, defStyleAttr, defStyleRes)
{
    /**
     * A textId of 0 means the label comes from text rather than a string resource, and key is sent
     * as the "Site" argument only for suppliers routed to searchSites.
     */
    enum class CoverArtSupplier(val textId: Int, val text: String="", val key:String="") {
        MusicDB(R.string.Music_DB),
        Browser(R.string.Browser),
        Google(0, "Google", "Google"),
        Bing(0, "Bing", "Bing"),
        Amazon(0, "Amazon", "Amazon"),
        GraceNote(0, "Gracenote", "Gracenote")
    }

    /**
     * Gives the path segment placed between the "urlimg" base and the item ID in MusicDB image
     * URLs; AlbumCD shares Album's segment.
     */
    private val listingToImageTag = mapOf(
        Listing.Song to "/Song/",
        Listing.Album to "/Album/",
        Listing.AlbumCD to "/Album/",
        Listing.AlbumArtist to "/AlbumArtist/",
        Listing.Artist to "/Artist/",
        Listing.Genre to "/Genre/",
        Listing.Composer to "/Composer/",
        Listing.Mood to "/Mood/",
        Listing.Folder to "/Folder/",
        Listing.Playlist to "/Pls/"
    ).withDefault { "/Song/" }

    /**
     * Cancelling also calls this, with two empty strings and false.
     */
    interface CloseHandler {
        fun onCoverArtConfirmed(imageUrl: String, thumbUrl: String, isAlbumArtOnly:Boolean)
    }

    /**
     * Reading any of these lateinit fields before its setter has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var closeHandler: CloseHandler
    private lateinit var fromListing: MusicXDefs.Listing
    private lateinit var searchKeyword: String
    private lateinit var searchArtist: String
    /**
     * Invoked right after a selector or search fragment is shown; closeFragmentExtraHandler is
     * public and not read in this class.
     */
    private var showFragmentExtraHandler: (()->Unit)? = null
    var closeFragmentExtraHandler: (()->Unit)? = null
    /**
     * Hold the latest pick; the MusicDB and Browser paths clear imageUrl and put the whole built
     * URL into thumbUrl.
     */
    private var imageUrl = ""
    private var thumbUrl = ""

    fun setCloseHandler(handler: CloseHandler) {
        closeHandler = handler
    }

    fun setFromListing(listing: MusicXDefs.Listing) {
        fromListing = listing
    }

    fun setSearchKeyword(keyword: String) {
        searchKeyword = keyword
    }

    fun setSearchArtist(artist: String) {
        searchArtist = artist
    }

    fun setShowFragmentExtraHandler(handler: (()->Unit)?) {
        showFragmentExtraHandler = handler
    }

    /**
     * Rows are built here because coverArtSupplierLayout and the title view exist only once the
     * children are inflated.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        // One drawable is shared by every divider.
        val drawable = ShapeDrawable(RectShape())
        drawable.paint.color = context.resources.getColor(R.color.bgcolor_darkgray)

        val layout = this.findViewById<LinearLayout>(R.id.coverArtSupplierLayout)
        this.findViewById<TextView>(R.id.dialog_title).text = context.getString(R.string.Search_Coverart)

        for(supplier in CoverArtSupplier.values()) {
            // Gracenote is skipped only when Global.devSigma equals true.
            if (Global.devSigma == true && supplier == CoverArtSupplier.GraceNote) continue
            val textView = TextView(context)
            // The view is added before its layoutParams are read, because addView assigns the
            // LinearLayout.LayoutParams that the cast below relies on.
            layout.addView(textView)
            textView.background = null
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimension(R.dimen.textsize_content_biggest))
            textView.setTextColor(context.resources.getColor(android.R.color.black))
            textView.gravity = Gravity.CENTER
            textView.text = if (supplier.textId == 0) supplier.text else context.resources.getString(supplier.textId)
            // apply margin
            var lp = textView.layoutParams as LinearLayout.LayoutParams
            // Sets a 7dp margin above and below each label; the params object is modified in
            // place.
            lp.topMargin = Util.dpToPx(context, 7f)
            lp.bottomMargin = Util.dpToPx(context, 7f)

            val divider = ImageView(context)
            layout.addView(divider)
            divider.background = drawable
            // apply divider
            lp = divider.layoutParams as LinearLayout.LayoutParams
            lp.topMargin = 0
            lp.bottomMargin = 0
            lp.leftMargin = 0
            lp.rightMargin = 0
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            // Each label is followed by a full-width 1dp line, including the last one.
            lp.height = Util.dpToPx(context, 1f)

            // Each listener captures its own loop supplier.
            textView.setOnClickListener {
                onSupplierClick(supplier)
            }
        }

        val cancelButton = findViewById<Button>(R.id.dialog_cancel_btn)
        cancelButton.setOnClickListener {
            closeHandler.onCoverArtConfirmed("", "", false)
        }
    }

    // ------ search image ------ //
    private fun onSupplierClick(supplier:CoverArtSupplier) {
        // MusicDB and Browser pick from local items; every other supplier goes through a keyword
        // dialog before the web search.
        when (supplier) {
            CoverArtSupplier.MusicDB -> searchMusicDB()
            CoverArtSupplier.Browser -> searchBrowser()
            else -> {
                val title = context.resources.getString(R.string.Input_Search_Keywords)
                val inputHint = context.resources.getString(R.string.Keyword)
                val inputHint2 = context.resources.getString(R.string.Artist)
                val btnTitle = context.resources.getString(R.string.Search)

                // The dialog is prefilled with the current keyword and artist, so edits carry over
                // the next time it opens.
                val searchDialog = SimpleInputDialog(context, title, searchKeyword, inputHint,
                    searchArtist, inputHint2, btnTitle, null)
                // Keyword and artist are stored only when the search button is pressed; dismissing
                // the dialog leaves them unchanged.
                searchDialog.setOnApplyBtnClickListener { _ ->
                    searchKeyword = searchDialog.getInputText()
                    searchArtist = searchDialog.getInputText2()
                    searchSites(supplier)
                }
                searchDialog.show()
            }
        }
    }

    private fun searchMusicDB() {
        // The !! throws if context does not resolve to the main activity.
        val mainActivity = Util.getMainActivity(context)!!

        val selectSongString = context.resources.getString(R.string.Select_Song)
        val musicDBFragment = MusicDBFragment.newSongSelector(mainActivity, selectSongString
        ) {dic ->
            val mainActivity = Util.getMainActivity(context)!!
            mainActivity.removeSelector()

            // A missing "Type" falls back to Song, while a name that is not a Listing constant
            // makes valueOf throw IllegalArgumentException.
            val listing = dic.getObject("Type")?.toString()?.let { Listing.valueOf(it) } ?: Listing.Song
            val id = dic.getStringToInt("ID")
            val imageTag = listingToImageTag[listing]
            // For example, base "B", listing Album and ID 42 give "B/Album/42".
            val imageUrl = Util.loadSharedPreferences(context, "urlimg") + imageTag + id.toString()

            // Only the thumbnail URL is set, so the confirmation dialog and the handler receive an
            // empty image URL.
            this@OverlaySearchCoverArt.imageUrl = ""
            this@OverlaySearchCoverArt.thumbUrl = imageUrl

            showConfirmDialog()
        }

        val mainActivity2 = Util.getMainActivity(context)!!
        mainActivity2.addAndShowFragment(musicDBFragment)
        showFragmentExtraHandler?.invoke()
    }

    private fun searchBrowser() {
        val mainActivity = Util.getMainActivity(context)!!
        val browserFragment = BrowserFragment.newImageSelector(mainActivity
        ) {path, dic ->
            val mainActivity = Util.getMainActivity(context)!!
            mainActivity.removeSelector()

            // 4194304: image item type bit
            val imageTag = if (Util.hasAllBits(dic!!.getItemType(), 4194304)) "Image" else "File"
            // For example, path "music/x" with Path "cover.jpg" and the image bit set gives base +
            // "/Image/music/x/cover.jpg".
            val imageUrl = Util.loadSharedPreferences(context, "urlimg") + "/$imageTag/$path/${dic.getString("Path")}"

            this@OverlaySearchCoverArt.imageUrl = ""
            this@OverlaySearchCoverArt.thumbUrl = imageUrl

            showConfirmDialog()
        }

        val mainActivity2 = Util.getMainActivity(context)!!
        mainActivity2.addAndShowFragment(browserFragment)
        showFragmentExtraHandler?.invoke()
    }

    private fun showConfirmDialog() {
        // The locals only feed the dialog's display; onOk reads the fields again when the user
        // taps OK.
        val imageUrl = imageUrl
        val thumbUrl = thumbUrl
        val listing = fromListing
        val cb = object: CoverArtConfirmDialog.OkHandler {
            override fun onOk(isAlbumArtOnly:Boolean) {
                // The Glide signature is renewed before the result is reported, as in searchSites.
                Global.getNewGlideSignature()
                closeHandler.onCoverArtConfirmed(this@OverlaySearchCoverArt.imageUrl, this@OverlaySearchCoverArt.thumbUrl, isAlbumArtOnly)
            }
        }
        CoverArtConfirmDialog(context, imageUrl, thumbUrl, listing, cb).show()
    }

    private fun searchSites(supplier: CoverArtSupplier) {
        // CoverArtSearchFragment reads the site, keyword and artist from these keys.
        val args = Bundle().also {
            it.putString("Site", supplier.key)
            it.putString("Search1", searchKeyword)
            it.putString("Search2", searchArtist)
        }

        val mainActivity = Util.getMainActivity(context)!!
        val csSearchFragment = CoverArtSearchFragment.newInstance(mainActivity, args, fromListing
        ) { dic ->
            val mainActivity = Util.getMainActivity(context)!!
            // The search fragment is closed with removeLastFragment, whereas the selector paths
            // use removeSelector.
            mainActivity.removeLastFragment()

            this@OverlaySearchCoverArt.imageUrl = dic.getString("Image")
            this@OverlaySearchCoverArt.thumbUrl = dic.getString("Thum")

            // The result must contain "isAlbumArtOnly" as a Boolean; if it is missing the !!
            // throws, and any other type fails the cast.
            val isAlbumArtOnly = dic.getObject("isAlbumArtOnly")!! as Boolean

            Global.getNewGlideSignature()
            // This path skips the confirmation dialog and reports both URLs from the search result
            // directly.
            closeHandler.onCoverArtConfirmed(this@OverlaySearchCoverArt.imageUrl, this@OverlaySearchCoverArt.thumbUrl, isAlbumArtOnly)
        }

        val mainActivity2 = Util.getMainActivity(context)!!
        mainActivity2.addAndShowFragment(csSearchFragment)
        showFragmentExtraHandler?.invoke()
    }
}
