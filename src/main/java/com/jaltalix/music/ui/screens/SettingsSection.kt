/*
 * Lists the settings sections with their labels and descriptions, and builds each section's short
 * summary from the settings state or the lyric values passed in.
 */
package com.jaltalix.music.ui.screens

import com.jaltalix.music.ui.viewmodel.SettingsUiState

// ════════════════════════════════════════════════════════════════════
//                 Settings · 目录
// ════════════════════════════════════════════════════════════════════

internal enum class SettingsSection(val label: String, val desc: String) {
    AUDIO("音质", "默认音质、解码方式与换源"),
    SOURCE("音源", "首页数据源、音源脚本与手机管理"),
    PLAYBACK("播放与外观", "歌词字号与行距、播放背景、动效与功耗"),
    FS_LYRICS("全屏歌词", "全屏歌词 / 墨卷 / 声轨，各一套字体与排版"),
    ABOUT("关于", "本机信息、解码参数与更新检查");

    fun summary(
        state: SettingsUiState,
        lyricFontSp: Int,
        lineGapPct: Int,
    ): String = when (this) {
        // A quality name without a space is returned whole.
        AUDIO -> state.quality.displayName.substringBefore(' ')
        SOURCE -> state.homeSource.displayName
        // For example, 18 gives "18sp".
        PLAYBACK -> "${lyricFontSp}sp"
        // These two summaries are fixed text, whatever the state.
        FS_LYRICS -> "3 种"
        ABOUT -> "v1.1"
    }
}
