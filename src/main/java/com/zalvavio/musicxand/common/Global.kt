/*
 * Holds app-wide constants and shared mutable state in a single object. This includes preference
 * key names, intent action strings built from one shared prefix, play and repeat mode codes, and
 * device configuration fields that other code fills in. Feature flags live in a private map read
 * through isFeatureEnabled, which answers false for any feature that was never set. The maximum
 * volume is read from shared preferences once, then clamped and cached, and saveMaxVolume updates
 * both the cache and the storage. Glide loads can use TimeBasedSignature, and getNewGlideSignature
 * swaps in a fresh one so that later loads get new cache keys.
 */
package com.zalvavio.musicxand.common

import android.content.Context
import android.content.res.Configuration
import com.bumptech.glide.load.Key
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.HashMap
import org.json.JSONArray

object Global {
    const val featureFmRadio = "FmRadio"
    const val featureGroupPlay = "GroupPlay"
    const val featureInput = "Input"

    const val ROWCOUNT: Int = 1000
    const val INDEX_THRESHOLD: Int = 100

    const val DEV_URLIMG: String = "urlimg"
    const val DEV_URLCHECK: String = "urlcheck"
    const val DEV_URL: String = "url"
    const val DEV_MACADDR: String = "dev_macaddr"
    const val DEV_CANAME: String = "dev_caname"

    const val IP: String = "ip"
    const val PORT: String = "port"
    const val CONTROLVIEW: String = "controlview"

    // Shared preference names
    const val PREF_LOADCOUNT_YEAR = "loadcount_year"
    const val PREF_LOADCOUNT_MOOD = "loadcount_mood"
    const val PREF_LOADCOUNT_COMPOSER = "loadcount_composer"
    const val PREF_LOADCOUNT_GENRE = "loadcount_genre"
    const val PREF_LOADCOUNT_SONG = "loadcount_song"
    const val PREF_LOADCOUNT_ALBUM = "loadcount_album"
    const val PREF_LOADCOUNT_ARTIST = "loadcount_artist"
    const val PREF_LOADCOUNT_ALBUMARTIST = "loadcount_albumartist"
    const val PREF_LOADCOUNT_FOLDER = "loadcount_folder"
    const val PREF_LOADCOUNT_PLAYQUEUE = "loadcount_playqueue"
    const val PREF_SORT_MOOD = "sort_mood"
    const val PREF_SORT_COMPOSER = "sort_composer"
    const val PREF_SORT_GENRE = "sort_genre"
    const val PREF_SORT_TITLE = "sort_title"
    const val PREF_SORT_ALBUM = "sort_album"
    const val PREF_SORT_ARTIST = "sort_artist"
    const val PREF_SORT_ALBUMARTIST = "sort_albumartist"
    const val PREF_SORT_FOLDER = "sort_folder"
    const val PREF_WOL = "wol"
    const val PREF_EVENTID = "eventid"
    const val PREF_PLAYQUEUE_TIMESTAMP = "ts"
    const val PREF_MAXVOL = "maxvol"

    const val PREF_COVERVIEW_PLAYQUEUE = "cover_playqueue"
    const val PREF_COVERVIEW_FOLDER = "cover_folder"
    const val PREF_COVERVIEW_SONG = "cover_song"
    const val PREF_COVERVIEW_ARTIST = "cover_artist"
    const val PREF_COVERVIEW_ALBUMARTIST = "cover_albumartist"
    const val PREF_COVERVIEW_ALBUM = "cover_album"
    const val PREF_COVERVIEW_GENRE = "cover_genre"
    const val PREF_COVERVIEW_MOOD = "cover_mood"
    const val PREF_COVERVIEW_COMPOSER = "cover_composer"
    const val PREF_COVERVIEW_ALBUMCD = "cover_albumcd"
    const val PREF_COVERVIEW_AUDIOCD = "cover_audiocd"
    const val PREF_COVERVIEW_PLAYLIST = "cover_playlist"
    const val PREF_COVERVIEW_FILES = "cover_files"
    const val PREF_COVERVIEW_ISERVICE = "cover_iservice"
    const val PREF_COVERVIEW_SEARCHCOVER = "cover_searchcover"

    const val PREF_COVERVIEW_QOBUZ_PREFIX = "cover_qobuz_"

    const val PREF_SETCOVERART_ALBUMONLY    = "setcover_albumonly"
    const val PREF_BROWSER_OVERWRITE        = "browser_overwrite"
    const val PREF_BROWSER_PLAYSUBFOLDER    = "browser_playsubfolder"
    const val PREF_IMPORTDB_DIRNAMEALBUM    = "browser_importdirname"
    const val PREF_IMPORTDB_MOVE            = "browser_importmove"
    const val PREF_MUSICDB_LISTING          = "musicdb_listing"

    const val LAST_ISERVICE_NAME = "last_iservice_name"
    const val LAST_ISERVICE_TYPE = "last_iservice_type"

