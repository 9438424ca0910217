package com.jaltalix.music.lyrics

/**
 * One parsed lyric line. [time] is the start in seconds, negative for an untimed line;
 * [translation] is the translated text whose time equals this line's start; [words] holds
 * per-word timing (empty for line-level LRC and plain text).
 */
data class LyricLine(
    val id: Int,
    val time: Double,
    val text: String,
    val translation: String? = null,
    val words: List<LyricWord> = emptyList(),
)
