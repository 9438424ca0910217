/*
 * Turns raw lyric text into LyricLine lists with per-word millisecond timings. detect picks a
 * format, and parse sends the text down one of three paths: bracketed [start,dur] lines with
 * (start,dur) word blocks, TTML <p>/<span> elements, or line-level LRC whose lines get synthetic
 * per-character timings from distribute. Plain text goes to LyricParser unchanged. Each timed path
 * looks up an optional LRC translation by line start in milliseconds through translationMap.
 */
package com.jaltalix.music.lyrics

/**
 * 高精度歌词（逐字毫秒级）解析：
 * - **QRC / YRC**（行首 `[行start,行dur]` + 字块 `(字start,字dur[,flag])`，字块在字后或字前）
 * - **TTML**（`<p>` 行 + `<span>` 逐字）
 * - **LRC**（行级）→ 按字权重分配兜底逐字
 */
object LyricWordParser {

    enum class Format { QRC, YRC, KRC, TTML, LRC, PLAIN }

    // 行首：[line_start_ms,line_duration_ms]（可选附带原文）
    private val durLine = Regex("""\[(\d+),(\d+)]""")
    // 字块：(word_start_ms,word_duration_ms) 或带第三个数的 (st,du,flag)
    private val paren = Regex("""\((\d+),(\d+)(?:,(\d+))?\)""")
    // 标准 LRC 行时间轴：[mm:ss.xx]
    private val lrcTime = Regex("""\[(\d{1,2}):(\d{1,2})(?:[.:](\d{1,3}))?\]""")
    // TTML：<p begin="..." end="...">…</p>，内部 <span begin="..." end="...">字</span>
    private val ttmlP = Regex("""<p[^>]*begin="([^"]+)"[^>]*end="([^"]+)"[^>]*?(?:/>|>(.*?)</p>)""", RegexOption.DOT_MATCHES_ALL)
    /**
     * In ttmlP the third group is empty for a self-closing <p/>. Both patterns match lazily up to
     * the first closing tag, so any markup left inside the captured text is removed later by
     * stripTags.
     */
    private val ttmlSpan = Regex("""<span[^>]*begin="([^"]+)"[^>]*end="([^"]+)"[^>]*>(.*?)</span>""", RegexOption.DOT_MATCHES_ALL)

    /**
     * Checks run in a fixed order: TTML tags first, then a [digits,digits] header, then LRC time
     * tags. An LRC stamp like [00:12.34] cannot match durLine, because durLine needs a comma
     * between two numbers.
     */
    fun detect(raw: String): Format {
        val s = raw.trim()
        if (s.isEmpty()) return Format.PLAIN
        if (s.contains("<tt", true) || s.contains("<p ", true) || s.contains("<span", true)) return Format.TTML
        if (durLine.containsMatchIn(s)) {
            // 首个括号块前无原文、后有原文 → YRC；否则 QRC
            val first = paren.find(s) ?: return Format.QRC
            // Only the text after the line header counts, e.g. none in "[500,1000](500,300,0)萤".
            val before = s.substring(0, first.range.first).substringAfterLast(']').trim()
            // Only the first eight characters after the block are examined. QRC and YRC both go to
            // parseDurLines, which decides the block position again for each line.
            val after = s.substring(first.range.last + 1).take(8).trim()
            return if (before.isEmpty() && after.isNotEmpty()) Format.YRC else Format.QRC
        }
        if (lrcTime.containsMatchIn(s)) return Format.LRC
        return Format.PLAIN
    }

    /** 解析为逐字行（translation：译文 LRC，可选）。 */
    fun parse(raw: String, translation: String? = null): List<LyricLine> = when (detect(raw)) {
        Format.TTML -> parseTtml(raw, translation)
        Format.LRC -> parseLrcWithWords(raw, translation)
        // Text with no recognised time tag is handed to LyricParser as is, and no word timings are
        // added here.
        Format.PLAIN -> LyricParser.parse(raw, translation)
        else -> parseDurLines(raw, translation)
    }

    // ---------------------------------------------------------------- QRC / YRC

