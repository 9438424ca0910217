package com.jaltalix.music.source.catalog

import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.data.model.Track
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Track search on the platforms' catalogs. Calls block; run them on the IO dispatcher. */
class Catalogs(private val http: CatalogHttp) {

    /** One page of [source]'s tracks matching [keyword]. */
    fun search(source: SourceID, keyword: String, page: Int = 1): List<Track> =
        http.get(source, "/search", "key" to keyword, "page" to page, "limit" to PAGE_SIZE)
            .mapList("list") { it.toTrack(source) }

    /**
     * Searches every catalog platform in parallel; results follow [SourceID.homePageOrder], and a
     * platform that fails counts as empty.
     */
    suspend fun searchAll(keyword: String, page: Int = 1): List<Track> = coroutineScope {
        SourceID.homePageOrder.map { src ->
            async { runCatching { search(src, keyword, page) }.getOrDefault(emptyList()) }
        }.awaitAll().flatten()
    }

    private companion object {
        const val PAGE_SIZE = 30
    }
}