    /**
     * These three starting values are 0x01000000 apart. If ids are counted up from each start, one
     * range stays clear of the next as long as fewer than 16,777,216 ids are used.
     */
    const val ISERVICE_SETUP_TYPE_START = 0x77000000
    const val ISERVICE_ACTION_MENU_START = 0x78000000

    const val POPUPMENU_ITEMID_START = 0x79000000

    const val ISTABLET: String = "istablet"

    const val PLAYNOW: Int = 0
    const val PLAYLAST: Int = 1
    const val PLAYNEXT: Int = 2
    const val CLEARPLAY: Int = 3

    // Intent action strings
    val REWIND = "${intentPrefix}rewind"
    val TOGGLEPLAY = "${intentPrefix}toggleplay"
    val FORWARD = "${intentPrefix}forward"
    val CLOSE = "${intentPrefix}close"
    val NOTINOWPLAYVIEW = "${intentPrefix}notinowplayview"
    val NOTIEXIT = "${intentPrefix}notiexit"
    val NOTIEXITIN = "${intentPrefix}notiexitin"

    val INTENT_BGEVENT_JSONOBJ = "${intentPrefix}bgevent.jsonobj"
    val INTENT_BGEVENT_DISCONNECTED = "${intentPrefix}bgevent.disconnected"

    private const val intentPrefix = "com.zalvavio.musicxand."

    /**
     * Indexes follow the declared order, so index 0 is RM_NORMAL and index 5 is RM_R_ALL.
     */
    val REPEATARRAY = arrayOf("RM_NORMAL","RM_SHUFFLE","RM_RANDOM","RM_ONCE","RM_R_ONE","RM_R_ALL")

    var iVolume: Int = 0

    /**
     * Parses the stored event id string. An absent value, or one that is not a valid Int such as
     * "abc", yields -1.
     */
    fun getEventId(applicationContext: Context): Int {
        return Util.loadSharedPreferences(applicationContext, PREF_EVENTID)?.toIntOrNull() ?: -1
    }

    // JSON File Configuration
    var devIService: JSONArray? = null
    var devSetup: JSONArray? = null
    var devInput: JSONArray? = null
    var devAudioCd: Boolean? = null
    var devSigma: Boolean? = null
    var devScanDB: Boolean? = null
    var devIsDelDB: Boolean? = null

    /**
     * withDefault only affects getValue. A plain get on this map would still return null for unset
     * keys, which is why isFeatureEnabled uses getValue.
     */
    private val featuresEnabled: MutableMap<String, Boolean> = HashMap<String, Boolean>().withDefault { false }

    fun isFeatureEnabled(feature: String): Boolean {
        return featuresEnabled.getValue(feature)
    }

    fun setFeatureEnabled(feature: String, enabled: Boolean) {
        featuresEnabled[feature] = enabled
    }

    // Glide Anti-Cache
    private var glideTimeBasedSignature = TimeBasedSignature()

    fun getGlideSignature(): TimeBasedSignature {
        return glideTimeBasedSignature
    }

    /**
     * The new signature carries the current time, so its cache key differs from the old one and
     * images cached under the old key are not matched. Two signatures created in the same
     * millisecond compare equal, though.
     */
    fun getNewGlideSignature(): TimeBasedSignature {
        glideTimeBasedSignature = TimeBasedSignature()
        return glideTimeBasedSignature
    }

    var playQueueEnabled: Boolean = false

    /**
     * -1 marks the value as not yet loaded. getMaxVolume fills it on the first call, and later
     * calls skip the preference read.
     */
    private var maxVol = -1
    fun getMaxVolume(context: Context): Int {
        if( maxVol < 0 ) {
            maxVol = Util.loadSharedPreferencesInt(context, PREF_MAXVOL, 30)
            // A stored value outside 0 to 100, for example 150, falls back to 30, the same value
            // passed as the default to the preference read.
            if( maxVol < 0 || maxVol > 100 )  maxVol = 30
        }
        return maxVol
    }
    fun saveMaxVolume(context: Context, maxvol: Int) {
        // Out-of-range input is replaced before it is both cached and stored. For example,
        // saveMaxVolume(ctx, -5) stores 30.
        maxVol = if( maxvol < 0 || maxvol > 100 ) 30 else maxvol
        Util.saveSharedPreferences_int(context, PREF_MAXVOL, maxVol)
    }

    var isTablet: Boolean = false

    var orientation: Int = Configuration.ORIENTATION_PORTRAIT

    var displayWidth = 0
    var displayHeight = 0

    class TimeBasedSignature : Key {
        private var versionData: Long = System.currentTimeMillis()

        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            // Feeds the millisecond timestamp into the digest as 8 big-endian bytes, so any
            // difference in creation time changes the disk cache key.
            messageDigest.update(ByteBuffer.allocate(8).putLong(versionData).array())
        }

        /**
         * Depends only on versionData, the same field hashCode uses, so the two stay consistent.
         */
        override fun equals(other: Any?): Boolean {
            return other is TimeBasedSignature && versionData == other.versionData
        }

        override fun hashCode(): Int {
            // toInt keeps only the low 32 bits, so different times can share a hash code, while
            // equals still tells them apart.
            return versionData.toInt()
        }
    }
}
