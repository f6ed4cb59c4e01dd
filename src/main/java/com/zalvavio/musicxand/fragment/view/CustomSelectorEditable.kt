/*
 * Custom selectors lock the same field-and-button pair that categories do.
 */
package com.zalvavio.musicxand.fragment.view

typealias CustomSelectorEditable = CategoryEditable
