package com.jaltalix.music.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Adapts a [Long] Flow to a FlowCollector that writes progressMs. */
private class PositionCollector(
    private val viewModel: PlayerViewModel,
) : FlowCollector<Long> {
    /**
     * Every emitted position is written; update retries on contention, so fields changed
     * concurrently by other writers are kept.
     */
    override suspend fun emit(value: Long) {
        viewModel._state.update { it.copy(progressMs = value) }
    }
}
