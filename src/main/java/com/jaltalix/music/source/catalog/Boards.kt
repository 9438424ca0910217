package com.jaltalix.music.source.catalog

import com.jaltalix.music.data.model.BoardInfo
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.data.model.Track

/** The leaderboards (排行榜) of the catalog platforms. */
class Boards(http: CatalogHttp) {

    private val services = SourceID.homePageOrder.associateWith { BoardService(http, it) }

    /** [source]'s boards, or null for a platform without them. */
    fun serviceFor(source: SourceID): BoardService? = services[source]
}

/** One platform's boards and their tracks. Calls block. */
class BoardService(private val http: CatalogHttp, val source: SourceID) {

    fun fetchBoards(): List<BoardInfo> = http.get(source, "/boards").mapList("list") {
        BoardInfo(it.str("id"), source, it.str("name"), it.str("pic").ifBlank { null })
    }

    fun fetchTracks(bangid: String, page: Int): List<Track> =
        http.get(source, "/board/$bangid", "page" to page).mapList("list") { it.toTrack(source) }
}
