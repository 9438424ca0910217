package com.jaltalix.music.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.jaltalix.music.data.model.LyricLine

@Composable
internal fun LyricsItem(
    lyrics: List<LyricLine>,
    idx: Int,
    progressMs: State<Long>,
    liveProgress: () -> Long,
    currentIndex: Int,
    activeLineIndex: Int,
    fontScale: Float,
    lineGap: Float,
    letterSpacing: Int,
    fontFamily: FontFamily,
    motionPrimary: Long,
    onSeek: (Long) -> Unit,
    activeLineFocus: FocusRequester
) {
    val line = lyrics[idx]

    val unsynced = line.startMs < 0L
    // A word-timed line stays highlighted while playback is inside its span, but only if it is the
    // last line or it ends after the next line starts.
    val overlapHighlight = !unsynced && line.words.isNotEmpty()
        && progressMs.value >= line.startMs
        && progressMs.value <= line.endMs
        && (idx + 1 >= lyrics.size || line.endMs > lyrics[idx + 1].startMs)
    // && binds tighter than ||, so overlapHighlight alone makes the line active, even when idx is
    // not currentIndex.
    val isActive = !unsynced && idx == currentIndex || overlapHighlight
    // With currentIndex at -1 (no line playing), the line at activeLineIndex has finished and
    // counts as passed.
    val isPassed = !unsynced &&
        (idx < activeLineIndex || (idx == activeLineIndex && currentIndex == -1))
    // Passed lines read as fully sung (endMs); upcoming lines sit one ms before their start, so
    // nothing is filled.
    val passedProgress = if (isPassed) line.endMs else line.startMs - 1L
    // Keying remember on the value keeps the lambda stable, so only the active line follows live
    // progress.
    val itemProgress = if (isActive) liveProgress else remember(passedProgress) { { passedProgress } }

    // Musical dots fill the gap before this line during a long instrumental break.
    val prevEnd = if (idx > 0) lyrics[idx - 1].endMs else 0L
    val gap = line.startMs - prevEnd
    // Example: prevEnd 10000, startMs 15000 gives gap 5000; at 12500 fill is 0.5, at 14800 alpha
    // is 0.4.
    if (gap >= 4000L && progressMs.value in prevEnd..<line.startMs && idx == activeLineIndex + 1) {
        val alpha = if (line.startMs - progressMs.value < 500L)
            ((line.startMs - progressMs.value).toFloat() / 500L).coerceIn(0f, 1f)
        else 1f
        val fill = ((progressMs.value - prevEnd).toFloat() / gap).coerceIn(0f, 1f)
        MusicalDots(fill, alpha, Modifier.padding(start = 12.dp, bottom = 10.dp))
    }

    if (unsynced) {
        // Un-timed (plain) lyrics — render as dim, still-text lines.
        Text(
            line.text,
            style = TextStyle(
                color = Color(0x66FFFFFF),
                fontSize = (22f * fontScale).sp,
                fontWeight = FontWeight.Medium,
                fontFamily = fontFamily,
                letterSpacing = lyricTracking(letterSpacing, base = -0.02f),
                lineHeight = (28f * fontScale * lineGap).sp
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 16.dp)
        )
    } else {
        val onClick = remember(onSeek, line) { { onSeek(line.startMs) } }
        LyricLineRow(
            line = line, isActive = isActive, isPast = isPassed,
            itemProgress, onClick, fontScale, lineGap, letterSpacing,
            fontFamily, motionPrimary,
            activeFocus = activeLineFocus.takeIf { isActive }
        )
    }
}
