/*
 * Holds one immutable snapshot of the discover screen's UI.
 */
package com.jaltalix.music.ui.discover

import com.jaltalix.music.data.VeilPreferences
import com.jaltalix.music.data.model.Album
import com.jaltalix.music.data.model.SourceID

/**
 * The defaults give a non-loading state with no hero, sections or error, on the default home
 * source.
 */
data class DiscoverState(
    val loading: Boolean = false,
    val source: SourceID = VeilPreferences.DEFAULT_HOME_SOURCE,
    val hero: Album? = null,
    val sections: List<DiscoverSection> = emptyList(),
    val error: String? = null,
)
