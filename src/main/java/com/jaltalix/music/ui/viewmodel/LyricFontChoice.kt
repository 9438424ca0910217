package com.jaltalix.music.ui.viewmodel

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.jaltalix.music.R

/** 歌词字体选择。 */
enum class LyricFontChoice(val label: String) {
    SYSTEM("系统字体"),
    PINGFANG("苹方"),
    MINGMEI("Aa祝你我明媚向春天"),
    ;

    /** The font drawn for this choice: the system default, or the bundled 苹方 / 明媚 font. */
    val fontFamily: FontFamily
        get() = when (this) {
            SYSTEM -> FontFamily.Default
            PINGFANG -> FontFamily(Font(R.font.pingfang))
            MINGMEI -> FontFamily(Font(R.font.aa_ming_mei_spring))
        }

    companion object {
        /**
         * Matches the constant name, not the label; null or unknown names yield SYSTEM.
         */
        fun fromName(name: String?) = entries.firstOrNull { it.name == name } ?: SYSTEM
    }
}
