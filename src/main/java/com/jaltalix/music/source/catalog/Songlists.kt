/*
 * Holds four songlist services that share one CatalogHttp, finds one by source, and searches all
 * of them at once, merging their results.
 */
package com.jaltalix.music.source.catalog

import com.jaltalix.music.data.model.SonglistInfo
import com.jaltalix.music.data.model.SourceID
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class Songlists(private val http: CatalogHttp) {

    /**
     * This list order sets the order of the merged search results.
     */
    private val services: List<SonglistService> = listOf(
        KuwoSonglist(http),
        NetEaseSonglist(http),
        KugouSonglist(http),
        QQSonglist(http)
    )

    /** 根据 sourceId 取对应服务。 */
    fun serviceFor(source: SourceID): SonglistService? =
        services.find { it.source == source }

    /** 全部可用的服务。 */
    fun servicesAll(): List<SonglistService> = services

    /** 跨 4 源并行搜索，返回所有源聚合后的结果；单源失败时该源按空列表计。 */
    suspend fun searchAll(keyword: String, page: Int = 1): List<SonglistInfo> =
        coroutineScope {
            services.map { svc ->
                async {
                    // A source that throws gives an empty list, not a failed search.
                    runCatching { svc.search(keyword, page) }.getOrDefault(emptyList())
                }
            }.awaitAll().flatten()
        }
}
