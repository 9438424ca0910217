/*
 * Immutable search state whose fields default to empty, null or false, so a fresh instance means
 * nothing searched yet.
 */
package com.jaltalix.music.ui.viewmodel

import com.jaltalix.music.data.model.Song
import com.jaltalix.music.data.model.SourceID

data class SearchUiState(
    val query: String = "",
    val source: SourceID? = null,
    val loading: Boolean = false,
    val results: List<Song> = emptyList(),
    val hot: List<String> = emptyList(),
    val error: String? = null,
    val searched: Boolean = false,
)
