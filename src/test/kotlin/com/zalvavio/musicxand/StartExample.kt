package com.zalvavio.musicxand

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.MusicServerStub
import java.io.File
import java.time.Duration

/**
 * The start: one device stand-in and the app, with the user's taps.
 *   mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false [-Ddevice=Kitchen] [-Dplay=1,2,3] [-Dtaps="Living Room,..."]
 * Each tap names the text (or description) of the view to tap; "long:text" presses it long, "type:words" (or "type:label=words") types
 * into the focused text field, "back" presses Back. Screenshots go to target/start-N-<screen>.png.
 * "switch:label" flips the switch beside that label; "more:text" opens the menu of the row showing that text;
 * "hold:text" holds a finger on a row, "hold:text>other" drags it onto the row showing other.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartExample {
    private var shots = 0

    @Test
    fun start() {
        val name = System.getProperty("device") ?: "Living Room"
        val taps = (System.getProperty("taps") ?: name).split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // a stand-in that offers every feature the app has a screen for
        val device = MusicServerStub(name = name, ssdpPort = SsdpListenerThread.port, fmRadio = true, inputEnabled = true, groupPlay = true,
            audioCd = true, setup = listOf("MUSICDB", "CDRIPPING", "AUDIO", "NETWORK", "SERVICE", "INTERNET", "SYSTEM", "TIME",
                "FIRMWARE", "BLUETOOTH", "LICENCE"),
            inputs = listOf("Optical" to "Digital", "Aux" to "Analog"),
            iServices = listOf(2 to "Internet Radio", 5 to "Streaming Music", 1 to "Qobuz"),
            // its long jobs (import, rescan, rip) at a person's pace: a step a second, so Background can be tapped
            longJobStepMillis = 1000).start()
        // -Dplay=1,2,3: the device plays these songs of its library from the start
        System.getProperty("play")?.let { ids -> device.play(ids.split(",").map { it.trim().toInt() }) }
        val host = AppHost()
        try {
            host.launch()
            host.waitFor { name in host.deviceNames() }
            show(host, "device-list")
            for (text in taps) {
                val before = screen(host)
                when {
                    text == "back" -> host.activity.onBackPressed()
                    text.startsWith("long:") -> host.longTap(text.substringAfter(":"))
                    text.startsWith("hold:") -> text.substringAfter(":").split(">").let { host.hold(it[0], it.getOrNull(1)) }
                    text.startsWith("more:") -> { host.moreOf(text.substringAfter(":")).performClick(); host.idle() }
                    text.startsWith("switch:") -> { AppHost.find(host.view(text.substringAfter(":"))!!.parent as View) { it is CompoundButton }!!.performClick(); host.idle() }
                    text.startsWith("type:") -> type(host, text.substringAfter(":"))
                    else -> host.tapInTurn(text)
                }
                settle(host, before)
                show(host, text)
            }
        } finally {
            try { host.close() } finally { device.stop() }
        }
    }

    /** Types into the field beside the label ("label=words"), else the focused field, else the topmost shown one. */
    private fun type(host: AppHost, words: String) {
        val beside = words.substringBefore("=", "").takeIf { it.isNotEmpty() }?.let { host.view(it) }?.let { AppHost.find(it.parent as View) { v -> v is EditText } }
        val field = beside ?: AppHost.windows().reversed().firstNotNullOf { it.findFocus() as? EditText ?: AppHost.find(it) { v -> v is EditText && v.isShown } }
        (field as EditText).setText(if (beside != null) words.substringAfter("=") else words)
    }

    private fun screen(host: AppHost) = AppHost.windows().flatMap { AppHost.texts(it) }

    /** Until the screen's texts have changed and stay the same for half a second; ten seconds at most. */
    private fun settle(host: AppHost, before: List<String>) {
        val end = System.currentTimeMillis() + 10000
        var last = screen(host)
        var since = System.currentTimeMillis()
        val back = host.activity.window.decorView
        val frame = Canvas(Bitmap.createBitmap(back.width, back.height, Bitmap.Config.ARGB_8888))
        while (System.currentTimeMillis() < end) {
            // the app's animations (the drawer's slide) run on the looper's clock, and move on as the screen draws its frames
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            back.draw(frame)
            Thread.sleep(50)
            val now = screen(host)
            if (now != last) { last = now; since = System.currentTimeMillis() }
            else if (now != before && System.currentTimeMillis() - since > 500) break
        }
        host.idle()
    }

    private fun show(host: AppHost, what: String) {
        val back = host.activity.window.decorView
        val bitmap = Bitmap.createBitmap(back.width, back.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        back.draw(canvas)
        // each dialog or popup over it, where the window manager placed it
        for (window in AppHost.windows().filter { it !== back }) {
            val at = IntArray(2).also { window.getLocationOnScreen(it) }
            val params = window.layoutParams as? WindowManager.LayoutParams
            if (params?.flags?.and(WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb(128, 0, 0, 0))
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        val slug = what.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        val file = File("target/start-${++shots}-$slug.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$file: ${screen(host)}")
    }
}
