/*
 * Adapts the navigation view model's queue-panel toggle into a plain no-argument callback.
 */
package com.jaltalix.music.ui.screens

import com.jaltalix.music.ui.viewmodel.NavigationViewModel

class NavigationToggleQueuePanelAction(private val viewModel: NavigationViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleQueuePanel()
}
