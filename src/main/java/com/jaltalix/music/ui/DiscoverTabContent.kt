package com.jaltalix.music.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jaltalix.music.ui.discover.DiscoverScreen
import com.jaltalix.music.ui.navigation.TopNavTab

private class DiscoverTabContent(
    private val navController: NavHostController,
    private val selectedTab: MutableState<TopNavTab>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Set on every composition of this destination, so the highlighted tab follows it however
        // it was reached, including back.
        selectedTab.value = TopNavTab.Discover
        // Album taps open a collection on this same controller.
        DiscoverScreen(onOpenAlbum = { album -> navController.openCollection(album) })
    }
}
