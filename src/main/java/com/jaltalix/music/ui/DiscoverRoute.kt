package com.jaltalix.music.ui

import androidx.compose.runtime.Composable
import com.jaltalix.music.data.model.Album
import com.jaltalix.music.ui.discover.DiscoverScreen

/** The Discover tab's destination; the caller highlights the tab. */
@Composable
fun DiscoverRoute(onOpenAlbum: (Album) -> Unit) {
    // Album taps open a collection on the caller's controller.
    DiscoverScreen(onOpenAlbum = onOpenAlbum)
}
