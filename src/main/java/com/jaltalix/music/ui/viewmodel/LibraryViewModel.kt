/*
 * Mirrors the library store into one UI state flow: init loads the store and copies each emission
 * in, reconciling the selected list id. Actions launch store calls, and their list changes reach
 * the UI through that collector.
 */
package com.jaltalix.music.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jaltalix.music.data.model.Song
import com.jaltalix.music.data.store.LibraryStore
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LibraryViewModel @Inject constructor(
    private val store: LibraryStore,
) : ViewModel() {

    internal val _state = MutableStateFlow(LibraryUiState())
    val state: StateFlow<LibraryUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Runs before collecting starts, and collect then suspends for the life of
            // viewModelScope.
            store.load()
            store.state.collect { lib ->
                _state.update {
                    // Positional copy of lists, reconciled selection, then false, on every
                    // emission; e.g. a deleted selection among lists [a, b] becomes a, and an
                    // empty library gives "".
                    it.copy(
                        lib.lists,
                        // Keep the current selection if it still exists, otherwise fall back to the first list
                        if (lib.lists.any { l -> l.id == it.selectedId }) it.selectedId
                        else lib.lists.firstOrNull()?.id ?: "",
                        false,
                    )
                }
            }
        }
    }

    /**
     * Not checked here; an id missing from the library is replaced on the next store emission.
     */
    fun select(id: String) = _state.update { it.copy(selectedId = id) }

    fun createList(name: String = "") {
        viewModelScope.launch {
            // Only non-system lists count, so two user lists plus one system list give "我的歌单 3".
            val n = _state.value.lists.count { !it.system } + 1
            val id = store.createList(name.ifBlank { "我的歌单 $n" })
            // 创建后直接展开
            _state.update { it.copy(selectedId = id) }
        }
    }

    fun deleteList(id: String) {
        viewModelScope.launch { store.deleteList(id) }
    }

    fun toggleLove(song: Song) {
        viewModelScope.launch { store.toggleLove(song) }
    }

    fun removeFromSelected(songId: String) {
        // Read before launching, so the removal targets the list selected when this was called.
        val id = _state.value.selectedId
        viewModelScope.launch { store.removeFrom(id, songId) }
    }
}
