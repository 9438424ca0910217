package com.jaltalix.music.ui.viewmodel

import com.jaltalix.music.source.SourceManager

import kotlinx.coroutines.flow.first

/** Suspends until at least one source script is loaded. */
private class WaitForLoadedScripts(private val viewModel: PlayerViewModel) {
    /**
     * Returns the first non-empty list; if the flow completes without one, first throws
     * NoSuchElementException.
     */
    suspend operator fun invoke(): List<SourceManager.LoadedScript> =
        viewModel.sourceManager.loaded.first { it.isNotEmpty() }
}
