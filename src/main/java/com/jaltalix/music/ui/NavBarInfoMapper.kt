package com.jaltalix.music.ui

import com.jaltalix.music.ui.viewmodel.PlayerState

/** What the nav bar shows of the player. */
data class NavBarInfo(val isPlaying: Boolean, val currentSongTitle: String?)

/** Keeps only what the nav bar shows; no current song gives a null title. */
fun PlayerState.toNavBarInfo(): NavBarInfo = NavBarInfo(
    isPlaying = isPlaying,
    currentSongTitle = currentSong?.title,
)
