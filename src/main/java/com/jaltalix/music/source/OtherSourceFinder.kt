package com.jaltalix.music.source

import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.data.model.Track
import com.jaltalix.music.source.catalog.Catalogs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Finds the same song on another platform (toggle source) by searching the catalogs for its name. */
class OtherSourceFinder(private val catalogs: Catalogs) {

    /**
     * The first track of [sources] (in their order, the track's own platform skipped) whose name
     * equals [track]'s and whose singer shares a name with it, ignoring case and spaces; null when
     * none matches. A platform whose search fails is skipped.
     */
    suspend fun find(track: Track, sources: List<SourceID>): Track? = withContext(Dispatchers.IO) {
        val singers = singersOf(track.singer)
        sources.filter { it != track.source }.firstNotNullOfOrNull { src ->
            runCatching { catalogs.search(src, track.name) }.getOrDefault(emptyList()).firstOrNull {
                norm(it.name) == norm(track.name) && (singers.isEmpty() || singersOf(it.singer).any(singers::contains))
            }
        }
    }

    private fun norm(s: String) = s.lowercase().filterNot { it.isWhitespace() }

    private fun singersOf(s: String) = s.split('、', '/', '&', ',', '，').map(::norm).filter { it.isNotEmpty() }.toSet()
}
