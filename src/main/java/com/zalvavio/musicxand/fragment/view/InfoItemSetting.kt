/*
 * Describes one row of a settings list: a string resource for its label, whether it can be edited,
 * its value kind from the type constants, and optionally a category to choose from, a formatter
 * for display and a key. The factory functions fix the editable flag, so each one gives a row that
 * is always editable or always read-only.
 */
package com.zalvavio.musicxand.fragment.view

import com.zalvavio.musicxand.data.cmd.common.Category

data class InfoItemSetting(
        val stringResId: Int,
        val editable: Boolean,
        val type: Int,
        val category: Category? = null,
        val displayFormatter: ((String) -> String)? = null,
        val keyWithID: String? = null
) {
    companion object {
        const val typeString = 0
        const val typeNum = 1
        const val typeBoolean = 2
        const val typeSelectCategory = 3
        const val typeImage = 4

        /**
         * Gives an editable row with no category or formatter.
         */
        fun editable(stringResId: Int, type: Int): InfoItemSetting {
            return InfoItemSetting(stringResId, true, type)
        }

        fun category(stringResId: Int, category: Category): InfoItemSetting {
            return InfoItemSetting(stringResId, true, typeSelectCategory, category)
        }

        fun categoryWithID(stringResId: Int, category: Category, keyWithID: String): InfoItemSetting {
            return InfoItemSetting(stringResId, true, typeSelectCategory, category, keyWithID = keyWithID)
        }

        /**
         * Gives a read-only row whose shown text can be reshaped by the formatter.
         */
        fun readonly(stringResId: Int, type: Int, displayFormatter: ((String) -> String)? = null): InfoItemSetting {
            return InfoItemSetting(stringResId, false, type, displayFormatter = displayFormatter)
        }
    }
}
