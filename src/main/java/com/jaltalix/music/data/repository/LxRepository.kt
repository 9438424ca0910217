package com.jaltalix.music.data.repository

import com.jaltalix.music.data.lx.LxIds
import com.jaltalix.music.data.lx.LxMapper
import com.jaltalix.music.data.lx.TrackRegistry
import com.jaltalix.music.data.model.Album
import com.jaltalix.music.data.model.BoardInfo
import com.jaltalix.music.data.model.LyricLine
import com.jaltalix.music.data.model.LyricsPayload
import com.jaltalix.music.data.model.Quality
import com.jaltalix.music.data.model.Song
import com.jaltalix.music.data.model.SonglistInfo
import com.jaltalix.music.data.model.SonglistOrder
import com.jaltalix.music.data.model.SonglistTag
import com.jaltalix.music.data.model.SonglistTagGroup
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.data.model.Track
import com.jaltalix.music.lyrics.LyricParser
import com.jaltalix.music.lyrics.LyricsMapper
import com.jaltalix.music.source.SourceManager
import com.jaltalix.music.source.builtin.BuiltInLyricResolver
import com.jaltalix.music.source.catalog.Boards
import com.jaltalix.music.source.catalog.Catalogs
import com.jaltalix.music.source.catalog.HotSearch
import com.jaltalix.music.source.catalog.HotSearchColumn
import com.jaltalix.music.source.catalog.Songlists

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The data layer in one place.
 *
 * - **Catalog** (推荐歌单 / 榜单 / 搜索 / 热搜) → built-in, no script needed.
 * - **Lyrics** try the user script first, then the built-in lyric resolver for the
 *   track's own source, then a cross-platform search by name.
 *
 * Catalog calls never throw: any failure yields an empty list.
 */
