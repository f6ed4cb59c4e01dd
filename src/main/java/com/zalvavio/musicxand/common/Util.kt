/*
 * Stateless helpers used across the app: reads and writes to one private preference file, bit-mask
 * tests on plain ints and on a Dictionary's item type, dp-to-pixel conversion, lookup of the
 * hosting MainActivity through wrapped contexts, resource-based text lookup, and duration and date
 * formatting. Every preference accessor goes through getPreferences, so they all share one file
 * and its MODE_PRIVATE mode. Writes use apply, so new values are visible in memory at once and
 * reach disk later.
 */
package com.zalvavio.musicxand.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.widget.Toast
import com.zalvavio.musicxand.MainActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object Util {
    private const val PREF_NAME = "musicxand"

    fun toast(context: Context, msg: String, duration: Int) {
        Toast.makeText(context, msg, duration).show()
    }

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Returns null when the key is absent, so callers must handle a missing value.
     */
    fun loadSharedPreferences(context: Context, key: String): String? {
        return getPreferences(context).getString(key, null)
    }

    fun loadSharedPreferencesInt(context: Context, key: String, def: Int = 0): Int {
        return getPreferences(context).getInt(key, def)
    }

    fun loadSharedPreferencesBoolean(context: Context, key: String): Boolean {
        return getPreferences(context).getBoolean(key, false)
    }

    fun saveSharedPreferences_string(context: Context, key: String, value: String) {
        getPreferences(context).edit().putString(key, value).apply()
    }

    fun saveSharedPreferences_int(context: Context, key: String, value: Int) {
        getPreferences(context).edit().putInt(key, value).apply()
    }

    fun saveSharedPreferences_boolean(context: Context, key: String, value: Boolean) {
        getPreferences(context).edit().putBoolean(key, value).apply()
    }

    /**
     * True only when every set bit of bits is also set in value: value 0b0110 with bits 0b0010
     * gives true, with bits 0b1010 gives false. Bits 0 always gives true.
     */
    fun hasAllBits(value: Int, bits: Int): Boolean {
        return (value and bits) == bits
    }

    /**
     * The JvmName keeps this extension apart on the JVM from the two-argument helper, which would
     * otherwise clash as hasAllBits(int, int).
     */
    @JvmName("intHasAllBits")
    fun Int.hasAllBits(bits: Int): Boolean {
        return hasAllBits(this, bits)
    }

    /**
     * Unlike hasAllBits, one shared bit is enough; bits 0 always gives false.
     */
    fun hasAnyBits(value: Int, bits: Int): Boolean {
        return (value and bits) != 0
    }

    fun itemTypeHasAllBits(dic: Dictionary, bits: Int): Boolean {
        return hasAllBits(dic.getItemType(), bits)
    }

    @JvmName("dictionaryItemTypeHasAllBits")
    fun Dictionary.itemTypeHasAllBits(bits: Int): Boolean {
        return itemTypeHasAllBits(this, bits)
    }

    /**
     * Adding 0.5 before truncating rounds positive results to the nearest pixel: 10 dp at density
     * 2.625 is 26.25, plus 0.5 is 26.75, giving 26.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Walks the baseContext chain, so a wrapped or themed context still finds its activity;
     * returns null once it reaches a context that is not a wrapper.
     */
    fun getMainActivity(context: Context): MainActivity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is MainActivity) return c
            c = c.baseContext
        }
        return null
    }

    /**
     * Treats text as a string resource name: if the package defines one, the localized string is
     * returned, otherwise text itself. Null gives an empty string.
     */
    fun getTranslatedText(context: Context, text: String?): String {
        if (text == null) return ""
        val id = context.resources.getIdentifier(text, "string", context.packageName)
        return if (id != 0) context.getString(id) else text
    }

    /**
     * Hours appear only when nonzero: 3725 gives 1:02:05 and 125 gives 2:05. Locale.US keeps the
     * digits ASCII.
     */
    fun formatDuration(seconds: Int): String {
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%d:%02d", m, s)
    }

    /**
     * Milliseconds are truncated to whole seconds, so 1999 ms shows as 0:01.
     */
    fun getTimeFormat(millis: Long): String {
        return formatDuration((millis / 1000).toInt())
    }

    fun getDisplayWidth(activity: Activity): Int {
        return activity.resources.displayMetrics.widthPixels
    }

    fun getDisplayHeight(activity: Activity): Int {
        return activity.resources.displayMetrics.heightPixels
    }

    /**
     * Days are added before months, which matters near month ends: Jan 30 plus one day and one
     * month gives Feb 28 in a non-leap year, while the reverse order would give Mar 1.
     */
    fun getCurrentDatePlus(format: String, day: Int, month: Int): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_MONTH, day)
        calendar.add(Calendar.MONTH, month)
        return SimpleDateFormat(format, Locale.US).format(calendar.time)
    }
}
