package com.jaltalix.music.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import com.jaltalix.music.ui.navigation.TopNavTab
import com.jaltalix.music.ui.screens.LibraryScreen
import com.jaltalix.music.ui.viewmodel.PlayerViewModel

private class LibraryTabContent(
    private val playerVm: PlayerViewModel,
    private val selectedTab: MutableState<TopNavTab>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Set on every composition, so the highlighted tab follows this destination whether
        // reached by tab click or back.
        selectedTab.value = TopNavTab.Library
        LibraryScreen(playerVm)
    }
}
