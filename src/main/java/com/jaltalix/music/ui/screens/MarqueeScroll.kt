package com.jaltalix.music.ui.screens

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.tv.material3.Text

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

/** One line of text that runs [marqueeScroll] whenever it is wider than the space it gets. */
@Composable
internal fun MarqueeText(text: String, modifier: Modifier, fontSize: TextUnit, fontWeight: FontWeight, color: Color) {
    val scrollState = rememberScrollState()
    val overflows = remember { mutableStateOf(false) }
    // maxValue is the overflow width once laid out; a new text or width restarts the run.
    LaunchedEffect(text, scrollState.maxValue) {
        overflows.value = scrollState.maxValue > 0
        marqueeScroll(scrollState, overflows)
    }
    Text(text, modifier.horizontalScroll(scrollState, enabled = false), color = color, fontSize = fontSize, fontWeight = fontWeight, maxLines = 1)
}
