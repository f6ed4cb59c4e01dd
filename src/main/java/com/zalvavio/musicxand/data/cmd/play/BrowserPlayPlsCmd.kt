/*
 * Holds a playlist play request as a Jackson data object: the two inherited command strings, plus
 * Cmd2, a Where code, a Path and optional indexes.
 */
package com.zalvavio.musicxand.data.cmd.play

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.zalvavio.musicxand.data.cmd.BaseCmd

/**
 * Indexes is the only field that can be null, so it is the only key NON_NULL can leave out.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
data class BrowserPlayPlsCmd(
    @get:JsonProperty("Cmd0")
    override var cmd0: String,
    @get:JsonProperty("Cmd1")
    override var cmd1: String,
    @get:JsonProperty("Cmd2")
    var Cmd2: String,
    @get:JsonProperty("Where")
    var Where: Int,
    @get:JsonProperty("Path")
    var Path: String,
    @get:JsonProperty("Indexes")
    var Indexes: ArrayList<Int>?
) : BaseCmd()
