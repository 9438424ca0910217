package com.jaltalix.music.lyrics

/**
 * 行级 LRC 解析：
 * - 一行可带多个时间标签 `[mm:ss.xx]`（小数 1–3 位，`.` 或 `:` 分隔），每个标签各得一行，按时间排序；
 * - 无时间标签的非空行保留为未定时行（time = -1），空白行丢弃；
 * - 译文（LRC）按毫秒时间与原文行对上后附到 translation。
 */
object LyricParser {

    private val leadingTime = Regex("""^\[(\d{1,2}):(\d{1,2})(?:[.:](\d{1,3}))?]""")

    /** 行级解析（translation：译文 LRC，可选）。 */
    fun parse(raw: String, translation: String? = null): List<LyricLine> {
        val trans = if (translation.isNullOrBlank()) emptyMap()
        else timedLines(translation).filter { it.second.isNotBlank() }.toMap()
        // sortedBy is stable: untimed lines (-1) move to the front but keep their order.
        return timedLines(raw).sortedBy { it.first }.mapIndexed { i, (ms, text) ->
            LyricLine(i, if (ms < 0) -1.0 else ms / 1000.0, text, if (ms < 0) null else trans[ms])
        }
    }

    /** 逐字格式（QRC / YRC / TTML）走 LyricWordParser；行级 LRC 与纯文本走 [parse]，不拟合逐字。 */
    fun parseAuto(raw: String, translation: String? = null): List<LyricLine> =
        when (LyricWordParser.detect(raw)) {
            LyricWordParser.Format.LRC, LyricWordParser.Format.PLAIN -> parse(raw, translation)
            else -> LyricWordParser.parse(raw, translation)
        }

    /** (start ms, text) per time tag, in file order; -1 for an untimed line. */
    private fun timedLines(raw: String): List<Pair<Long, String>> {
        val out = mutableListOf<Pair<Long, String>>()
        raw.replace("\r\n", "\n").replace("\r", "\n").split("\n").forEach { line ->
            var rest = line.trim()
            val times = mutableListOf<Long>()
            while (true) {
                val m = leadingTime.find(rest) ?: break
                val (mm, ss, frac) = m.destructured
                // The fraction is read as a decimal: ".5" is 500 ms, ".05" is 50 ms, ".005" is 5 ms.
                times += (mm.toLong() * 60 + ss.toLong()) * 1000 + frac.padEnd(3, '0').toLong()
                rest = rest.substring(m.range.last + 1)
            }
            val text = rest.trim()
            if (times.isEmpty()) {
                if (text.isNotEmpty()) out += -1L to text
            } else {
                times.forEach { out += it to text }
            }
        }
        return out
    }
}
