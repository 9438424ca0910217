/*
 * Draws time-synced lyrics as vertical columns of glyphs on a Canvas, laid out from the right edge
 * toward the left, over a paper background. A frame-clock loop writes seconds into `frameTime`,
 * and `renderInk` reads it so the Canvas redraws on every display frame. On each frame,
 * `activeIndex` picks the current line from the playback position. `splitColumns` then breaks that
 * line, and every earlier line, into columns of per-code-point `InkChar`s that `lineChars` builds
 * once per line and caches. Before the columns are drawn, `slide.update` must receive the active
 * index and the current block width, because `slide.offset` then shifts where drawing starts.
 */
package com.jaltalix.music.ui.player.fullscreen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.jaltalix.music.data.model.LyricLine
import com.jaltalix.music.ui.viewmodel.DEFAULT_FS_GAP_PCT
import com.jaltalix.music.ui.viewmodel.DEFAULT_FS_TRACKING
import kotlin.math.floor
import kotlin.random.Random

/* line chars cached + animation state hoisted so the Canvas draw only reads. */

// 白天：宣纸暖白 / 夜晚：近纯黑
val InkPaper = Color(0xFFF3EADA)
val InkNight = Color(0xFF121110)
val InkDayInk = Color(0xFF1B1A17)     // 白天墨色（近黑）
val InkNightInkLight = Color(0xFFEDE7DA)
val InkSeal = Color(0xFFB23A2E)         // 朱砂：曲名首字方印
val InkSealLight = Color(0xFFE0564B)

/**
 * 竖排直书、自右向左的墨迹歌词：当前句逐字落墨（墨晕扩散 + 缩放收笔），长字书写时轻呼吸，
 * 历史句缩小淡化向左排开。背景为淡墨斑、纸纹与暗角晕影，左下为朱砂方印与曲名/歌手。
 */
