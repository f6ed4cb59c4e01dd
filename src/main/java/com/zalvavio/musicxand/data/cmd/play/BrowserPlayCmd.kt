/*
 * Holds a browse-and-play request as a Jackson-serializable data object, with JSON keys set on the
 * getters so that Cmd0 and Cmd1 fill the inherited command fields.
 */
package com.zalvavio.musicxand.data.cmd.play

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.zalvavio.musicxand.data.cmd.BaseCmd

/**
 * NON_NULL drops Dirs or Files from the JSON when they are null, while Where, SubDir and Root are
 * always written.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
data class BrowserPlayCmd(
    @get:JsonProperty("Cmd0")
    override var cmd0: String,
    @get:JsonProperty("Cmd1")
    override var cmd1: String,
    @get:JsonProperty("Where")
    var Where: Int,
    @get:JsonProperty("SubDir")
    var SubDir: Boolean,
    @get:JsonProperty("Root")
    var Root: String,
    @get:JsonProperty("Dirs")
    var Dirs: List<String>?,
    @get:JsonProperty("Files")
    var Files: List<String>?
) : BaseCmd()
