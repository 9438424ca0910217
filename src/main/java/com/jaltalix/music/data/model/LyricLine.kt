package com.jaltalix.music.data.model

/** A display lyric line: absolute start and end in milliseconds, its text and its timed words. */
data class LyricLine(
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val words: List<LyricWord> = emptyList(),
)
