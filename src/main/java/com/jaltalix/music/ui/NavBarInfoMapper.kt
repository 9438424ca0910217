package com.jaltalix.music.ui

import com.jaltalix.music.ui.viewmodel.PlayerState
import kotlinx.coroutines.flow.FlowCollector

private class NavBarInfoMapper(
    private val collector: FlowCollector<NavBarInfo>,
) : FlowCollector<PlayerState> {
    override suspend fun emit(value: PlayerState) {
        // Keeps only what the nav bar shows; no current song gives a null title.
        collector.emit(
            NavBarInfo(
                isPlaying = value.isPlaying,
                currentSongTitle = value.currentSong?.title,
            ),
        )
    }
}
