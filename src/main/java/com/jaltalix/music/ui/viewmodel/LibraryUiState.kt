/*
 * Library state in which the shown songs follow the selected list.
 */
package com.jaltalix.music.ui.viewmodel

import com.jaltalix.music.data.model.Song
import com.jaltalix.music.data.store.LocalList

// --- Local library ---

data class LibraryUiState(
    val lists: List<LocalList> = emptyList(),
    val selectedId: String = "love",
    val isLoading: Boolean = true,
) {
    /**
     * An unmatched selectedId falls back to the first list; the result is null only when lists is
     * empty.
     */
    val selected: LocalList? get() = lists.firstOrNull { it.id == selectedId } ?: lists.firstOrNull()
    val songs: List<Song> get() = selected?.songs ?: emptyList()
}
