/*
 * Turns each true emission into one navigation to the now-playing destination, clearing the view
 * model's pending request first; false emissions do nothing.
 */
package com.jaltalix.music.ui

import androidx.navigation.NavHostController
import com.jaltalix.music.ui.viewmodel.NavigationViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class NowPlayingNavCollector(
    private val navVm: NavigationViewModel,
    private val navController: NavHostController,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            navVm.consumeNowPlayingNavigation()
            navController.navigateToNowPlaying()
        }
    }
}
