package com.jaltalix.music.ui.screens

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/**
 * Ping-pong marquee: scroll a long title fully to the left, pause, scroll it
 * fully back to the right, pause, and repeat. No-op if the title already fits.
 */
private suspend fun marqueeScroll(
    scrollState: ScrollState,
    overflows: MutableState<Boolean>
) {
    if (!overflows.value) return
    val easing = CubicBezierEasing(0.4f, 0f, 0.6f, 1f)
    // Each run starts from the left edge, whatever the scroll position was.
    scrollState.scrollTo(0)
    delay(1400)
    // Only coroutine cancellation ends this loop. One full cycle is 6000+1400+6000+1400 = 14.8 s.
    while (true) {
        scrollState.animateScrollTo(
            scrollState.maxValue, tween(6000, easing = easing)
        ) // slide left to reveal the end
        delay(1400)
        scrollState.animateScrollTo(0, tween(6000, easing = easing)) // slide back to the start
        delay(1400)
    }
}
