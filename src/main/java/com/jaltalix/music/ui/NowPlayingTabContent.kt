package com.jaltalix.music.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavBackStackEntry
import com.jaltalix.music.ui.screens.NowPlayingScreen
import com.jaltalix.music.ui.viewmodel.NavigationViewModel
import com.jaltalix.music.ui.viewmodel.PlayerViewModel

/**
 * The focus requester comes from the caller and is passed through unchanged.
 */
private class NowPlayingTabContent(
    private val playerVm: PlayerViewModel,
    private val navVm: NavigationViewModel,
    private val nowPlayingPlayFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Unlike the tab destinations, this leaves the selected tab untouched, so the previous tab
        // stays highlighted.
        NowPlayingScreen(
            vm = playerVm,
            navigationViewModel = navVm,
            nowPlayingPlayFocus = nowPlayingPlayFocus,
        )
    }
}
