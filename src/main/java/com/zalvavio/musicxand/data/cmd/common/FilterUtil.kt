/*
 * Extracts the category filters from a mixed filter list and turns six import cut-off times into
 * seven adjacent TimeFilter ranges. initImportTimes fills the cut-offs in Unix seconds and must
 * run first, or every boundary reads 0.
 */
package com.zalvavio.musicxand.data.cmd.common

import com.zalvavio.musicxand.WLog
import com.zalvavio.musicxand.common.Util
import java.text.ParseException
import java.text.SimpleDateFormat

object FilterUtil {
    fun getCatFilters(filters: ArrayList<out BaseFilter>?): ArrayList<BaseFilter> {
        // A null input gives an empty list, and entries other than CatFilter are dropped.
        return filters?.let { ArrayList(it.filterIsInstance<CatFilter>()) } ?: ArrayList()
    }

    // the first three entries are day offsets, the rest are month offsets
    private val importTimeOffsets = arrayOf(-1, -3, -7, -1, -3, -12)
    /**
     * Indexed like importTimeOffsets; an entry whose date fails to parse keeps its earlier value.
     */
    private val unixTime = longArrayOf(0, 0, 0, 0, 0, 0)
    fun initImportTimes() {
        WLog.e("importTimeArray")
        val spf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        val n = importTimeOffsets.size - 1
        for (i in 0..n) {
            var month = 0
            var day = 0
            if (i < 3) {
                day = importTimeOffsets[i]
            } else {
                month = importTimeOffsets[i]
            }

            try {
                WLog.e("Util.getCurrentDatePlus(\"yyyy-MM-dd\", day,month) : " + Util.getCurrentDatePlus("yyyy-MM-dd HH:mm:ss", day, month))
                val date = spf.parse(Util.getCurrentDatePlus("yyyy-MM-dd HH:mm:ss", day, month))
                // Converts milliseconds to Unix seconds.
                unixTime[i] = date.time / 1000
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }
    }

    fun getCurrentAllImportTimeArray(): LongArray {
        // Returns the shared array itself, so a caller's writes change later results.
        return unixTime
    }

    fun getCurrentAllImportTimeFilters(): ArrayList<TimeFilter> {
        val timeFilters = ArrayList<TimeFilter>()

        val importTimeArray = FilterUtil.getCurrentAllImportTimeArray()
        // With cut-offs t0 to t5, the ranges are (Start t0, no End), then (t1, t0) through (t5,
        // t4), then (no Start, t5).
        timeFilters.add(TimeFilter(importTimeArray[0], null))
        timeFilters.add(TimeFilter(importTimeArray[1], importTimeArray[0]))
        timeFilters.add(TimeFilter(importTimeArray[2], importTimeArray[1]))
        timeFilters.add(TimeFilter(importTimeArray[3], importTimeArray[2]))
        timeFilters.add(TimeFilter(importTimeArray[4], importTimeArray[3]))
        timeFilters.add(TimeFilter(importTimeArray[5], importTimeArray[4]))
        timeFilters.add(TimeFilter(null, importTimeArray[5]))

        return timeFilters
    }
}
