/*
 * A key handler that jumps to the top of the track list and focuses its first track when Down is
 * pressed. It starts the scroll-and-focus work in the given coroutine scope and returns at once.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class TrackListKeyHandler(
    private val scope: CoroutineScope,
    private val trackListState: LazyListState,
    private val firstTrackFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionDown) {
            scope.launch {
                ScrollToTopAndFocus(trackListState, firstTrackFocus).scrollAndFocus()
            }
            // Down is consumed so the default focus move does not compete with the scripted one.
            return true
        }
        return false
    }
}
