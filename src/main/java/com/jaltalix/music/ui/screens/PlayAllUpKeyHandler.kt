/*
 * A key handler that sends focus to the play-all control when the Up direction is pressed.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class PlayAllUpKeyHandler(
    private val scope: LazyItemScope,
    private val playAllFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionUp) {
            // runCatching keeps a failed focus request from throwing out of key handling, and the
            // Up key is consumed either way.
            runCatching { playAllFocus.requestFocus() }
            return true
        }
        // Key-up events and all other keys go on to the default handling.
        return false
    }
}
