/*
 * Wraps the player view model's togglePlayPause as a no-argument callback.
 */
package com.jaltalix.music.ui.screens

import com.jaltalix.music.ui.viewmodel.PlayerViewModel

class PlayerTogglePlayPauseAction(private val viewModel: PlayerViewModel) : () -> Unit {
    override fun invoke() = viewModel.togglePlayPause()
}
