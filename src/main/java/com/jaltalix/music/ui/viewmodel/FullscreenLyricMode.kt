package com.jaltalix.music.ui.viewmodel

/** Fullscreen lyric style mode */
enum class FullscreenLyricMode(val label: String) {
    /**
     * There is no plain entry, because a null mode stands for plain.
     */
    INK_SCROLL("墨卷"),
    TRACK_BED("声轨")
}
