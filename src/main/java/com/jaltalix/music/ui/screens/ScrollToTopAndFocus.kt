/*
 * Scrolls the track list back to its first item and then focuses the first track.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

internal class ScrollToTopAndFocus(
    private val trackListState: LazyListState,
    private val firstTrackFocus: FocusRequester,
) {
    suspend fun scrollAndFocus() {
        runCatching { trackListState.animateScrollToItem(0) }
        // The short pause gives the scrolled-to item time to be laid out before focus is
        // requested.
        delay(60)
        runCatching { firstTrackFocus.requestFocus() }
    }
}
