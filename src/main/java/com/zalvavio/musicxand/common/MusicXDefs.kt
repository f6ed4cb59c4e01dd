/*
 * Keeps per-listing view preferences and shared app definitions. Sorting and cover-view choices
 * are stored as enum names under a key looked up per Listing, then read back with valueOf. When
 * the key, the stored string or the name is missing or unknown, a default is used instead. Span
 * counts for cover grids come from the display width and dimension resources, and a preconfigured
 * Jackson mapper is built on demand. The nested enums define the listing, sorting, cover-view and
 * audio-format choices these helpers work with.
 */
package com.zalvavio.musicxand.common

import android.content.Context
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.WLog
import kotlin.math.floor
import kotlin.math.max

class MusicXDefs {
    companion object {
        /**
         * Listing values absent here (AlbumCD, Year, ImportTime, Playlist, Files) have no sorting
         * key, so loading yields Default and saving does nothing for them.
         */
        private val listingToSortingPrefKey = mapOf(
            Listing.Song to "sort_title",
            Listing.Album to "sort_album",
            Listing.AlbumArtist to "sort_albumartist",
            Listing.Artist to "sort_artist",
            Listing.Genre to "sort_genre",
            Listing.Composer to "sort_composer",
            Listing.Mood to "sort_mood",
            Listing.Folder to "sort_folder"
        )

        /**
         * Year and ImportTime have no cover key; for them loading always yields List and saving
         * does nothing.
         */
        private val listingToCoverPrefKey = mapOf(
            Listing.Song to "cover_song",
            Listing.Album to "cover_album",
            Listing.AlbumCD to "cover_albumcd",
            Listing.AlbumArtist to "cover_albumartist",
            Listing.Artist to "cover_artist",
            Listing.Genre to "cover_genre",
            Listing.Composer to "cover_composer",
            Listing.Mood to "cover_mood",
            Listing.Folder to "cover_folder",
            Listing.Playlist to "cover_playlist",
            Listing.Files to "cover_files"
        )

        fun loadListingPreference(applicationContext: Context, key: String): Listing {
            var listing: Listing? = null
            val s = Util.loadSharedPreferences(applicationContext, key)
            if (s != null) {
                try {
                    // valueOf throws for a stored name that matches no Listing constant; the catch
                    // leaves listing null so the Album fallback below applies.
                    listing = Listing.valueOf(s)
                } catch (_: Exception) {}
            }
            if (listing == null) {
                listing = Listing.Album
            }
            return listing
        }

        fun saveListingPreference(applicationContext: Context, key: String, listing: Listing) {
            // Stores the enum name, which is the form loadListingPreference parses back with
            // valueOf.
            Util.saveSharedPreferences_string(applicationContext, key, listing.name)
        }

        fun loadSortingPreference(applicationContext: Context, listing: Listing): Sorting {
            var sorting: Sorting? = null
            val key = listingToSortingPrefKey[listing]
            if (key != null) {
                val s = Util.loadSharedPreferences(applicationContext, key)
                if (s != null) {
                    sorting = try {
                        Sorting.valueOf(s)
                    } catch (_: Exception) {
                        Sorting.Default
                    }
                }
            }
            if (sorting == null) {
                sorting = Sorting.Default
            }
            return sorting
        }

        fun saveSortingPreference(applicationContext: Context, listing: Listing, sorting: Sorting) {
            val key = listingToSortingPrefKey[listing]
            if (key != null) {
                Util.saveSharedPreferences_string(applicationContext, key, sorting.name)
            }
        }

        fun loadCoverViewPreference(applicationContext: Context, listing: Listing): CoverView {
            var coverView: CoverView? = null
            val key = listingToCoverPrefKey[listing]
            if (key != null) {
                val s = Util.loadSharedPreferences(applicationContext, key)
                if (s != null) {
                    coverView = try {
                        CoverView.valueOf(s)
                    } catch (_: Exception) {
                        CoverView.List
                    }
                }
            }
            if (coverView == null) {
                coverView = CoverView.List
            }
            return coverView
        }

        fun saveCoverViewPreference(applicationContext: Context, listing: Listing, coverView: CoverView) {
            val key = listingToCoverPrefKey[listing]
            if (key != null) {
                Util.saveSharedPreferences_string(applicationContext, key, coverView.name)
            }
        }

        /**
         * Returns 1 for List. For Small and Large it fits as many cells of the dimension's pixel
         * size into the display width as it can, with a floor of 3 or 2. Example: a width of 1080
         * px and a small size of 300 px gives floor(3.6) = 3, so 3; a large size of 600 px gives
         * floor(1.8) = 1, raised to 2.
         */
        fun calculateSpanCount(applicationContext: Context, coverView: CoverView): Int {
            var count = 1
            val displayWidth = applicationContext.resources.displayMetrics.widthPixels
            val smallCoverViewSize = applicationContext.resources.getDimension(R.dimen.small_cover_view_size)
            val largeCoverViewSize = applicationContext.resources.getDimension(R.dimen.large_cover_view_size)

            when(coverView) {
                CoverView.Small -> count = max(3, floor((displayWidth/smallCoverViewSize)).toInt())
                CoverView.Large -> count = max(2, floor((displayWidth/largeCoverViewSize)).toInt())
                else -> {}
            }
            WLog.e("calculateCoverSpanCount count : " + count.toString())
            return  count
        }

        /**
         * Reads Global.displayWidth rather than the context's metrics and takes 8 px off each
         * cell, e.g. 1080 / 3 - 8 = 352. spanCount must not be zero, or the integer division
         * throws ArithmeticException.
         */
        fun getCoverViewSpanWidth(spanCount: Int): Int {
            return Global.displayWidth / spanCount - 8
        }

        /**
         * Each call builds a new mapper that skips JSON fields with no matching property when
         * reading and leaves null-valued properties out when writing.
         */
        fun getNewJacksonObjectMapper(): ObjectMapper {
            return ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
        }
    }

    enum class MainMenuListing {MusicDB, Playlist, Browser, InternetService, AudioCd, Input, FmRadio, DAB}
    enum class Listing {Song, Album, AlbumCD, AlbumArtist, Artist, Genre, Composer, Mood, Folder, Year, ImportTime, Playlist, Files}
    enum class Sorting(val value: Int) {Default(0), AtoZ(1), ZtoA(2)}
    enum class CoverView {List, Small, Large}
    enum class DictKeys {ID, Top, Bot, CdNumber}

    enum class AFormats (val key: String, val longName: String) {
        CAF ("caf", "CAF - Core Audio Format"),
        WAV ("wav", "WAV - Waveform audio"),
        AIFF ("aiff", "AIFF - Audio Interchange File Format"),
        FLAC ("flac", "FLAC - Free Lossless Audio Codec"),
        M4A ("m4a", "M4A - Apple Lossless Audio Codec"),
        MP3 ("mp3", "MP3 - MPEG Audio Layer III"),
        OGG ("ogg", "OGG - Vorbis Audio Format"),
        WMA ("wma", "WMA - Windows Media Audio");

        /**
         * Pairs the short key with the display name, e.g. ("flac", "FLAC - Free Lossless Audio
         * Codec").
         */
        fun toPair(): Pair<String, String> {
            return Pair(key, longName)
        }
    }
}
