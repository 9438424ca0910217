/*
 * Key handler for the now-playing screen: each D-pad key-down stamps both timestamps with the wall
 * clock, and while the chrome is hidden that press only reveals it.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class NowPlayingNavKeyListener(
    private val lastInteractionMs: MutableLongState,
    private val lastNavMs: MutableLongState,
    private val chromeVisible: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown && event.key.isNavKey()) {
            val now = System.currentTimeMillis()
            lastInteractionMs.longValue = now
            lastNavMs.longValue = now
            // Returning true consumes the revealing press so it is not passed on to other
            // handlers; presses made while the chrome is shown, and all other keys, return false.
            if (!chromeVisible.value) { chromeVisible.value = true; return true }
        }
        return false
    }
}

/** The D-pad keys: the four directions, centre and Enter. */
internal fun Key.isNavKey(): Boolean = this == Key.DirectionUp || this == Key.DirectionDown || this == Key.DirectionLeft ||
    this == Key.DirectionRight || this == Key.DirectionCenter || this == Key.Enter
