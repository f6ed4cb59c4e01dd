/*
 * Time range filter written as Start and End; FilterUtil leaves one bound null for its outermost
 * ranges.
 */
package com.zalvavio.musicxand.data.cmd.common

import com.fasterxml.jackson.annotation.JsonProperty

data class TimeFilter(
    @get:JsonProperty("Start")
    val Start: Long?,
    @get:JsonProperty("End")
    val End: Long?
) : BaseFilter()
