/*
 * Asks the user to confirm a cover art image, showing it in a square preview and reporting the
 * answer to okHandler. The preview starts as a placeholder; 200 ms later Glide loads the full
 * image, falling back to the thumbnail on error, or loads the thumbnail directly when the image
 * URL is blank. For album listings a switch to set the album cover only is shown, preloaded from
 * and saved to a shared preference on apply; any other listing always reports false.
 */
package com.zalvavio.musicxand.dialog

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.zalvavio.musicxand.GlideApp
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.MusicXDefs
import com.zalvavio.musicxand.common.Util
import kotlin.math.min

class CoverArtConfirmDialog(context: Context, imageUrl: String, thumbUrl: String, listing: MusicXDefs.Listing, private val okHandler: OkHandler) :
    BaseDialog(context, R.layout.dialog_confirm_coverart, context.resources.getString(R.string.Confirm_CoverArt), height = WindowManager.LayoutParams.WRAP_CONTENT) {

    /**
     * Receives whether only the album's cover should be set.
     */
    interface OkHandler {
        fun onOk(isAlbumArtOnly: Boolean)
    }

    /**
     * True only for album listings; it decides both the switch's visibility and what
     * onApplyBtnClicked reports.
     */
    private val isAlbumArtOnlySwitchActive: Boolean

    init {
        findViewById<ImageView>(R.id.image_coverart).background = null

        val layoutParams: LinearLayout.LayoutParams = findViewById<ImageView>(R.id.image_coverart).layoutParams as LinearLayout.LayoutParams
        // A square of 80% of the shorter screen side: a 1080 by 2340 display gives 1080 * 80 / 100
        // = 864 pixels.
        val size = min(Util.getDisplayHeight(Util.getMainActivity(context)!!), Util.getDisplayWidth(Util.getMainActivity(context)!!)) * 80 / 100
        layoutParams.height = size
        layoutParams.width = size
        findViewById<ImageView>(R.id.image_coverart).scaleType = ImageView.ScaleType.FIT_CENTER

        isAlbumArtOnlySwitchActive = listing == MusicXDefs.Listing.Album
        findViewById<LinearLayout>(R.id.album_cover_only_layout).visibility = if (!isAlbumArtOnlySwitchActive) View.GONE else View.VISIBLE

        // Placeholder shown until the delayed load below replaces it.
        findViewById<ImageView>(R.id.image_coverart).setImageResource(R.drawable.noart)

        findViewById<ImageView>(R.id.image_coverart).postDelayed(
            {
                // isBlank also treats whitespace-only URLs as missing, sending them to the
                // thumbnail path.
                if (!imageUrl.isBlank()) {
                    // The thumbnail request is used only if the full image fails; the noart
                    // fallback covers a null model.
                    GlideApp.with(context)
                        .load(imageUrl)
                        .signature(Global.getGlideSignature())
                        .error(GlideApp.with(context).load(thumbUrl).signature(Global.getGlideSignature()))
                        .fallback(R.drawable.noart)
                        .apply(RequestOptions().fitCenter())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(findViewById<ImageView>(R.id.image_coverart))
                } else {
                    GlideApp.with(context)
                        .load(thumbUrl)
                        .signature(Global.getGlideSignature())
                        .fallback(R.drawable.noart)
                        .apply(RequestOptions().fitCenter())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(findViewById<ImageView>(R.id.image_coverart))
                }
            }, 200)

        // Preloaded even when the switch is hidden; it is read back only for album listings.
        findViewById<Switch>(R.id.switch_album_cover_only).isChecked = Util.loadSharedPreferencesBoolean(context, "setcover_albumonly")
    }

    override fun onApplyBtnClicked() {
        // The dialog closes before the handler runs.
        dismiss()

        if (isAlbumArtOnlySwitchActive) {
            // The choice is stored so the next dialog starts with it, then passed on.
            val isSetAlbumCoverOnly = findViewById<Switch>(R.id.switch_album_cover_only).isChecked
            Util.saveSharedPreferences_boolean(context, "setcover_albumonly", isSetAlbumCoverOnly)

            okHandler.onOk(isSetAlbumCoverOnly)
        } else
            okHandler.onOk(false)
    }

    override fun onCancelBtnClicked() {
        dismiss()
    }
}
