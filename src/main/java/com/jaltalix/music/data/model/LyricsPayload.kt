/*
 * Bundles lyric lines with an optional source; defaults are no lines and null.
 */
package com.jaltalix.music.data.model

data class LyricsPayload(
    val lines: List<LyricLine> = emptyList(),
    val source: String? = null,
)
