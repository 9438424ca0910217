/*
 * Wraps the player view model's next as a no-argument callback.
 */
package com.jaltalix.music.ui.screens

import com.jaltalix.music.ui.viewmodel.PlayerViewModel

class PlayerNextAction(private val viewModel: PlayerViewModel) : () -> Unit {
    override fun invoke() = viewModel.next()
}
