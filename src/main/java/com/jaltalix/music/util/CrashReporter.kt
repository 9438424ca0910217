package com.jaltalix.music.util

import android.content.Context
import android.os.Build
import com.jaltalix.music.BuildConfig
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime

/**
 * A lightweight, no-dependency crash recorder.
 *
 * It chains before the default uncaught-exception handler, writes the stack
 * trace (with app/device/OS info and a timestamp) to a small text file in the
 * app's private storage, then hands the exception on to the previous handler.
 */
object CrashReporter {
    private const val FILE = "crash.log"

    /** Installs the handler. */
    fun install(context: Context) {
        // The application context is kept so the long-lived handler holds no Activity.
        val app = context.applicationContext
        // The previous handler is captured before replacing it so the crash still reaches it,
        // which usually ends the process.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { write(app, thread, throwable) }
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** The most recently recorded crash, or null if there is none. */
    fun lastCrash(context: Context): String? =
        File(context.filesDir, FILE).takeIf { it.exists() && it.length() > 0 }?.readText()

    /** Discards the recorded crash. */
    fun clear(context: Context) {
        runCatching { File(context.filesDir, FILE).delete() }
    }

    private fun write(context: Context, thread: Thread, throwable: Throwable) {
        val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
        val time = LocalDateTime.now().format(CRASH_TIME_FMT)
        val text = buildString {
            appendLine("=== CRASH $time ===")
            appendLine("App v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            appendLine(
                "Device ${Build.MANUFACTURER} ${Build.MODEL} · " +
                    "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
            )
            appendLine("Thread ${thread.name}")
            appendLine()
            append(trace)
        }
        // Overwrites the file, so only the most recent crash is kept.
        File(context.filesDir, FILE).writeText(text)
    }
}
