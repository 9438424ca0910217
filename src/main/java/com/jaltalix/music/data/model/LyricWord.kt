package com.jaltalix.music.data.model

/** A display lyric word with absolute start and end in milliseconds. */
data class LyricWord(val startMs: Long, val endMs: Long, val text: String)