    private fun parseDurLines(raw: String, translation: String?): List<LyricLine> {
        val transMap = translationMap(translation)
        val out = mutableListOf<LyricLine>()
        var id = 0
        raw.replace("\r\n", "\n").replace("\r", "\n").split("\n").forEach { line ->
            if (line.isBlank()) return@forEach
            // 行首时间：[start_ms,dur_ms]
            val head = durLine.find(line) ?: return@forEach
            // The header start stays in milliseconds; it becomes the line time in seconds and the
            // translation key, and the duration group is not read. A line without a header, or
            // whose body yields no words, is dropped and does not use up an id.
            val lineStart = head.groupValues[1].toLongOrNull() ?: return@forEach
            val body = line.substring(head.range.last + 1)
            val words = parseWordBody(body)
            if (words.isEmpty()) return@forEach
            val text = words.joinToString("") { it.text }
            out += LyricLine(id++, lineStart / 1000.0, text, transMap[lineStart], words)
        }
        return out
    }

    /**
     * Block placement is decided from the first block alone. For example, "萤(500,300)火(800,200)"
     * and "(500,300)萤(800,200)火" both yield 萤 500–800 and 火 800–1000. A third flag number is
     * ignored, and blocks with no text are skipped.
     */
    private fun parseWordBody(body: String): List<LyricWord> {
        val matches = paren.findAll(body).toList()
        if (matches.isEmpty()) return emptyList()
        // 首个括号块前有原文：块在字后；否则块在字前。
        val head = body.substring(0, matches.first().range.first)
        val words = mutableListOf<LyricWord>()
        if (head.isNotBlank()) {
            // 括号块位于字后，字原文在上一块与该块之间。
            var cursor = 0
            matches.forEach { m ->
                val text = body.substring(cursor, m.range.first).trim()
                val st = m.groupValues[1].toLongOrNull()
                val du = m.groupValues[2].toLongOrNull()
                cursor = m.range.last + 1
                // The cursor moves past the block before any skip, so a skipped block still ends
                // the previous word's text. Text after the last block is ignored in this mode.
                if (text.isEmpty() || st == null || du == null) return@forEach
                words += LyricWord(text, st, st + du)
            }
        } else {
            // 括号块位于字前——括号之后到下一个括号之前的原文，才是「该字」。
            matches.forEachIndexed { i, m ->
                val st = m.groupValues[1].toLongOrNull()
                val du = m.groupValues[2].toLongOrNull()
                if (st == null || du == null) return@forEachIndexed
                val textEnd = if (i + 1 < matches.size) matches[i + 1].range.first else body.length
                val text = body.substring(m.range.last + 1, textEnd).trim()
                if (text.isEmpty()) return@forEachIndexed
                words += LyricWord(text, st, st + du)
            }
        }
        return words
    }

    // ---------------------------------------------------------------- TTML

    private fun parseTtml(raw: String, translation: String?): List<LyricLine> {
        val transMap = translationMap(translation)
        val out = mutableListOf<LyricLine>()
        var id = 0
        ttmlP.findAll(raw).forEach { m ->
            val start = parseTtmlTime(m.groupValues[1]) ?: return@forEach
            // An unparseable end gives the line a length of two seconds, while an unparseable
            // begin skips the whole paragraph.
            val end = parseTtmlTime(m.groupValues[2]) ?: (start + 2000)
            val inner = m.groupValues.getOrElse(3) { "" }
            val spans = ttmlSpan.findAll(inner).toList()
            // Without spans, the whole stripped paragraph becomes one word covering the line.
            // Otherwise each non-empty span is a word, and an unparseable span end defaults to 200
            // ms after its begin.
            val words = if (spans.isEmpty()) {
                // 整行没逐字，整行作为一个字块
                val t = stripTags(inner).trim()
                if (t.isEmpty()) emptyList() else listOf(LyricWord(t, start, end))
            } else {
                spans.mapNotNull { s ->
                    val st = parseTtmlTime(s.groupValues[1]) ?: return@mapNotNull null
                    val en = parseTtmlTime(s.groupValues[2]) ?: (st + 200)
                    val t = stripTags(s.groupValues[3]).trim()
                    if (t.isEmpty()) null else LyricWord(t, st, en)
                }
            }
            if (words.isEmpty()) return@forEach
            out += LyricLine(id++, start / 1000.0, words.joinToString("") { it.text }, transMap[start], words)
        }
        return out
    }

