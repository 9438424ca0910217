package com.jaltalix.music.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.jaltalix.music.ui.collection.CollectionScreen
import com.jaltalix.music.ui.viewmodel.PlayerViewModel

private class CollectionTabContent(
    private val playerVm: PlayerViewModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Title and artwork come from this entry via decode; the selected tab is left unchanged.
        CollectionScreen(
            collectionTitle = entry.decode("title"),
            artworkUri = entry.decode("artwork"),
            vm = playerVm,
        )
    }
}
