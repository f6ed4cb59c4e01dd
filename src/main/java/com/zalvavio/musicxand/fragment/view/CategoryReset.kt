/*
 * Category fields reset the same way plain text inputs do.
 */
package com.zalvavio.musicxand.fragment.view

typealias CategoryReset = TextInputReset
