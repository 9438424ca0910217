package com.jaltalix.music.ui.screens

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

internal suspend fun requestMenuFocus(menuFocus: FocusRequester) {
    // Short delay before requesting focus on the menu.
    delay(100)
    // requestFocus throws if the requester isn't attached yet; that failure is ignored.
    runCatching { menuFocus.requestFocus() }
}
