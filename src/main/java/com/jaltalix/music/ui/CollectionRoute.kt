package com.jaltalix.music.ui

import androidx.compose.runtime.Composable
import com.jaltalix.music.ui.collection.CollectionScreen
import com.jaltalix.music.ui.viewmodel.PlayerViewModel

/**
 * The collection destination. Its CollectionViewModel (hiltViewModel of this entry) reads
 * [collectionId] from the entry's arguments; the selected tab is left unchanged.
 */
@Composable
fun CollectionRoute(
    collectionId: String,
    title: String,
    artwork: String,
    playerVm: PlayerViewModel,
) {
    // Title and artwork come decoded from the caller.
    CollectionScreen(
        title = title,
        artworkUrl = artwork,
        playerVm = playerVm,
    )
}
