package com.jaltalix.music.ui

import androidx.compose.runtime.Composable
import com.jaltalix.music.ui.screens.LibraryScreen
import com.jaltalix.music.ui.viewmodel.PlayerViewModel

/** The Library tab's destination; the caller highlights the tab. */
@Composable
fun LibraryRoute(playerVm: PlayerViewModel) {
    LibraryScreen(playerVm)
}
