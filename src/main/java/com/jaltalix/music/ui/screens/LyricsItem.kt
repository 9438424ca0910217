package com.jaltalix.music.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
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

/** Letter spacing for lyric text: [base] em plus [letterSpacing] hundredths of an em. */
internal fun lyricTracking(letterSpacing: Int, base: Float = 0f): TextUnit = (base + letterSpacing / 100f).em

/**
 * One timed lyric line. The active line is lit: word by word when it has timed words (sung words
 * full white, the current word fading in over its own span, later words dim), else whole.
 * Passed and upcoming lines are dimmed. [progress] gives the playback position for the word
 * fill; [motionPrimary] is the artwork's primary colour as packed Compose `Color.value` bits and
 * tints the focus highlight. Clicking (D-pad centre) calls [onClick]; [activeFocus], when
 * given, is attached so the active line can take focus.
 */
@Composable
internal fun LyricLineRow(
    line: LyricLine,
    isActive: Boolean,
    isPast: Boolean,
    progress: () -> Long,
    onClick: () -> Unit,
    fontScale: Float,
    lineGap: Float,
    letterSpacing: Int,
    fontFamily: FontFamily,
    motionPrimary: Long,
    activeFocus: FocusRequester? = null,
) {
    var focused by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (isActive) 1f else 0.94f, tween(320), label = "lyricScale")
    val rowAlpha by animateFloatAsState(
        when { isActive -> 1f; isPast -> 0.5f; else -> 0.7f }, tween(320), label = "lyricAlpha"
    )
    val accent = Color(motionPrimary.toULong())
    val sungColor = Color.White
    val dimColor = Color.White.copy(alpha = 0.5f)
    val text = if (isActive && line.words.isNotEmpty()) {
        val now = progress()
        buildAnnotatedString {
            line.words.forEach { w ->
                val f = ((now - w.startMs).toFloat() / (w.endMs - w.startMs).coerceAtLeast(1L)).coerceIn(0f, 1f)
                withStyle(SpanStyle(color = lerp(dimColor, sungColor, f))) { append(w.text) }
            }
        }
    } else {
        buildAnnotatedString { withStyle(SpanStyle(color = if (isActive) sungColor else dimColor)) { append(line.text) } }
    }
    BasicText(
        text,
        style = TextStyle(
            fontSize = (30f * fontScale).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fontFamily,
            letterSpacing = lyricTracking(letterSpacing, base = -0.02f),
            lineHeight = (38f * fontScale * lineGap).sp
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = (6f * lineGap).dp)
            .graphicsLayer {
                scaleX = scale; scaleY = scale
                transformOrigin = androidx.compose.ui.graphics.TransformOrigin(0f, 0.5f)
            }
            .alpha(rowAlpha)
            .background(
                if (focused) accent.copy(alpha = 0.22f) else Color.Transparent,
                RoundedCornerShape(12.dp)
            )
            .let { m -> if (activeFocus != null) m.focusRequester(activeFocus) else m }
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

/**
 * Three dots shown during a long instrumental break: they light one after another as [fill]
 * goes from 0 to 1, and the whole group fades with [alpha] just before the next line.
 */
@Composable
internal fun MusicalDots(fill: Float, alpha: Float, modifier: Modifier = Modifier) {
    Row(modifier.alpha(alpha), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        repeat(3) { i ->
            // Dot i fills over the i-th third of the break.
            val lit = (fill * 3f - i).coerceIn(0f, 1f)
            Canvas(Modifier.size(12.dp)) {
                drawCircle(Color.White.copy(alpha = 0.25f + 0.75f * lit), radius = size.minDimension / 2f * (0.8f + 0.2f * lit))
            }
        }
    }
}
