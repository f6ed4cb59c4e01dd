/*
 * Maps every service id to one drawable, ignoring the argument.
 */
package com.zalvavio.musicxand

internal object IServiceIconFunction : (Int) -> Int {
    override fun invoke(iServiceId: Int) : Int {
        return R.drawable.is_1
    }
}
