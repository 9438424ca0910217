package com.jaltalix.music.source.catalog

import com.jaltalix.music.data.model.SourceID
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** One platform's hot search words. */
data class HotSearchColumn(val source: SourceID, val words: List<String>)

/** The platforms' hot search words (热搜). */
class HotSearch(private val http: CatalogHttp) {

    /**
     * Every catalog platform's words, fetched in parallel, in [SourceID.homePageOrder]; a platform
     * that fails or has no words is left out.
     */
    suspend fun fetchAll(): List<HotSearchColumn> = coroutineScope {
        SourceID.homePageOrder.map { src ->
            async { runCatching { HotSearchColumn(src, fetch(src)) }.getOrNull() }
        }.awaitAll().filterNotNull().filter { it.words.isNotEmpty() }
    }

    private fun fetch(source: SourceID): List<String> {
        val arr = http.get(source, "/hot").optJSONArray("list") ?: return emptyList()
        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }
}