    /** 解析 TTML 时间戳：HH:MM:SS.mmm / MM:SS.mmm / N.Ns（秒）/ NNNNms（毫秒）。 */
    private fun parseTtmlTime(raw: String): Long? {
        val s = raw.trim()
        // "ms" must be tested before "s", since "250ms" also ends in "s". Examples: "250ms" → 250,
        // "1.5s" → 1500, "01:02.5" → 62500. A bare number without a suffix or colon returns null.
        if (s.endsWith("ms")) return s.dropLast(2).toDoubleOrNull()?.toLong()
        if (s.endsWith("s")) return ((s.dropLast(1).toDoubleOrNull() ?: return null) * 1000).toLong()
        val parts = s.split(":")
        return try {
            when (parts.size) {
                3 -> ((parts[0].toDouble() * 3600 + parts[1].toDouble() * 60 + parts[2].toDouble()) * 1000).toLong()
                2 -> ((parts[0].toDouble() * 60 + parts[1].toDouble()) * 1000).toLong()
                else -> null
            }
        } catch (e: Exception) { null }
    }

    private fun stripTags(s: String): String = s.replace(Regex("<[^>]*>"), "")

    // ---------------------------------------------------------------- LRC+

    /** 行级 LRC：复用 LyricParser 拿行，再按字权重对每行分配→逐字高亮兜底。 */
    private fun parseLrcWithWords(raw: String, translation: String?): List<LyricLine> {
        val base = LyricParser.parse(raw, translation)
        if (base.isEmpty()) return base
        // 每行的拟合结束时间：到下一行起始，否则 +4s
        return base.mapIndexed { i, l ->
            if (l.time < 0) return@mapIndexed l
            // Lines with a negative time keep their original words. Only the entry right after a
            // line decides its end, so a next line at the same or an earlier time falls back to
            // the four-second end.
            val next = base.getOrNull(i + 1)
            val startMs = (l.time * 1000).toLong()
            val endMs = if (next != null && next.time > l.time) (next.time * 1000).toLong() else startMs + 4000L
            l.copy(words = distribute(l.text, startMs, endMs))
        }
    }

    /**
     * 按字权重（空白 0.6，标点 1.6，句末 2.2，ASCII 0.55，其余 1.0）把 [startMs, endMs] 分配给每个字符。
     */
    fun distribute(text: String, startMs: Long, endMs: Long): List<LyricWord> {
        // Each character gets a slice proportional to its weight, cut from a running cumulative
        // sum so that slices meet without gaps. For example, "你好" over 0..1000 has weights 1 and
        // 1, giving 你 0–500 and 好 500–1000. An end before the start gives a zero span, and every
        // character then sits at startMs.
        if (text.isEmpty()) return emptyList()
        val chars = text.toList()
        if (chars.isEmpty()) return emptyList()
        val weights = chars.map { weightOf(it) }
        val total = weights.sum().takeIf { it > 0f } ?: return emptyList()
        val span = (endMs - startMs).coerceAtLeast(0L)
        var cursor = 0f
        val out = ArrayList<LyricWord>(chars.size)
        chars.forEachIndexed { i, c ->
            val weight = weights[i]
            val s = startMs + (span * (cursor / total)).toLong()
            cursor += weight
            val e = startMs + (span * (cursor / total)).toLong()
            out += LyricWord(c.toString(), s, e)
        }
        return out
    }

    /**
     * The first matching branch wins, so sentence enders get 2.2 rather than the punctuation
     * weight, and whitespace is checked before the ASCII range.
     */
    private fun weightOf(c: Char): Float = when {
        c.isWhitespace() -> 0.6f
        c in "。！？!?" -> 2.2f                   // 句末停顿
        c in "，。、；：？！,.;:?!" -> 1.6f      // 标点小停
        c.code < 0x80 -> 0.55f                    // ASCII
        else -> 1.0f
    }

    // ---------------------------------------------------------------- 译文映射

    /** 把译文（LRC）解析成 毫秒→译文 映射，供各行 attach。 */
    private fun translationMap(translation: String?): Map<Long, String> {
        // A blank or unparseable translation gives an empty map, so every lookup returns null.
        // When two entries have the same time, the later entry overwrites the earlier one.
        if (translation.isNullOrBlank()) return emptyMap()
        val parsed = LyricParser.parse(translation, null)
        if (parsed.isEmpty()) return emptyMap()
        val m = HashMap<Long, String>()
        // Keys are rounded milliseconds, so a translation attaches only when its time equals the
        // line start exactly.
        parsed.forEach { if (it.time >= 0) m[Math.round(it.time * 1000)] = it.text }
        return m
    }

}
