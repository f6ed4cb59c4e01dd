/*
 * Filter on one category and ID, written by Jackson as Cat and ID.
 */
package com.zalvavio.musicxand.data.cmd.common

import com.fasterxml.jackson.annotation.JsonProperty

data class CatFilter(@get:JsonProperty("Cat") var Cat: Category, @get:JsonProperty("ID") var ID: Int) :
    BaseFilter()
