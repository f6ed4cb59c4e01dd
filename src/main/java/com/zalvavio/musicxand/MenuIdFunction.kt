/*
 * Maps every service id to one fixed string, ignoring the argument.
 */
package com.zalvavio.musicxand

internal object MenuIdFunction : (Int) -> String {
    override fun invoke(iServiceId: Int) : String {
        return "NON_EXISTENT_SETUPMENU"
    }
}
