/*
 * Models playlist commands for Jackson: the primary constructor sets every field, and three
 * shorter constructors set the fields their use case leaves out to null, which serialization then
 * omits.
 */
package com.zalvavio.musicxand.data.cmd.play

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.zalvavio.musicxand.data.cmd.BaseCmd

/**
 * Under NON_NULL only non-null fields reach the JSON, so the choice of constructor decides which
 * keys are written.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
data class PlaylistCmd(
    @get:JsonProperty("Cmd0")
    override var cmd0: String,
    @get:JsonProperty("Cmd1")
    override var cmd1: String,
    @get:JsonProperty("Cmd2")
    var Cmd2: String?,
    @get:JsonProperty("Where")
    var Where: Int?,
    @get:JsonProperty("IDs")
    var IDs: List<Int>?,
    @get:JsonProperty("ID")
    var ID: Int?,
    @get:JsonProperty("Name")
    var Name: String?,
    @get:JsonProperty("PlsID")
    var PlsID: Int?
) : BaseCmd() {

    /**
     * Name form: Where, IDs and ID become null; for example, (a, b, c, "Mix", 5) writes only Cmd0,
     * Cmd1, Cmd2, Name and PlsID.
     */
    constructor(
        Cmd0: String,
        Cmd1: String,
        Cmd2: String?,
        Name: String?,
        PlsID: Int?
    ) : this(Cmd0, Cmd1, Cmd2, null, null, null, Name, PlsID)


    /**
     * ID-list form with Cmd2: Where, Name and PlsID are null and left out.
     */
    constructor(
        Cmd0: String,
        Cmd1: String,
        Cmd2: String?,
        IDs: List<Int>?,
        ID: Int?
    ) : this(Cmd0, Cmd1, Cmd2, null, IDs, ID, null, null)

    /**
     * Takes Where in place of Cmd2, so Cmd2, Name and PlsID are omitted.
     */
    constructor(
        Cmd0: String,
        Cmd1: String,
        Where: Int?,
        IDs: List<Int>?,
        ID: Int?
    ) : this(Cmd0, Cmd1, null, Where, IDs, ID, null, null)
}
