/*
 * Checks the bottom play bar and the sliding now-playing panel against a device that plays songs
 * or FM radio. Each test connects through playing or fm, which wait for the bar's title to show
 * what the device plays. Where the panel is needed, the test opens it with openPanel. It then acts
 * through taps, drags and key presses. The assertions read both the app's views and the device's
 * state: play state, volume, queue index, FM frequency and the requests it received.
 */
package com.zalvavio.musicxand

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import com.zalvavio.musicxand.common.Global
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import stubs.MusicServerStub
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NowPlayingTest {
    /**
     * Started when the test instance is built, so each test has its own device; tearDown stops it
     * even if closing the host throws.
     */
    private val device = MusicServerStub(name = "Living Room", ssdpPort = SsdpListenerThread.port).start()
    private val host = AppHost()

    @After
    fun tearDown() {
        try { host.close() } finally { device.stop() }
    }

    /**
     * Looks the id up in the activity; the !! fails the test at once if the view is absent.
     */
    private fun <T : View> view(id: Int): T = host.activity.findViewById<T>(id)!!
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun shown(id: Int) = view<View>(id).isShown
    private fun panelTexts() = AppHost.texts(view(R.id.includeNowplay))

    /** Connected, with the device playing the first three songs of its library. */
    private fun playing() {
        host.launch()
        host.connect(device)
        device.play(listOf(1, 2, 3))
        // The bar showing the first song proves the app has the device's state.
        host.waitFor { text(R.id.bottomMusicBarTitle) == "Harbour Lights" }
    }

    /** Connected, with the device's FM tuner playing this frequency. */
    private fun fm(freq: Int) {
        host.launch()
        host.connect(device)
        device.playFm(freq)
        // The frequency is in units of 10 kHz: 9410 shows as "94.10 MHz".
        host.waitFor { text(R.id.bottomMusicBarTitle) == String.format("%.2f MHz", freq / 100.0) }
    }

    /** The user's tap on the bar, which slides the now-playing panel up; the host runs the slide, as nothing draws here. */
    private fun openPanel() {
        host.tap(text(R.id.bottomMusicBarTitle))
        val panel = view<SlidingUpPanelLayout>(R.id.slidingLayout)
        host.waitFor {
            // Each pass moves the clock one 16 ms frame and lets the panel compute its scroll,
            // until the panel reports EXPANDED.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16))
            panel.computeScroll()
            panel.panelState == PanelState.EXPANDED
        }
    }

    /** The user's tap on a button of the bar. */
    private fun click(id: Int) {
        // A hidden button fails here rather than being clicked anyway.
        assertTrue(shown(id))
        view<View>(id).performClick()
        host.idle()
    }

    /** The user's drag of a seek bar's thumb to this value. */
    private fun drag(id: Int, value: Int) {
        val bar = view<SeekBar>(id)
        // x is the spot for value along the track between the paddings; with a 1000 px track, no
        // padding and a max of 214000, 107000 lands at x = 500.
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * value / bar.max.toFloat()
        val t = SystemClock.uptimeMillis()
        // Down, move and up at one point and one time make a single touch on that spot, at half
        // the bar's height.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP))
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.height / 2f, 0))
        host.idle()
    }

    private fun press(key: Int) {
        // Down and then up, so the activity sees a whole key press.
        host.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        host.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        host.idle()
    }

    @Test
    fun theDevicesSongFillsTheBarAndThePanelAndItsTimeTicks() {
        playing()
        assertEquals("The Quiet Harbour", text(R.id.bottomMusicBarSubTitle))
        // Prev is hidden and Next shown at the first of the three songs.
        assertTrue(shown(R.id.playbar_coverart) && shown(R.id.bottomMusicBarNext) && !shown(R.id.bottomMusicBarPrev))
        // The max is the song's length in ms: 214000 is 3:34, as the panel's total shows.
        assertEquals(214000, view<ProgressBar>(R.id.progressBar).max)
        openPanel()
        assertEquals(listOf("Low Tide", "Harbour Lights", "The Quiet Harbour", "1/3", "FLAC"), panelTexts().take(5))
        assertEquals("3:34", text(R.id.totalTime))
        assertTrue(shown(R.id.slidingBottomNextBtn) && shown(R.id.slidingPlaylistBtn) && !shown(R.id.slidingBottomRecBtn))
        // The time is compared as a string, which orders correctly while the minutes have one
        // digit.
        host.waitFor { text(R.id.time) >= "0:02" }
        assertTrue(view<ProgressBar>(R.id.progressBar).progress >= 2000)
    }

    @Test
    fun theBarAndThePanelPauseSkipPlayAndStop() {
        playing()
        click(R.id.bottomMusicBarNext)
        host.waitFor { text(R.id.bottomMusicBarTitle) == "Salt Wind" }
        // currPlay is the device's 0-based index, so 1 is the second song.
        assertEquals(1, device.currPlay)
        click(R.id.bottomPlayBtn)
        // Paused shows as the play button not being selected.
        host.waitFor { device.playState == "Pause" && !view<View>(R.id.bottomPlayBtn).isSelected }
        openPanel()
        host.tap("Play or pause")
        host.waitFor { device.playState == "Play" && view<View>(R.id.slidingBottomPlayBtn).isSelected }
        host.tap("Previous song")
        host.waitFor { text(R.id.textviewTopCoverTitle) == "Harbour Lights" }
        assertEquals(0, device.currPlay)
        host.tap("Show the play queue")
        assertTrue(shown(R.id.includePlayList))
        // Back, once the queue has faded in, fades the now-playing panel back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        host.activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(shown(R.id.includeNowplay) && !shown(R.id.includePlayList))
        host.tap("Stop playing")
        // Stop empties the bar's title.
        host.waitFor { device.playState == "Stop" && text(R.id.bottomMusicBarTitle) == "" }
        assertEquals("", text(R.id.textviewTopCoverTitle))
        assertFalse(shown(R.id.bottomPlayBtn))
    }

    @Test
    fun thePanelRecordsTheRadioTheDeviceCanRecord() {
        fm(9410)
        openPanel()
        host.tap("Start recording")
        // Recording hides the record button and turns the title red.
        host.waitFor { device.recording && !shown(R.id.slidingBottomRecBtn) }
        assertEquals(host.activity.getColor(R.color.icon_tint_redcheck), view<TextView>(R.id.textviewTopCoverTitle).currentTextColor)
    }

    @Test
    fun volumeFromThePanelAndTheKeysStaysUnderTheSavedMaximumAndMutes() {
        // The maximum is saved before the app connects.
        Global.saveMaxVolume(host.app, 40)
        playing()
        // Three volume-down presses leave the device at 17, and the number shows in one of the
        // windows.
        repeat(3) { press(KeyEvent.KEYCODE_VOLUME_DOWN) }
        assertTrue("17" in AppHost.windows().flatMap { AppHost.texts(it) })
        host.waitFor { device.volume == 17 && view<SeekBar>(R.id.volumeContainerSeek).progress == 17 }
        openPanel()
        drag(R.id.volumeContainerSeek, 35)
        host.waitFor { device.volume == 35 }
        drag(R.id.volumeContainerSeek, 80)
        // A drag to 80 is capped at the saved 40, and a toast points to the setting.
        host.waitFor { device.volume == 40 && view<SeekBar>(R.id.volumeContainerSeek).progress == 40 }
        assertEquals("Check the max volume setting", ShadowToast.getTextOfLatestToast())
        host.tap("Mute on or off")
        host.waitFor { device.mute && view<View>(R.id.volumeContainerVolumeBtn).isSelected }
    }

    @Test
    fun theProgressBarSeeksInTheEventsUnit() {
        playing()
        openPanel()
        drag(R.id.seekBar, 107000)
        // The seek reaches the device in ms, the events' unit: 107000 is 1:47, and the window
        // allows for play going on.
        host.waitFor { device.nowPlaying().getLong("PlayTime") in 107000..117000 }
        host.waitFor { text(R.id.time).startsWith("1:4") }
        assertEquals(107000, device.requests.last { it.optString("Cmd1") == "SetPos" }.getInt("Pos"))
    }

    @Test
    fun theRepeatButtonStepsTheDevicesRepeatMode() {
        playing()
        openPanel()
        host.tap("Repeat mode")
        // One tap moves the device to shuffle; the button's background is compared by its
        // drawable's constant state.
        host.waitFor { device.repeat == "RM_SHUFFLE" }
        host.waitFor {
            view<View>(R.id.repeatBtn).background.constantState == host.activity.getDrawable(R.drawable.ic_rm_shuffle)!!.constantState
        }
    }

    @Test
    fun songInfoShowsTheTagsOfTheSongPlaying() {
        playing()
        openPanel()
        host.tap("Now playing menu")
        host.tap("Song info")
        host.waitFor { "Folk" in AppHost.texts(view(R.id.formScrollView)) }
        assertTrue(AppHost.texts(view(R.id.formScrollView)).containsAll(listOf("Harbour Lights", "J. Harbour", "Calm", "2019", "2", "Not converted")))
        host.tap("Next song")
        host.waitFor { "Salt Wind" in AppHost.texts(view(R.id.formScrollView)) }
        // Next song inside the info asks the device for the info at index 1.
        assertEquals(1, device.requests.last { it.optString("Cmd1") == "SongInfo" }.getInt("Index"))
    }

    @Test
    fun theFmTunerSeeksAndTunesFromThePanel() {
        fm(8790)
        openPanel()
        assertEquals("FM Radio", text(R.id.nowplayTitle))
        // Radio shows no seek bar.
        assertFalse(shown(R.id.seekBar))
        host.tap("Seek up")
        // Seek up jumps to the next station, 89.10 MHz, named Harbour FM.
        host.waitFor { device.fmFreq == 8910 && text(R.id.textviewTopCoverTitle) == "89.10 MHz" }
        assertEquals("Harbour FM", text(R.id.textviewTopCoverSubTitle))
        host.tap("Tune down")
        // Tune down steps 0.05 MHz: 8910 − 5 = 8905.
        host.waitFor { device.fmFreq == 8905 && text(R.id.textviewTopCoverTitle) == "89.05 MHz" }
    }

    @Test
    fun aVolumeAboveTheSavedMaximumIsSentBackCapped() {
        Global.saveMaxVolume(host.app, 30)
        playing()
        device.changeVolume(90)
        host.waitFor { device.volume == 30 }
        // A change to 90 made on the device is sent back as 30, and the bar shows 30 too.
        host.waitFor { view<SeekBar>(R.id.volumeContainerSeek).progress == 30 }
    }

    @Test
    fun theDevicesRefusalsShowItsMessage() {
        fm(10800)
        openPanel()
        host.tap("Tune up")
        host.waitFor { ShadowToast.showedToast("end of the FM band") }
        // At 108.00 MHz tuning up is refused, the device's message shows, and the frequency stays.
        assertEquals(10800, device.fmFreq)
    }
}
