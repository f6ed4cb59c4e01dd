/*
 * Category fields record edits the same way plain text inputs do.
 */
package com.zalvavio.musicxand.fragment.view

typealias CategoryWatcher = TextInputWatcher
