package com.jaltalix.music.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

// Waits two frames so the play button is laid out, then focuses it unless the nav bar held focus.
internal suspend fun requestPlayFocus(navBarHasFocus: MutableState<Boolean>, playFocus: FocusRequester) {
    // Read this before waiting, so focus that moves to the nav bar during the two frames is
    // ignored.
    val navHadFocus = navBarHasFocus.value
    withFrameNanos { }
    withFrameNanos { }
    if (!navHadFocus) {
        // Failures from requestFocus are swallowed.
        runCatching { playFocus.requestFocus() }
    }
}
