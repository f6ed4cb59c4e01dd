/*
 * Holds one music-database command for Jackson to write as JSON, with each property under a
 * capitalised key named by its getter's JsonProperty. The primary constructor sets all sixteen
 * fields, and cmd0 and cmd1 override BaseCmd's properties. The first secondary constructor fills
 * the query fields (location, song and category ordering, category, IDs, years and filters) and
 * passes null for EventID, ID, CdNumbers, PlsID and Path. The second fills only the command names
 * and an optional EventID and leaves every other field null.
 */
package com.zalvavio.musicxand.data.cmd.musicdb

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.zalvavio.musicxand.data.cmd.BaseCmd
import com.zalvavio.musicxand.data.cmd.common.BaseFilter
import com.zalvavio.musicxand.data.cmd.common.CatOrder

/**
 * With NON_NULL, any null property is left out of the JSON rather than written as null. For
 * example, MusicDBCmd("A", "B") writes only Cmd0 and Cmd1 of this class's properties, and adding
 * eventID = 5 also writes EventID.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class MusicDBCmd(
    @get:JsonProperty("Cmd0")
    override var cmd0: String,

    @get:JsonProperty("Cmd1")
    override var cmd1: String,

    @get:JsonProperty("Cmd2")
    var cmd2: String?,

    @get:JsonProperty("Where")
    var where: Int?,

    @get:JsonProperty("EventID")
    var eventID: Int?,

    @get:JsonProperty("SongOrder")
    var songOrder: Int?,

    @get:JsonProperty("CatOrder")
    var catOrder: CatOrder?,

    @get:JsonProperty("EtcOrder")
    var etcOrder: String?,

    @get:JsonProperty("Cat")
    var cat: String?,

    @get:JsonProperty("ID")
    var ID: Int?,

    @get:JsonProperty("IDs")
    var IDs: List<Int>?,

    @get:JsonProperty("Years")
    var years: List<Int>?,

    @get:JsonProperty("CdNumbers")
    var cdNumbers: List<Int>?,

    @get:JsonProperty("Filters")
    var filters: List<BaseFilter>?,

    @get:JsonProperty("PlsID")
    var plsID: Int?,

    @get:JsonProperty("Path")
    var path: String?

) : BaseCmd() {
    // query with location, song/category ordering, IDs, years and filters
    constructor(
        Cmd0: String,
        Cmd1: String,
        Cmd2: String,
        Where: Int,
        SongOrder: Int?,
        CatOrder: CatOrder?,
        EtcOrder: String?,
        Cat: String?,
        IDs: List<Int>?,
        Years: List<Int>?,
        Filters: List<BaseFilter>?
    ) : this(
        Cmd0,
        Cmd1,
        Cmd2,
        Where,
        null,
        SongOrder,
        CatOrder,
        EtcOrder,
        Cat,
        null,
        IDs,
        Years,
        null, // CdNumbers
        Filters,
        null, // PlsID
        null // Path
    )

    // map in required properties + eventID
    constructor(
        Cmd0: String,
        Cmd1: String,
        Cmd2: String? = null,
        eventID: Int? = null
    ) : this(
        Cmd0,
        Cmd1,
        Cmd2,
        null, // Where
        eventID,
        null, // SongOrder
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null
    )
}
