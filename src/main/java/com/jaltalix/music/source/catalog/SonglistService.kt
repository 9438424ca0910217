package com.jaltalix.music.source.catalog

import com.jaltalix.music.data.model.SonglistInfo
import com.jaltalix.music.data.model.SonglistOrder
import com.jaltalix.music.data.model.SonglistTag
import com.jaltalix.music.data.model.SonglistTagGroup
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.data.model.Track

/** A songlist with the tracks of its first page. */
data class SonglistDetail(val info: SonglistInfo, val tracks: List<Track>)

/** One platform's songlists: tags, lists by order and tag, a list's tracks, search. Calls block. */
abstract class SonglistService(private val http: CatalogHttp, val source: SourceID) {

    /** The sort orders, the default first. */
    val orders: List<SonglistOrder> = listOf(SonglistOrder("hot", "最热"), SonglistOrder("new", "最新"))

    fun fetchTags(): List<SonglistTagGroup> = http.get(source, "/songlist/tags").mapList("groups") { g ->
        SonglistTagGroup(g.str("name"), g.mapList("tags") { SonglistTag(it.str("id"), it.str("name")) })
    }

    /** Songlists of [tag] ([SonglistTag.ALL] = every tag) sorted by [order]. */
    fun fetchRecommended(order: SonglistOrder, tag: SonglistTag, page: Int): List<SonglistInfo> =
        http.get(source, "/songlists", "tag" to tag.id, "order" to order.id, "page" to page)
            .mapList("list") { it.toSonglistInfo(source) }

    /** The list's own info (falling back to [info] when absent) and its first page of tracks. */
    fun fetchDetail(info: SonglistInfo): SonglistDetail {
        val o = http.get(source, "/songlist/${info.id}", "page" to 1)
        return SonglistDetail(
            o.optJSONObject("info")?.toSonglistInfo(source) ?: info,
            o.mapList("list") { it.toTrack(source) },
        )
    }

    fun search(keyword: String, page: Int): List<SonglistInfo> =
        http.get(source, "/songlist/search", "key" to keyword, "page" to page)
            .mapList("list") { it.toSonglistInfo(source) }
}

/** 酷我 songlists. */
class KuwoSonglist(http: CatalogHttp) : SonglistService(http, SourceID.KW)

/** 网易云 songlists. */
class NetEaseSonglist(http: CatalogHttp) : SonglistService(http, SourceID.WY)

/** 酷狗 songlists. */
class KugouSonglist(http: CatalogHttp) : SonglistService(http, SourceID.KG)

/** QQ 音乐 songlists. */
class QQSonglist(http: CatalogHttp) : SonglistService(http, SourceID.TX)
