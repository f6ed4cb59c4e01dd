/*
 * Categories a filter can name; Jackson writes each constant as its value string.
 */
package com.zalvavio.musicxand.data.cmd.common

import com.fasterxml.jackson.annotation.JsonValue

enum class Category(@get:JsonValue val value: String) {
    Album("Album"), AlbumArtist("AlbumArtist"), Artist("Artist"), Genre("Genre"), Composer("Composer"), Mood("Mood"), Folder("Folder")
}
