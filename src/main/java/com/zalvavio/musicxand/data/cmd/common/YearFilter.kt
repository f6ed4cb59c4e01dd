/*
 * Filter on a single year, written by Jackson under the Year key.
 */
package com.zalvavio.musicxand.data.cmd.common

import com.fasterxml.jackson.annotation.JsonProperty

data class YearFilter(@get:JsonProperty("Year") var Year: Int) : BaseFilter()
