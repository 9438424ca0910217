package com.jaltalix.music.ui

import androidx.compose.runtime.Composable
import com.jaltalix.music.ui.screens.SettingsScreen
import com.jaltalix.music.ui.viewmodel.PlayerViewModel

/** The Settings tab's destination; the caller highlights the tab. */
@Composable
fun SettingsRoute(playerVm: PlayerViewModel) {
    SettingsScreen(playerVm)
}
