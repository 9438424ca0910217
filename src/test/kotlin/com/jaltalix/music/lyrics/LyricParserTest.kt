package com.jaltalix.music.lyrics

import com.jaltalix.music.data.model.LyricLine as UiLyricLine
import org.junit.Assert.assertEquals
import org.junit.Test

/** The parser rules by format, through parseAuto and LyricsMapper.toUi as the repository uses them. */
class LyricParserTest {

    private fun ui(raw: String, translation: String? = null) = LyricsMapper.toUi(LyricParser.parseAuto(raw, translation))

    /** "start-end text | word@start-end ..." per line. */
    private fun List<UiLyricLine>.brief() = map { l ->
        "${l.startMs}-${l.endMs} ${l.text}" + l.words.joinToString("") { " | ${it.text}@${it.startMs}-${it.endMs}" }
    }

    @Test
    fun `LRC - several time tags, translation by time, untimed and blank lines, CRLF`() {
        val raw = "[ti:晚风]\r\n[00:01.00][00:05.5]副歌\r\n[00:03.50] 第二句 \r\n\r\n无时间行\r[00:07.123]\n[01:02]末句"
        val trans = "[00:01.00]Chorus\n[00:03.500]Second\n[00:05.50]\n[00:09.00]Orphan"
        val parsed = LyricParser.parse(raw, trans)
        // Untimed lines keep their order ahead of the timed ones; a blank untimed line is dropped.
        assertEquals(listOf(-1.0, -1.0, 1.0, 3.5, 5.5, 7.123, 62.0), parsed.map { it.time })
        assertEquals(listOf("[ti:晚风]", "无时间行", "副歌", "第二句", "副歌", "", "末句"), parsed.map { it.text })
        assertEquals(listOf(null, null, "Chorus", "Second", null, null, null), parsed.map { it.translation })
        assertEquals(parsed.indices.toList(), parsed.map { it.id })
        assertEquals(LyricWordParser.Format.LRC, LyricWordParser.detect(raw))
        // Line-level LRC has no word timing; untimed and blank lines are dropped before the ends are worked out.
        assertEquals(
            listOf("1000-3500 副歌", "3500-5500 第二句", "5500-62000 副歌", "62000-68000 末句"),
            ui(raw, trans).brief(),
        )
        // Plain text has no timed line to show.
        assertEquals(LyricWordParser.Format.PLAIN, LyricWordParser.detect("只是文字\n第二行"))
        assertEquals(listOf("只是文字", "第二行"), LyricParser.parseAuto("只是文字\n第二行").map { it.text })
        assertEquals(emptyList<String>(), ui("只是文字\n第二行").brief())
        // LyricWordParser's own LRC path fits words to the line by character weight.
        val fitted = LyricWordParser.parse("[00:00.00]a。\n[00:01.00]b")
        assertEquals(listOf(0L to 200L, 200L to 1000L), fitted[0].words.map { it.startMs to it.endMs })
    }

    @Test
    fun `QRC and YRC - word blocks after and before their words, translation on the exact line start`() {
        // QRC: each (start,dur) follows its word; 2010 ms is a start that milliseconds-from-seconds truncation misses.
        val qrc = "[1000,900]你(1000,300)好(1300,300)\r\n[2010,500]再(2010,250)见(2260,250)\r\n\r\n[3000,100]"
        val parsed = LyricParser.parseAuto(qrc, "[00:01.00]Hi\n[00:02.01]Bye\n[00:03.00]None")
        assertEquals(listOf("Hi", "Bye"), parsed.map { it.translation })
        assertEquals(
            listOf("1000-2010 你好 | 你@1000-1300 | 好@1300-1600", "2010-2510 再见 | 再@2010-2260 | 见@2260-2510"),
            ui(qrc).brief(),
        )
        // YRC: each (start,dur,flag) comes before its word; a trailing block with no word is dropped.
        val yrc = "[500,1000](500,300,0)萤(800,300,0)火(1100,0,0)\n[1500,1000](1500,1000,0)光"
        assertEquals(
            listOf("500-1500 萤火 | 萤@500-800 | 火@800-1100", "1500-2500 光 | 光@1500-2500"),
            ui(yrc).brief(),
        )
        // Text after the last block is dropped when blocks follow their words.
        assertEquals(listOf("ab"), LyricWordParser.parse("[0,900]a(0,300)b(300,300)c").map { it.text })
    }

    @Test
    fun `TTML - p lines with span words, the time forms, self-closing and span-less lines`() {
        val ttml = """
            <tt xmlns="http://www.w3.org/ns/ttml"><body><div>
            <p begin="00:01.000" end="00:02.000"><span begin="00:01.000" end="00:01.500">冬</span><span begin="1.5s" end="1600ms">至</span></p>
            <p begin="00:03.000" end="00:04.000"/>
            <p begin="0:00:04.000" end="bad">整<b>行</b></p>
            <p begin="00:06.000" end="00:07.000"><span begin="00:06.000" end="x">灯</span><span begin="y" end="00:06.900">略</span></p>
            </div></body></tt>
        """.trimIndent()
        assertEquals(LyricWordParser.Format.TTML, LyricWordParser.detect(ttml))
        assertEquals(
            listOf(
                "1000-4000 冬至 | 冬@1000-1500 | 至@1500-1600",
                "4000-6000 整行 | 整行@4000-6000",
                "6000-6200 灯 | 灯@6000-6200",
            ),
            ui(ttml, "[00:04.00]Whole line").brief(),
        )
        assertEquals(listOf(null, "Whole line", null), LyricParser.parseAuto(ttml, "[00:04.00]Whole line").map { it.translation })
    }
}
