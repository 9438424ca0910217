package com.jaltalix.music.ui.player.fullscreen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.jaltalix.music.data.model.LyricLine
import com.jaltalix.music.ui.viewmodel.DEFAULT_FS_GAP_PCT
import com.jaltalix.music.ui.viewmodel.DEFAULT_FS_TRACKING
import com.jaltalix.music.ui.viewmodel.FS_FONT_MAX_SP
import com.jaltalix.music.ui.viewmodel.FS_FONT_MIN_SP
import kotlin.math.max
import kotlin.math.roundToInt

// --- Track Bedroom. ONE sculpture with one obvious job:
//     show the SYNC. The song is a horizontal reference track, time flows
//     left → the playhead sits at a fixed cursor above a bar ruler. Each lyric
//     line is a marker-block spanning its on-air duration; the active one pops
//     on the playhead, and its words light up under the block in real time,
//     synced to the voice — lyric sync, made visible.
//     No studio equipment: just timing, grid, and a signature (the song name).
//     Light = paper / dark = room.

val TrackPaper = Color(0xFFF6F7F9)
val TrackRoom = Color(0xFF0E1013)

@Composable
fun TrackBedFx(
    lyrics: List<LyricLine>,
    positionProvider: () -> Long,
    fontSizeSp: Int,
    fontFamily: FontFamily,
    lineGapPct: Int = DEFAULT_FS_GAP_PCT,
    letterSpacingPct: Int = DEFAULT_FS_TRACKING,
    trackName: String,
    artist: String,
    light: Boolean,
    modifier: Modifier = Modifier,
) {
    val bg = if (light) TrackPaper else TrackRoom
    val grid = if (light) Color(0xFF101418).copy(alpha = 0.08f) else Color.White.copy(alpha = 0.06f)
    val fg = if (light) Color(0xFF12151A) else Color(0xFFF2F4F7)
    val muted = fg.copy(alpha = 0.45f)
    val accent = if (light) Color(0xFF185FA5) else Color(0xFF85B7EB)
    val gap = (lineGapPct / 100f).coerceIn(0.4f, 3.0f)
    val ls = (letterSpacingPct / 100f).coerceIn(-1f, 1f)
    val frameTime = remember { mutableFloatStateOf(0f) }
    // The Canvas reads frameTime, so this per-frame write forces a redraw every frame; the playback
    // position comes from a plain provider and would not trigger one.
    LaunchedEffect(Unit) { while (true) { withFrameNanos { frameTime.floatValue = it / 1_000_000_000f } } }
    BoxWithConstraints(modifier = modifier.fillMaxSize().background(bg)) {
        val wPx = constraints.maxWidth.toFloat()
        val hPx = constraints.maxHeight.toFloat()
        val measurer = rememberTextMeasurer(256)
        // 8% of the width per second shows about 12.5 s across the screen. At 1920 px that is
        // 153.6 px/s.
        val pps = wPx * 0.080f          // px per second — the time scale
        // With the cursor at 42%, about 5.3 s of the past and 7.3 s of the future are visible.
        val cursorX = wPx * 0.42f        // the playhead
        val topH = hPx * 0.13f
        val rulerH = hPx * 0.17f
        val rulerY = hPx - 0.62f * rulerH        // the bar ruler line
        // Marker height ≈ the TEXT's line height × the track-gap, with a floor
        // so even ONE line fits a marker.
        val blockSp = fontSizeSp.coerceIn(FS_FONT_MIN_SP, FS_FONT_MAX_SP)
        val spPx = LocalDensity.current.run { blockSp.sp.toPx() }
        // The height is 22% of the screen times the gap, but at least 2.6 text heights, then kept
        // between 96 px and 55% of the screen. For example, 1080 px tall with gap 1.0 gives 237.6.
        val blockH = (0.22f * hPx * gap).coerceAtLeast(2.6f * spPx).coerceAtMost(0.55f * hPx).coerceAtLeast(96f)
        // Never let the track rise into the header area.
        val trackTop = ((topH + rulerY) / 2f - blockH / 2f).coerceAtLeast(topH)   // centered between header and ruler
        val blockStyle = TextStyle(fontSize = blockSp.sp, fontWeight = FontWeight.Normal, fontFamily = fontFamily, letterSpacing = ls.em)

        Canvas(modifier = Modifier.fillMaxSize()) {
            // Reading the state subscribes this draw block to frame ticks; the value itself is
            // unused.
            frameTime.floatValue
            // Skip drawing while the canvas has no usable size.
            if (size.minDimension < 2f) return@Canvas
            val s = positionProvider()
            val active = activeIndex(lyrics, s)

            // ---- the bar / time grid (vertical ruler lines across the track) ----
            var t = ((s - 10000L) / 1000L) * 1000L
            // The window runs from about 10 s before to 14 s after the position, wider than the
            // visible span. Start times are truncated to whole seconds and lines are drawn every 2
            // s.
            while (t <= s + 14000L) {
                val gx = cursorX + ((t - s) / 1000f) * pps
                if (gx > -2f && gx < size.width + 2f) {
                    drawLine(grid, Offset(gx, trackTop - 12f), Offset(gx, rulerY), 1f)
                }
                t += 2000L
            }

            // ---- every lyric line = a marker block spanning its on-air time ----
            for (i in lyrics.indices) {
                val line = lyrics[i]
                val a = line.startMs
                // The next line's start, or start + 4 s if this is the last line or the next line
                // doesn't start later.
                val b = nextLineStartMs(lyrics, i)
                val x1 = cursorX + ((a - s) / 1000f) * pps
                val x2 = cursorX + ((b - s) / 1000f) * pps
                // Skip blocks fully outside the canvas, with a 60 px margin.
                if (x2 < -60f || x1 > size.width + 60f) continue
                // Very short lines still get an 18 px block.
                val w = (x2 - x1).coerceAtLeast(18f)
                val isActive = i == active
                // A line counts as past once the position reaches its end; the active branch is
                // checked first.
                val isPast = s >= b
                val blockY = trackTop
                val left = x1
                if (isActive) {
                    drawRoundRect(accent.copy(alpha = 0.12f), Offset(left, blockY), Size(w, blockH), CornerRadius(12f))
                    drawRoundRect(accent, Offset(left, blockY), Size(w, blockH), CornerRadius(12f), style = Stroke(2f))
                } else if (isPast) {
                    drawRoundRect(fg.copy(alpha = 0.07f), Offset(left, blockY), Size(w, blockH), CornerRadius(12f))
                    drawRoundRect(fg.copy(alpha = 0.18f), Offset(left, blockY), Size(w, blockH), CornerRadius(12f), style = Stroke(1f))
                } else {
                    // future line → dashed ghost outline
                    drawRoundRect(fg.copy(alpha = 0.18f), Offset(left, blockY), Size(w, blockH), CornerRadius(12f),
                        style = Stroke(1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)))
                }
                // the lyric text inside the block — measured layout, ellipsized
                // to fit the marker's width
                val raw = line.text.ifBlank { "♪" }
                // Leave 14 px on each side to match the text offset, and keep at least 8 px of
                // width.
                val lyric = measurer.measure(raw, blockStyle, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 2, constraints = Constraints(maxWidth = (w - 28f).roundToInt().coerceAtLeast(8)))
                drawText(lyric, color = if (isActive) fg else fg.copy(alpha = if (isPast) 0.45f else 0.28f),
                    topLeft = Offset(left + 14f, blockY + 12f))

                // ACTIVE line → word cells lighting up under the block in sync
                if (isActive) {
                    val words = line.words
                    if (words.isNotEmpty()) {
                        // At least 1 ms, so equal start and end can't divide by zero.
                        val span = (b - a).coerceAtLeast(1L)
                        val cellY = blockY + blockH + 12f
                        for (word in words) {
                            // Word cells map word times onto the block width. For a line from 10 s
                            // to 14 s with a 600 px block, a word from 11 s to 12 s sits at
                            // left+150 and is 150 px wide.
                            val wx = left + ((word.startMs - a).toFloat() / span.toFloat()) * w
                            val ww = ((word.endMs - word.startMs).toFloat() / span.toFloat()) * w
                            // The elapsed fraction of the word, kept between 0 and 1; zero-length
                            // words use a 1 ms divisor.
                            val done = ((s - word.startMs).toFloat() / (word.endMs - word.startMs).coerceAtLeast(1L)).coerceIn(0f, 1f)
                            // cell stub
                            drawRoundRect(accent.copy(alpha = 0.22f), Offset(wx, cellY), Size(max(ww, 4f), 8f), CornerRadius(3f))
                            // fill, sweeping left → right over the word
                            if (done > 0f) {
                                // Alpha climbs from 0.55 to 1.0 as the word completes.
                                drawRoundRect(accent.copy(alpha = 0.55f + done * 0.45f), Offset(wx, cellY), Size(max(ww * done, 3f), 8f), CornerRadius(3f))
                            }
                        }
                    }
                }
            }

            // ---- the playhead (drawn last, above the blocks) ----
            drawLine(fg, Offset(cursorX, trackTop - 26f), Offset(cursorX, rulerY + 6f), 2f)
            // the little marker head on the cursor
            drawPath(Path().apply { moveTo(cursorX - 6f, trackTop - 30f); lineTo(cursorX + 6f, trackTop - 30f); lineTo(cursorX, trackTop - 20f); close() }, fg)

            // ---- the bottom bar ruler (time ticks) ----
            drawLine(fg.copy(alpha = 0.22f), Offset(0f, rulerY), Offset(size.width, rulerY), 1f)
            val rulerText = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            // A tick every second; every 5 s a taller tick with a clock label.
            var k = ((s - 10000L) / 1000L) * 1000L
            while (k <= s + 14000L) {
                val gx = cursorX + ((k - s) / 1000f) * pps
                if (gx in -20f..(size.width + 20f)) {
                    val major = k % 5000L == 0L
                    drawLine(fg.copy(alpha = if (major) 0.5f else 0.22f), Offset(gx, rulerY), Offset(gx, rulerY + if (major) 9f else 5f), 1f)
                    if (major) {
                        val label = measurer.measure(fmtClock(k), rulerText)
                        drawText(label, color = fg.copy(alpha = 0.45f),
                            topLeft = Offset(gx - label.size.width / 2f, rulerY + 12f))
                    }
                }
                k += 1000L
            }
        }

        // ---- signature — the song name and artist ----
        Column(modifier = Modifier.align(Alignment.TopStart).padding(start = 44.dp, top = 30.dp)) {
            Text(trackName, color = fg, fontSize = 19.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            Spacer(Modifier.height(4.dp))
            Text(artist, color = muted, fontSize = 13.sp, maxLines = 1)
        }
    }
}

/**
 * An out-of-range index returns 0.
 */
private fun nextLineStartMs(lyrics: List<LyricLine>, index: Int): Long {
    val a = lyrics.getOrNull(index) ?: return 0L
    val b = lyrics.getOrNull(index + 1)
    return if (b != null && b.startMs > a.startMs) b.startMs else a.startMs + 4000L
}

private fun fmtClock(ms: Long): String {
    // Negative times, before the song start, show as 00:00.
    val s = (ms / 1000).coerceAtLeast(0L)
    // Minutes don't roll into hours, so 3,725,000 ms shows as "62:05".
    return "%02d:%02d".format(s / 60, s % 60)
}
