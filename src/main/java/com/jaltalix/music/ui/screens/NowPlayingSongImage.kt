/*
 * Loads a song's artwork from a URL with Coil and fills the available space with it, cropping
 * whatever overflows.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.jaltalix.music.data.model.Song

@Composable
internal fun NowPlayingSongImage(song: Song, url: String) {
    val context = LocalContext.current
    // The song supplies only the content description, and which picture loads depends solely on
    // url.
    AsyncImage(
        model = ImageRequest.Builder(context)
            .data(url)
            .crossfade(1000)
            .build(),
        contentDescription = song.title,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    )
}
