package com.jaltalix.music.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.focus.FocusRequester

/**
 * NavBar 的 FocusRequester。
 *
 * 默认值为 null，使用方在没获取到时不要 requestFocus。
 */
val LocalNavBarFocus: ProvidableCompositionLocal<FocusRequester?> = staticCompositionLocalOf { null }

/**
 * NavBar 内是否拥有焦点。
 * 默认 mutableStateOf(false)。
 */
val LocalNavBarHasFocus: ProvidableCompositionLocal<MutableState<Boolean>> = staticCompositionLocalOf { mutableStateOf(false) }
