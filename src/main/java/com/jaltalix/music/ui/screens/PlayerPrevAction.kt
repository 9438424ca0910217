/*
 * Wraps the player view model's prev as a no-argument callback.
 */
package com.jaltalix.music.ui.screens

import com.jaltalix.music.ui.viewmodel.PlayerViewModel

class PlayerPrevAction(private val viewModel: PlayerViewModel) : () -> Unit {
    override fun invoke() = viewModel.prev()
}
