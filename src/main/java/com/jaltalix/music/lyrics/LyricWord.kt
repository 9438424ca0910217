package com.jaltalix.music.lyrics

/** One timed word (or character) of a line, with absolute times in milliseconds. */
data class LyricWord(val text: String, val startMs: Long, val endMs: Long)
