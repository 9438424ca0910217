/*
 * Converts parser LyricLine results into the UI model's lines and words, both timed in
 * milliseconds. toUi drops untimed or blank lines and ends each line at the next line's start, at
 * its last word's end, or after six seconds. ensureWords fills an empty word list with weighted
 * per-character timings from LyricWordParser.distribute.
 */
package com.jaltalix.music.lyrics

import com.jaltalix.music.data.model.LyricLine as UiLyricLine
import com.jaltalix.music.data.model.LyricWord as UiLyricWord

object LyricsMapper {
    private const val LAST_LINE_FALLBACK_MS = 6_000L

    fun toUi(parsed: List<LyricLine>): List<UiLyricLine> {
        val timed = parsed.filter { it.time >= 0 && it.text.isNotBlank() }
        if (timed.isEmpty()) return emptyList()
        return timed.mapIndexed { index, line ->
            val start = Math.round(line.time * 1000L)
            val next = timed.getOrNull(index + 1)
            val nextStart = next?.let { Math.round(it.time * 1000L) }
            val words = line.words.map { UiLyricWord(it.startMs, it.endMs, it.text) }
            // For example, a final line at 30000 ms with no words ends at 36000 ms.
            val end = when {
                nextStart != null && nextStart > start -> nextStart
                words.isNotEmpty() -> words.last().endMs
                else -> start + LAST_LINE_FALLBACK_MS
            }
            UiLyricLine(start, end, line.text, words)
        }
    }

    fun ensureWords(line: UiLyricLine): UiLyricLine {
        if (line.words.isNotEmpty()) return line
        val words = LyricWordParser.distribute(line.text, line.startMs, line.endMs)
            .map { UiLyricWord(it.startMs, it.endMs, it.text) }
        return line.copy(words = words)
    }
}
