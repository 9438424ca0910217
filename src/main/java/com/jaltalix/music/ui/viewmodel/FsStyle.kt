package com.jaltalix.music.ui.viewmodel

/** Visual styles for the fullscreen lyrics. */
enum class FsStyle(val label: String, val desc: String) {
    PLAIN("全屏歌词", "整屏大字，铺在动态背景上"),
    INK("墨卷", "竖排手卷，逐字落墨"),
    TRACK("声轨", "音轨时间轴，句块即时值");

    /** Paper background only for ink/track (not plain). */
    val hasPaper: Boolean get() = this != PLAIN

    companion object {
        /**
         * Null means plain. With no else branch, a new FullscreenLyricMode entry fails to compile
         * until it is mapped here.
         */
        fun of(mode: FullscreenLyricMode?): FsStyle = when (mode) {
            null -> PLAIN
            FullscreenLyricMode.INK_SCROLL -> INK
            FullscreenLyricMode.TRACK_BED -> TRACK
        }
    }
}
