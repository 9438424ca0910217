/*
 * A click handler that starts playback of the current library songs at a fixed index, reading the
 * state when clicked rather than when built.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.runtime.State

import com.jaltalix.music.ui.viewmodel.LibraryUiState
import com.jaltalix.music.ui.viewmodel.PlayerViewModel

private class PlayAlbumAction(
    private val playerVm: PlayerViewModel,
    private val index: Int,
    private val state: State<LibraryUiState>,
) : () -> Unit {
    override fun invoke() {
        playerVm.playAlbum(state.value.songs, index)
    }
}
