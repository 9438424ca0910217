package com.jaltalix.music.ui.viewmodel

/** 歌词字体选择。 */
enum class LyricFontChoice(val label: String) {
    SYSTEM("系统字体"),
    PINGFANG("苹方"),
    MINGMEI("Aa祝你我明媚向春天"),
    ;

    companion object {
        /**
         * Matches the constant name, not the label; null or unknown names yield SYSTEM.
         */
        fun fromName(name: String?) = entries.firstOrNull { it.name == name } ?: SYSTEM
    }
}
