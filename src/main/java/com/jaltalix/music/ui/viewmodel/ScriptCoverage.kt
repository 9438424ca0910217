/*
 * Pairs a list of source IDs with an optional top quality, defaulting empty.
 */
package com.jaltalix.music.ui.viewmodel

import com.jaltalix.music.data.model.Quality
import com.jaltalix.music.data.model.SourceID

data class ScriptCoverage(
    val sources: List<SourceID> = emptyList(),
    val topQuality: Quality? = null,
)
