/*
 * Now-playing background styles; fromName restores one from its stored name and falls back to
 * DYNAMIC for null or unknown names.
 */
package com.jaltalix.music.ui.viewmodel

/** 播放页背景样式。 */
enum class NowPlayingBackground(val label: String, val desc: String) {
    DYNAMIC("动态封面", "从专辑封面取色，缓慢流动"),
    PROJECTOR("投影光晕", "大面积色块呼吸，对比更强"),
    BLACK("纯黑", "关闭背景动效，最省电"),
    ;

    companion object {
        fun fromName(name: String?) = entries.firstOrNull { it.name == name } ?: DYNAMIC
    }
}
