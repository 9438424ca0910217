package com.jaltalix.music.util

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the paused main looper until [done] holds (5 s at most), so view-model coroutines advance. */
internal fun pumpUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not reached in 5 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
