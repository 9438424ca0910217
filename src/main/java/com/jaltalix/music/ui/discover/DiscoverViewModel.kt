package com.jaltalix.music.ui.discover

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jaltalix.music.data.VeilPreferences
import com.jaltalix.music.data.model.SourceID
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Discover-feed ViewModel — a thin wrapper over [HomeStore].
 *
 * The feed state lives in [HomeStore], NOT here; this ViewModel only exposes
 * the store's state as a StateFlow facade and forwards requests to it.
 */
@HiltViewModel
class DiscoverViewModel @Inject constructor(
    private val store: HomeStore,
    prefs: VeilPreferences,
) : ViewModel() {

    /**
     * This is the store's own flow, not a copy, so store updates reach collectors without passing
     * through this ViewModel.
     */
    val state: StateFlow<DiscoverState> = store.state

    /**
     * The user's selected home tab — surfaced to [DiscoverScreen] so it can
     * pick which provider's feed UI to compose.
     */
    val homeSource: StateFlow<SourceID> = prefs.homeSource

    init {
        // Initial load for the user's current home tab.
        store.loadIfNeeded(prefs.homeSource.value)
        // Watch for home-tab switches and tell the store about the new
        // source. Drop(1) suppresses the initial emit (handled above) so we
        // don't double-fire on page load.
        viewModelScope.launch {
            // StateFlow skips values equal to the last one, so picking the tab that is already
            // selected never reaches onSourceChanged. Collection ends when viewModelScope is
            // cancelled.
            prefs.homeSource.drop(1).collect { store.onSourceChanged(it) }
        }
    }

    /** Re-fetch the feed (pull-to-refresh). */
    fun refresh() = store.refresh()
}
