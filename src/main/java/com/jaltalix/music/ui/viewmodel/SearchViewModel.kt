/*
 * Keeps the search screen's state in one StateFlow, starting from the home source saved in
 * preferences. Queries come from the UI setters and from the in-app web server, and both reach
 * search(). search() cancels the running job before it starts a new one, so only the latest query
 * writes results. Hot search words are fetched at most once for each instance.
 */
package com.jaltalix.music.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jaltalix.music.data.VeilPreferences
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.data.repository.LxRepository
import com.jaltalix.music.media.InAppWebServer

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SearchViewModel @Inject constructor(
    private val repo: LxRepository,
    prefs: VeilPreferences,
    webServer: InAppWebServer,
) : ViewModel() {

    private val _state = MutableStateFlow(SearchUiState(source = prefs.homeSource.value))
    val state: StateFlow<SearchUiState> = _state.asStateFlow()

    private var hotLoaded = false
    /**
     * Holds only the most recent search, so the next call to search() or a blank query can cancel
     * it.
     */
    private var searchJob: Job? = null

    init {
        // Suchanfragen des Webservers live einspielen und sofort suchen.
        viewModelScope.launch {
            webServer.searchRequests.collect { kw ->
                _state.update { it.copy(query = kw) }
                search(kw)
            }
        }
    }

    fun setQuery(text: String) = _state.update { it.copy(query = text) }

    fun setSource(source: SourceID?) {
        _state.update { it.copy(source = source) }
        // Changing the source reruns a non-blank query against the new source, so results never
        // stay stale for the old one.
        if (_state.value.query.isNotBlank()) search(_state.value.query)
    }

    /** Einmaliges Laden der heißen Suchbegriffe. */
    fun loadHot() {
        // The flag is set before the request starts, so repeated calls issue no second request,
        // even if the first fails or is still running.
        if (hotLoaded) return
        hotLoaded = true
        viewModelScope.launch {
            // Word groups are flattened and duplicates dropped, keeping the first occurrence, then
            // capped at 12; for example, groups [a, b] and [b, c] give [a, b, c].
            val list = repo.hotSearch()
                .flatMap { it.words }
                .distinct()
                .take(12)
            _state.update { it.copy(hot = list) }
        }
    }

    fun search(query: String = _state.value.query) {
        val q = query.trim()
        // A query such as "   " trims to empty, so any pending search is cancelled and searched
        // goes back to false.
        if (q.isEmpty()) {
            searchJob?.cancel()
            _state.update { it.copy(results = emptyList(), searched = false, error = null, loading = false) }
            return
        }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // The trimmed form replaces the shown query, and the source is read only when the job
            // runs.
            _state.update { it.copy(loading = true, error = null, query = q) }
            val res = runCatching { repo.searchTracks(q, _state.value.source) }
            // A search cancelled by a newer one writes nothing over the newer state.
            ensureActive()
            _state.update {
                res.fold(
                    onSuccess = { tracks -> it.copy(loading = false, results = repo.toSongs(tracks), error = null, searched = true) },
                    onFailure = { e -> it.copy(loading = false, error = e.message ?: "搜索失败", results = emptyList(), searched = true) },
                )
            }
        }
    }
}
