/*
 * Pairs a title with its list of albums, plus an optional style string.
 */
package com.jaltalix.music.ui.discover

import com.jaltalix.music.data.model.Album

data class DiscoverSection(
    val title: String,
    val albums: List<Album>,
    val style: String? = null,
)