@Composable
fun InkScrollFx(
    lyrics: List<LyricLine>,
    positionProvider: () -> Long,
    fontSizeSp: Int,
    fontFamily: FontFamily?,
    lineGapPct: Int = DEFAULT_FS_GAP_PCT,
    letterSpacingPct: Int = DEFAULT_FS_TRACKING,
    trackName: String,
    artist: String,
    light: Boolean,
    modifier: Modifier = Modifier,
) {
    // The `light` flag picks the whole palette; `faint` (ink at 32% alpha) is used only for the
    // artist line.
    val paper = if (light) InkPaper else InkNight
    val ink = if (light) InkDayInk else InkNightInkLight
    val faint = ink.copy(alpha = 0.32f)
    val seal = if (light) InkSeal else InkSealLight

    // An empty list returns before the frame loop is started, so no per-frame work runs for the
    // placeholder.
    if (lyrics.isEmpty()) {
        Box(modifier.fillMaxSize().background(paper), contentAlignment = Alignment.Center) {
            Text("暂无歌词", color = ink.copy(alpha = 0.45f), fontSize = 18.sp)
        }
        return
    }

    // Holds the frame clock in seconds; writing it invalidates any draw scope that reads it.
    val frameTime = remember { mutableFloatStateOf(0f) }
    // Drive the frame time from the display frame via withFrameNanos.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // The loop is keyed on Unit, so parameter changes never restart it; it stops only when
        // this composable leaves composition and the effect is cancelled.
        while (true) {
            androidx.compose.runtime.withFrameNanos { nanos ->
                frameTime.floatValue = nanos / 1e9f
            }
        }
    }

    BoxWithConstraints(modifier.fillMaxSize().background(paper)) {
        val density = androidx.compose.ui.platform.LocalDensity.current
        val wPx = constraints.maxWidth.toFloat()
        val hPx = constraints.maxHeight.toFloat()
        val measurer = rememberTextMeasurer(cacheSize = 512)

        val baseFontPx = with(density) { fontSizeSp.sp.toPx() }
        // Caps the glyph at 18% of the height and floors it at 12px; for example, a 1080px-high
        // screen allows at most 194.4px.
        val fontPx = baseFontPx.coerceAtMost(hPx * 0.18f).coerceAtLeast(12f)
        val fontSp = fontPx / density.density
        val historyFontPx = fontPx * 0.82f
        // A percentage becomes an em fraction, so 10 gives 0.1em of extra spacing, clamped to
        // ±1em.
        val ls = (letterSpacingPct / 100f).coerceIn(-1f, 1f)          // 额外字距，按字号比例（正=疏）
        val lineGapScale = (lineGapPct / 100f).coerceIn(0.4f, 3f)
        // This is the vertical step per character. With fontPx 60, a gap of 100% and ls 0.1, it is
        // 60 × (1.46 + 0.1) = 93.6px.
        val charH = fontPx * (1.46f * lineGapScale + ls).coerceAtLeast(0.5f)  // 行高倍率+字距
        val padH = wPx * 0.055f
        val padV = hPx * 0.10f
        val usableH = (hPx - 2 * padV).coerceAtLeast(fontPx * 4f)
        // Continuing the example at 1080px high: padV is 108, usableH is 864 and floor(864 / 93.6)
        // gives 9 characters per column; never fewer than 4.
        val charsPerCol = floor(usableH / charH).toInt().coerceAtLeast(4)
        // The column slot widens with letter spacing, so with fontPx 60 and ls 0.1 each current
        // column takes 117px.
        val slotCur = fontPx * (1.85f + ls)                     // 列槽（随字距外扩，容下 ls 后不重叠）
        val slotHist = historyFontPx * (1.85f + ls)
        val colGap = fontPx * 0.85f

        val curStyle = TextStyle(fontSize = fontSp.sp, fontWeight = FontWeight.Medium, fontFamily = fontFamily, letterSpacing = ls.em)
        val histStyle = curStyle.copy(fontSize = (fontSp * 0.82f).sp)
        // Remembered without a key, so the speckle pattern stays fixed for the life of this
        // composable.
        val speckles = remember { speckleField() }
        // Cache per-line char lists (building these is the per-frame cost).
        val charCache = remember(lyrics) { HashMap<Int, List<InkChar>>() }
        // State object must be created outside any per-frame lambda; hoisting avoids
        // allocating it inside the Canvas draw scope each frame.
        val slide = remember { InkSlide() }

        // A plain local captured by the Canvas lambda, so only the first failure is logged until
        // this block recomposes and creates a new flag.
        var reportedError = false
        Canvas(Modifier.fillMaxSize()) {
            // Failures inside drawing are caught here, so a bad frame stops that frame's drawing
            // instead of propagating out of the draw pass.
            runCatching {
                renderInk(
                    frameTime = frameTime,
                    positionProvider = positionProvider,
                    lyrics = lyrics,
                    speckles = speckles,
                    ink = ink,
                    charCache = charCache,
                    charsPerCol = charsPerCol,
                    slotCur = slotCur,
                    colGap = colGap,
                    slide = slide,
                    padH = padH,
                    slotHist = slotHist,
                    curStyle = curStyle,
                    histStyle = histStyle,
                    charH = charH,
                    measurer = measurer,
                    fontPx = fontPx,
                )
            }.onFailure {
                if (!reportedError) {
                    reportedError = true
                    android.util.Log.e("InkScrollFx", "draw failed", it)
                }
            }
        }

        // 左下题记：朱砂方印（曲名首字）+ 曲名/歌手墨字。
        Row(
            Modifier.align(Alignment.BottomStart).padding(start = 40.dp, bottom = 34.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(30.dp).background(seal, androidx.compose.foundation.shape.RoundedCornerShape(4.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The seal shows the first UTF-16 char of the track name, or 歌 when the name is
                // empty.
                Text(trackName.take(1).ifEmpty { "歌" }, color = paper, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
            Column {
                Text(trackName, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                Spacer(Modifier.height(3.dp))
                Text(artist, color = faint, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

// ─── timing helpers ───

fun activeIndex(lyrics: List<LyricLine>, positionMs: Long): Int {
    // Binary search for the last line whose startMs is at or before the position, which relies on
    // lines being sorted by startMs. With starts 0, 5000, 9000 and a position of 7000 it returns
    // 1; before the first start it returns -1.
    if (lyrics.isEmpty()) return -1
    var lo = 0
    var hi = lyrics.size - 1
    var ans = -1
    while (lo <= hi) {
        val mid = (lo + hi) / 2
        if (lyrics[mid].startMs <= positionMs) {
            ans = mid
            lo = mid + 1
        } else {
            hi = mid - 1
        }
    }
    return ans
}

/**
 * Builds timed units from the line's words when present; otherwise the line text is handed to the
 * parser over the line's span. A missing index returns an empty list without caching it.
 */
private fun lineChars(lyrics: List<LyricLine>, i: Int, cache: HashMap<Int, List<InkChar>>): List<InkChar> {
    cache[i]?.let { return it }
    val line = lyrics.getOrNull(i) ?: return emptyList()
    val units = if (line.words.isNotEmpty()) {
        line.words.map { Triple(it.text, it.startMs, it.endMs) }
    } else {
        // When endMs is not after startMs, the line is given a 4-second span for distribution.
        val end = if (line.endMs > line.startMs) line.endMs else line.startMs + 4000
        com.jaltalix.music.lyrics.LyricWordParser.distribute(line.text, line.startMs, end)
            .map { Triple(it.text, it.startMs, it.endMs) }
    }
    val out = ArrayList<InkChar>(units.size)
    for ((text, s, e) in units) {
        var k = 0
        // Walks by code point so characters outside the BMP stay one glyph; every glyph inherits
        // its unit's start and end times.
        while (k < text.length) {
            val cp = text.codePointAt(k)
            out += InkChar(String(Character.toChars(cp)), s, e)
            k += Character.charCount(cp)
        }
    }
    cache[i] = out
    return out
}

private fun splitColumns(
    cache: HashMap<Int, List<InkChar>>,
    lyrics: List<LyricLine>,
    i: Int,
    charsPerCol: Int,
): List<InkColumn> {
    val chars = lineChars(lyrics, i, cache)
    if (chars.isEmpty()) return emptyList()
    val cols = ArrayList<InkColumn>()
    var start = 0
    while (start < chars.size) {
        // Takes at most `charsPerCol` glyphs; only a non-final column searches for a softer break.
        var end = (start + charsPerCol).coerceAtMost(chars.size)
        // Prefer a break after punctuation inside the column.
        if (end < chars.size) {
            // Scans from the full end back to half a column, taking the latest index whose
            // preceding glyph is punctuation. With `charsPerCol` 9, start 0 and a comma at index
            // 5, the scan runs 9 down to 4 and stops at 6, so the column holds 6 glyphs.
            val breakAt = (end downTo (start + charsPerCol / 2))
                .firstOrNull { idx -> "，。、；：？！,.;:!?".contains(chars[idx - 1].ch) }
            if (breakAt != null) end = breakAt
        }
        cols += InkColumn(chars.subList(start, end))
        start = end
    }
    return cols
}

// ─── backgrounds ───

private fun speckleField(): Array<FloatArray> {
    // The fixed seed gives the same field on every run. Each entry holds an x fraction, a y
    // fraction, a radius of 0.6–2.0px and an alpha of 0.012–0.034.
    val r = Random(20261103)
    return Array(220) {
        floatArrayOf(r.nextFloat(), r.nextFloat(), r.nextFloat() * 1.4f + 0.6f, r.nextFloat() * 0.022f + 0.012f)
    }
}

private fun DrawScope.renderInk(
    frameTime: androidx.compose.runtime.MutableFloatState,
    positionProvider: () -> Long,
    lyrics: List<LyricLine>,
    speckles: Array<FloatArray>,
    ink: Color,
    charCache: HashMap<Int, List<InkChar>>,
    charsPerCol: Int,
    slotCur: Float,
    colGap: Float,
    slide: InkSlide,
    padH: Float,
    slotHist: Float,
    curStyle: TextStyle,
    histStyle: TextStyle,
    charH: Float,
    measurer: androidx.compose.ui.text.TextMeasurer,
    fontPx: Float,
) {
    // Reading the state here subscribes this draw pass to every frame-clock write.
    frameTime.floatValue // frame time state read here keeps the canvas redrawing per frame
    if (size.minDimension < 2f) return
    val now = positionProvider()
    val active = activeIndex(lyrics, now)
    // Before the first line starts, nothing is drawn beyond the Box's paper colour, not even the
    // speckles.
    if (active < 0) return

    // Faint static ink speckles scattered over the paper.
    for (s in speckles) {
        val mx = s[0] * size.width
        val my = s[1] * size.height
        drawCircle(ink.copy(alpha = s[3]), radius = s[2], center = Offset(mx, my))
    }
    // 纸纹：七道极淡横线。
    run {
        val lineColor = ink.copy(alpha = 0.018f)
        repeat(7) { i ->
            val y = size.height * ((i + 1) / 8f)
            drawRect(lineColor, topLeft = Offset(0f, y), size = androidx.compose.ui.geometry.Size(size.width, 1f))
        }
    }
    // 晕影：中心透明 → 边缘墨色暗角。
    run {
        // The gradient stays clear out to 72% of this radius, so only the corners darken.
        val r = 0.75f * maxOf(size.width, size.height)
        if (r > 1f) {
            drawRect(
                brush = Brush.radialGradient(
                    0f to Color.Transparent,
                    0.72f to Color.Transparent,
                    1f to ink.copy(alpha = 0.10f),
                    center = Offset(size.width / 2f, size.height / 2f),
                    radius = r,
                ),
            )
        }
    }

    // Current line columns and their total width.
    val curCols = splitColumns(charCache, lyrics, active, charsPerCol)
    if (curCols.isEmpty()) return
    // The width of the active block, its columns plus one line gap, is what the slide state
    // receives alongside the active index and frame time.
    val curWidth = curCols.size * slotCur + colGap
    slide.update(active, frameTime.floatValue, curWidth)

    // Right-to-left column flow: start at the right edge plus the slide
    // offset; columns advance leftward by their slot width.
    var x = size.width - padH + slide.offset(frameTime.floatValue)
    var li = active
    // Walks back from the active line through earlier lines, each placed further left.
    while (li >= 0) {
        val lineCols = if (li == active) curCols else {
            lyrics.getOrNull(li)?.let { splitColumns(charCache, lyrics, li, charsPerCol) } ?: break
        }
        val cur = li == active
        val slot = if (cur) slotCur else slotHist
        val style = if (cur) curStyle else histStyle
        // Earlier lines use a step of 0.82 × charH and half-strength alpha (0.52) to recede.
        val step = charH * if (cur) 1f else 0.82f
        val base = if (cur) 1f else 0.52f
        for (ci in lineCols.indices.reversed()) {
            val col = lineCols[ci]
            val cx = x - slot / 2f                 // column center
            // Once a column lies wholly off the left edge, every later column would too, so the
            // entire draw ends here.
            if (cx + slot / 2f < 0f) return
            // Vertically center the column's chars top→bottom.
            val colChars = col.chars
            // Centres the column vertically: at 1080px high, 9 glyphs at 93.6px give a top of
            // (1080 − 842.4) / 2 = 118.8.
            val colTop = (size.height - colChars.size * step) / 2f
            for (k in colChars.indices) {
                val ch = colChars[k]
                val age = now - ch.startMs
                val written = age >= 0
                // The stroke lands over 180ms with smoothstep easing. At age 90ms, prog and ease
                // are both 0.5, so alpha is 0.58 and scale is 0.93. Unwritten glyphs show at 0.16
                // alpha and full scale.
                val prog = if (written) (age / 180f).coerceIn(0f, 1f) else 0f
                val ease = prog * prog * (3f - 2f * prog)
                val inkA = if (written) 0.16f + 0.84f * ease else 0.16f
                val scaleT = if (written) 0.86f + 0.14f * ease else 1f
                // 轻呼吸：长字（≥1.2s）书写期间墨迹微脉动 ±4%。
                val dur = ch.endMs - ch.startMs
                // Only glyphs lasting at least 1.2s pulse, at 1.2Hz by ±4%, and only while age is
                // within their duration.
                val hold = dur >= 1200 && written && age <= dur
                val breathe = if (hold) 1f + 0.04f * kotlin.math.sin(frameTime.floatValue * 2f * Math.PI.toFloat() * 1.2f) else 1f
                val alpha = (inkA * base).coerceIn(0f, 1f)
                if (alpha <= 0.01f) continue
                val cy = colTop + k * step
                // Repeated glyph/style pairs are served from the measurer's 512-entry cache.
                val layout = measurer.measure(ch.ch, style)
                val w = layout.size.width
                val h = layout.size.height
                // The pivot is the horizontal column centre and the vertical middle of the glyph
                // box.
                val center = Offset(cx, cy + h * 0.5f)
                // 落墨墨斑：落笔瞬间字心散出轻墨（~300ms 消散）。
                if (written && age < 300) {
                    // The bloom grows and fades over 300ms; at age 150ms, t is 0.5, the radius is
                    // 0.7 × fontPx and the alpha is 0.21.
                    val t = (age / 300f)
                    val bloomR = fontPx * 1.4f * t
                    if (bloomR > 0.8f) {
                        drawCircle(
                            brush = Brush.radialGradient(
                                listOf(ink.copy(alpha = 0.42f * (1f - t)), Color.Transparent),
                                center = center,
                                radius = bloomR,
                            ),
                            radius = bloomR,
                            center = center,
                        )
                    }
                }
                // Scales around the glyph's own centre, so shrinking or pulsing keeps it in place.
                withTransform({
                    translate(center.x, center.y)
                    scale(scaleT * breathe, scaleT * breathe, pivot = Offset.Zero)   // 顿笔收笔
                    translate(-center.x, -center.y)
                }) {
                    drawText(layout, color = ink, topLeft = Offset(cx - w / 2f, cy), alpha = alpha)
                }
            }
            x -= slot
        }
        // After a line's last column, an extra gap separates it from the previous line.
        x -= colGap
        li -= 1
    }
}
