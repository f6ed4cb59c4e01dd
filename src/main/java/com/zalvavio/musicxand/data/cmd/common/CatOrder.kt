/*
 * Pairs a category name with an order number, written by Jackson as Cat and Order and omitting
 * null properties.
 */
package com.zalvavio.musicxand.data.cmd.common

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
data class CatOrder(@get:JsonProperty("Cat") var Cat: String, @get:JsonProperty("Order") var Order: Int)
