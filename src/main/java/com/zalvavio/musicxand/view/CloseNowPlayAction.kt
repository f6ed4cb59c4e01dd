/*
 * Callable that tells the main activity to close the now-playing screen.
 */
package com.zalvavio.musicxand.view

import com.zalvavio.musicxand.MainActivity

internal class CloseNowPlayAction(val mainActivity: MainActivity) : () -> Unit {
    override fun invoke() {
        mainActivity.closeNowPlay()
    }
}
