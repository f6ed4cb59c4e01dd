/*
 * Custom selectors reset the same way plain text inputs do.
 */
package com.zalvavio.musicxand.fragment.view

typealias CustomSelectorReset = TextInputReset
