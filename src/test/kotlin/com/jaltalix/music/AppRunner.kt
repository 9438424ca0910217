package com.jaltalix.music

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.platform.app.InstrumentationRegistry
import com.jaltalix.music.standin.StandInServer
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.thread
import org.junit.AfterClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The start command (README), not a test: surefire's default includes skip it, `-Dtest=AppRunner` runs it, with
 * `-DforkCount=0` so that it runs in Maven's own JVM and reads the terminal (a forked JVM's stdin is surefire's).
 * Robolectric builds VeilMusicApp from the manifest and launches MainActivity, with the stand-in server on loopback
 * as `veil.platform.base` and `veil.github.api`. The main looper is then pumped in real time for `-Dveil.run` seconds (60 by default) while
 * the phone web helper listens; target/veil-start.png is written after the first 5 seconds. Standard input takes one
 * command a line: up, down, left, right, enter, back, menu (a key press sent to the top window) and shot (target/veil-shot-N.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = [RealTimeAudioTrack::class])
class AppRunner {
    companion object {
        private lateinit var server: StandInServer

        @AfterClass @JvmStatic
        fun stopStandIn() = server.stop()

        private val KEYS = mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
            "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "enter" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK, "menu" to KeyEvent.KEYCODE_MENU,
        )
    }

    @Test
    fun run() {
        // Started inside Robolectric's sandbox, as the app's own HTTPS client is: both sides then take TLS from the
        // security provider Robolectric puts first (the JDK's own TLS can't start under it).
        server = StandInServer.start(port = 0)
        System.setProperty("veil.platform.base", server.baseUrl)
        // The update check goes to the stand-in's releases API over HTTPS, trusting its certificate through the default
        // socket factory: Maven's JVM may have made its default SSL context before javax.net.ssl.trustStore could be set.
        System.setProperty("veil.github.api", server.httpsBaseUrl)
        HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.trustingSocketFactory())
        // A TV has no touch mode, so the window hands focus to the first focusable item, as on a device.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // Frames wait for their vsync time: by default each frame moves the clock on and runs the next at once, so an
        // endless animation would keep a pump step busy forever.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = activity.application as VeilMusicApp
        println("veil: stand-in ${server.baseUrl}, phone web helper http://127.0.0.1:${app.webServer.boundPort}/")
        println("veil: commands: up down left right enter back shot")
        val commands = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { commands.put(it.trim().lowercase()) } }
        val seconds = System.getProperty("veil.run", "60").toLong()
        val start = System.nanoTime()
        var pumped = start
        var shots = 0
        var startShot = false
        var lastCommand = 0L
        while (System.nanoTime() - start < seconds * 1_000_000_000) {
            // Virtual time follows real time, so delays, animations and network replies land as on a device.
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - pumped))
            pumped = now
            windows().forEach(::layOutCompose)
            // What the app hands to other apps (the package installer, say), which a device would open.
            shadowOf(app).nextStartedActivity?.let { println("veil: handed on ${it.action} ${it.data} (${it.type})") }
            if (!startShot && now - start >= 5_000_000_000) {
                startShot = true
                shot(activity.window.decorView, File("target/veil-start.png"))
            }
            // Piped commands are taken one per 300 ms so each one's result is drawn before the next.
            if (now - lastCommand >= 300_000_000) commands.poll()?.let { cmd ->
                lastCommand = now
                val code = KEYS[cmd]
                when {
                    code != null -> press(topWindow(), code)
                    cmd == "shot" -> shot(activity.window.decorView, File("target/veil-shot-${++shots}.png"))
                    cmd.isNotEmpty() -> println("veil: unknown command '$cmd'")
                }
            }
            Thread.sleep(16)
        }
        if (!startShot) shot(activity.window.decorView, File("target/veil-start.png"))
    }

    /**
     * Compose lays out changed content when its view draws, and Robolectric's windows have no surface to draw on: the
     * layout a device's frame would run is run here, as Compose's own test rule does.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun layOutCompose(view: View) {
        if (view is ViewRootForTest) view.measureAndLayoutForTest()
        else if (view is ViewGroup) for (i in 0 until view.childCount) layOutCompose(view.getChildAt(i))
    }

    /** Every window root on screen (activity, dialogs), bottom first. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<View>
        return views.filter { it.isAttachedToWindow && it.visibility == View.VISIBLE && it.width > 0 }
    }

    private fun topWindow(): View = windows().last()

    /** A key down and up, as the remote sends them, through the window's own dispatch (view focus, then activity/dialog). */
    private fun press(window: View, code: Int) {
        val t = SystemClock.uptimeMillis()
        window.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
        window.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0))
        println("veil: key ${KeyEvent.keyCodeToString(code)}")
    }

    /**
     * Draws every window into a PNG the size of the activity window: each placed by its gravity (a dialog centred),
     * with the dimming under it that it asks for.
     */
    private fun shot(screen: View, file: File) {
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val frame = Rect()
        for (window in windows()) {
            val params = window.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawARGB((params.dimAmount * 255).toInt(), 0, 0, 0)
            }
            Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, screen.width, screen.height), frame)
            canvas.save()
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("veil: screen ${bitmap.width}x${bitmap.height} -> ${file.absolutePath}")
    }
}
