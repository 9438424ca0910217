/*
 * Jumps a lazy lyric list near the passed line, only while firstLoad is false and lyrics exist.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.jaltalix.music.data.model.LyricLine
import kotlin.ranges.coerceAtLeast

internal suspend fun scrollToPassedLyric(
    firstLoad: MutableState<Boolean>,
    lyrics: List<LyricLine>,
    passedIndex: Int,
    listState: LazyListState,
    userScrolled: MutableState<Boolean>
) {
    // This function never sets firstLoad, so it keeps running on each call until the caller flips
    // it.
    if (!firstLoad.value && lyrics.isNotEmpty()) {
        // Scroll so the passed line sits three rows below the top
        val targetIdx = (passedIndex - 3).coerceAtLeast(0)
        userScrolled.value = false
        // For example, passedIndex 10 puts item 7 at the top, and passedIndex 1 clamps to item 0.
        listState.scrollToItem(targetIdx, 0)
    }
}
