/*
 * Returned from a DisposableEffect so that, on disposal, the player view model marks Now Playing
 * hidden.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.jaltalix.music.ui.viewmodel.PlayerViewModel

internal class NowPlayingVisibilityReset(private val playerVm: PlayerViewModel) : DisposableEffectResult {
    override fun dispose() { playerVm.setNowPlayingVisible(false) }
}
