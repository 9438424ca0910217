/*
 * Hosts the now-playing screen, passing the shared player and navigation view models and the given
 * focus requester straight through without keeping any state of its own.
 */
package com.jaltalix.music.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.jaltalix.music.ui.screens.NowPlayingScreen
import com.jaltalix.music.ui.viewmodel.NavigationViewModel
import com.jaltalix.music.ui.viewmodel.PlayerViewModel

@Composable
fun NowPlayingRoute(
    playerVm: PlayerViewModel,
    navVm: NavigationViewModel,
    nowPlayingPlayFocus: FocusRequester,
) {
    NowPlayingScreen(
        vm = playerVm,
        navigationViewModel = navVm,
        nowPlayingPlayFocus = nowPlayingPlayFocus,
    )
}
