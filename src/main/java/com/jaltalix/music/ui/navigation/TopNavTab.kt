/*
 * Enumerates the top-bar tabs, each pairing a Chinese label with an optional icon that defaults to
 * null.
 */
package com.jaltalix.music.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 顶栏导航标签，label 为顶栏显示的中文文本。
 */
enum class TopNavTab(val label: String, val icon: ImageVector? = null) {
    NowPlaying("正在播放"),
    Discover("发现"),
    Library("我的"),
    Search("搜索"),
    Settings("设置"),
}
