package com.jaltalix.music.ui.collection

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jaltalix.music.data.model.Song
import com.jaltalix.music.data.repository.LxRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.net.URLDecoder
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The tracks of the collection card that was opened; empty until they are loaded. */
data class CollectionState(val songs: List<Song> = emptyList())

/**
 * Loads the tracks behind the route's `collectionId` (a songlist or board id, see LxIds) once,
 * registered for playback as [Song]s.
 */
@HiltViewModel
class CollectionViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val repo: LxRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(CollectionState())
    val state: StateFlow<CollectionState> = _state.asStateFlow()

    init {
        // Decoded like the route's other arguments (Screen.Collection URL-encodes every part).
        val id = savedState.get<String>("collectionId")?.let { URLDecoder.decode(it, "UTF-8").trim() }
        viewModelScope.launch {
            _state.value = CollectionState(repo.toSongs(repo.tracksForCollection(id.orEmpty())))
        }
    }
}