@Singleton
class LxRepository @Inject constructor(
    private val catalogs: Catalogs,
    private val songlists: Songlists,
    private val boards: Boards,
    private val hotSearch: HotSearch,
    private val sourceManager: SourceManager,
    private val builtInLyrics: BuiltInLyricResolver,
    private val registry: TrackRegistry,
) {
    /**
     * Every catalog call runs on the IO dispatcher, so callers may invoke these functions from the
     * main thread.
     */
    private suspend fun <T> onIo(block: suspend CoroutineScope.() -> T): T =
        withContext(Dispatchers.IO) { block() }

    // ── Catalog (built-in, no script needed) ────────────────────────────────────

    suspend fun recommendedSonglists(source: SourceID, page: Int = 1): List<SonglistInfo> = onIo {
        val service = songlists.serviceFor(source) ?: return@onIo emptyList()
        // Recommended songlists use the service's first order as the default.
        val order = service.orders.firstOrNull() ?: return@onIo emptyList()
        runCatching { service.fetchRecommended(order, SonglistTag.ALL, page) }
            .getOrElse { emptyList() }
    }

    suspend fun songlistsByOrder(
        source: SourceID,
        orderId: String,
        tagId: String,
        page: Int,
    ): List<SonglistInfo> = onIo {
        val service = songlists.serviceFor(source) ?: return@onIo emptyList()
        // An unknown orderId falls back to the first order. A service with no orders returns an
        // empty list.
        val order = service.orders.firstOrNull { it.id == orderId } ?: service.orders.firstOrNull()
            ?: return@onIo emptyList()
        // An empty tagId means every tag. Otherwise the id is also used as the tag's name.
        val tag = if (tagId.isEmpty()) SonglistTag.ALL else SonglistTag(tagId, tagId)
        runCatching { service.fetchRecommended(order, tag, page) }.getOrElse { emptyList() }
    }

    suspend fun songlistOrders(source: SourceID): List<SonglistOrder> =
        songlists.serviceFor(source)?.orders ?: emptyList()

    suspend fun songlistTags(source: SourceID): List<SonglistTagGroup> = onIo {
        runCatching { songlists.serviceFor(source)?.fetchTags() ?: emptyList() }.getOrElse { emptyList() }
    }

    suspend fun songlistDetail(info: SonglistInfo): List<Track> = onIo {
        val service = songlists.serviceFor(info.source) ?: return@onIo emptyList()
        runCatching { service.fetchDetail(info).tracks }.getOrElse { emptyList() }
    }

    suspend fun searchSonglists(source: SourceID, keyword: String, page: Int = 1): List<SonglistInfo> =
        onIo { runCatching { songlists.serviceFor(source)?.search(keyword, page) ?: emptyList() }.getOrElse { emptyList() } }

    suspend fun boards(source: SourceID): List<BoardInfo> = onIo {
        runCatching { boards.serviceFor(source)?.fetchBoards() ?: emptyList() }.getOrElse { emptyList() }
    }

    suspend fun boardTracks(source: SourceID, bangid: String, page: Int = 1): List<Track> = onIo {
        runCatching { boards.serviceFor(source)?.fetchTracks(bangid, page) ?: emptyList() }.getOrElse { emptyList() }
    }

    /**
     * Search the built-in catalogs. Defaults to searching across every catalog
     * source; pass a [source] to search a single platform instead.
     */
    suspend fun searchTracks(keyword: String, source: SourceID? = null, page: Int = 1): List<Track> = onIo {
        // A blank keyword returns early without searching any catalog.
        if (keyword.isBlank()) return@onIo emptyList()
        runCatching {
            if (source == null) catalogs.searchAll(keyword, page) else catalogs.search(source, keyword, page)
        }.getOrElse { emptyList() }
    }

    suspend fun hotSearch(): List<HotSearchColumn> = onIo {
        runCatching { hotSearch.fetchAll() }.getOrElse { emptyList() }
    }

    // ── Model mapping / registration ───────────────────────────────────────────

    /** Re-fetch the tracks behind a collection id. */
    suspend fun tracksForCollection(id: String): List<Track> {
        // An unparseable id or an unknown kind yields an empty list. Boards always re-fetch page 1
        // only.
        val parsed = LxIds.parse(id) ?: return emptyList()
        return when (parsed.kind) {
            LxIds.KIND_SONGLIST -> songlistDetail(SonglistInfo(parsed.platformId, parsed.source, ""))
            LxIds.KIND_BOARD -> boardTracks(parsed.source, parsed.platformId)
            else -> emptyList()
        }
    }

    /** Register [tracks] so they can be played later, then map them to [Song]s. */
    fun toSongs(tracks: List<Track>): List<Song> {
        // Tracks are registered before they are mapped, so every Song handed out can later be
        // resolved for playback.
        registry.putAll(tracks)
        return LxMapper.toSongs(tracks)
    }

    fun songlistCards(items: List<SonglistInfo>): List<Album> = items.map { LxMapper.songlistToAlbum(it) }
    fun boardCards(items: List<BoardInfo>): List<Album> = items.map { LxMapper.boardToAlbum(it) }

    // ── Lyrics ──────────────────────────────────────────────────────────────────

    /**
     * Script lyrics first (if a user script is loaded & supports 'lyric'), then the
     * built-in lyrics for the track's source, then a cross-platform search by name.
     * An empty payload means none were found.
     */
    suspend fun lyrics(track: Track): LyricsPayload {
        // Sources are tried in order and the first non-null result wins, so a script that returns
        // lyrics always hides the built-in ones. The payload's second field names where the lyrics
        // came from.
        scriptLyrics(track)?.let { return LyricsPayload(it, "脚本") }
        // A throw from the built-in resolver is treated like a miss, so the cross-platform name
        // search still runs.
        runCatching { builtInLyrics.fetch(track) }.getOrNull()?.let {
            return LyricsPayload(LyricsMapper.toUi(it), track.source.displayName)
        }
        runCatching { builtInLyrics.searchByName(track) }.getOrNull()?.let {
            return LyricsPayload(LyricsMapper.toUi(it), "跨平台")
        }
        return LyricsPayload()
    }

    /** Lyrics from the loaded user script, or null if none could be fetched or parsed. */
    private suspend fun scriptLyrics(track: Track): List<LyricLine>? {
        val json = runCatching { sourceManager.requestLyric(track) }.getOrNull() ?: return null
        // This return leaves scriptLyrics itself, so a blank "lyric" field falls through to the
        // built-in resolver.
        val raw = json.optString("lyric", "").ifBlank { return null }
        val tlyric = json.optString("tlyric", "")
        // A blank translation is passed as null so that no translation track is parsed. A parser
        // exception also yields null here.
        val timeline = runCatching { LyricParser.parseAuto(raw, tlyric.ifBlank { null }) }.getOrNull() ?: return null
        // An empty parse result becomes null, so a script that returns unusable text still lets
        // the built-in sources run.
        return LyricsMapper.toUi(timeline).ifEmpty { null }
    }

    // ── Script / capability status ────────────────────────────────────────────

    fun availableQualities(source: SourceID): List<Quality> = sourceManager.availableQualities(source)
    fun supportedSources(): List<SourceID> = sourceManager.supportedSources()
    fun hasScriptFor(source: SourceID): Boolean = source in sourceManager.supportedSources()
}
