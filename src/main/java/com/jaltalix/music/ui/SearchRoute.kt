package com.jaltalix.music.ui

import androidx.compose.runtime.Composable
import com.jaltalix.music.ui.screens.SearchScreen
import com.jaltalix.music.ui.viewmodel.PlayerViewModel

/** The Search tab's destination; the caller highlights the tab. */
@Composable
fun SearchRoute(playerVm: PlayerViewModel) {
    SearchScreen(playerVm)
}
