/*
 * Filter on one song ID, written by Jackson under the SongID key.
 */
package com.zalvavio.musicxand.data.cmd.common

import com.fasterxml.jackson.annotation.JsonProperty

data class SongIDFilter(@get:JsonProperty("SongID") var SongID: Int) : BaseFilter()
