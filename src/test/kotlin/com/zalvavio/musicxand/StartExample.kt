package com.zalvavio.musicxand

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.MusicServerStub
import java.io.File

/**
 * The start: one device stand-in and the app, with the user's taps.
 *   mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false [-Ddevice=Kitchen] [-Dtaps="Living Room,..."]
 * Screenshots go to target/start-N-<screen>.png.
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
        val device = MusicServerStub(name = name, ssdpPort = SsdpListenerThread.port).start()
        val host = AppHost()
        try {
            host.launch()
            host.waitFor { name in host.deviceNames() }
            show(host, "device-list")
            for (text in taps) {
                val before = screen(host)
                host.tap(text)
                settle(host, before)
                show(host, text)
            }
        } finally {
            try { host.close() } finally { device.stop() }
        }
    }

    private fun screen(host: AppHost) = AppHost.texts(host.deviceList()?.window?.decorView ?: host.activity.window.decorView)

    /** Until the screen's texts have changed and stay the same for half a second; ten seconds at most. */
    private fun settle(host: AppHost, before: List<String>) {
        val end = System.currentTimeMillis() + 10000
        var last = screen(host)
        var since = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            host.idle()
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
        host.deviceList()?.window?.decorView?.let { dialog ->
            canvas.drawColor(Color.argb(128, 0, 0, 0))
            canvas.save()
            canvas.translate((back.width - dialog.width) / 2f, (back.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        val slug = what.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        val file = File("target/start-${++shots}-$slug.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$file: ${screen(host)}")
    }
}
