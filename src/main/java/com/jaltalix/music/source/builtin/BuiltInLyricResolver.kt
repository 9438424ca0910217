package com.jaltalix.music.source.builtin

import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.data.model.Track
import com.jaltalix.music.lyrics.LyricLine
import com.jaltalix.music.lyrics.LyricParser
import com.jaltalix.music.source.catalog.CatalogHttp
import com.jaltalix.music.source.catalog.mapList
import com.jaltalix.music.source.catalog.toTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Built-in lyrics from the platforms' lyric endpoint `/{src}/lyric?songmid=..`, which answers
 * `{"lyric", "tlyric", "format"}` (404 when the track has none); LRC, QRC, YRC and TTML are
 * parsed through [LyricParser.parseAuto], with the translation attached.
 */
class BuiltInLyricResolver(private val http: CatalogHttp) {

    /**
     * [track]'s lyrics on its own platform; null when the text is blank or parses to no line.
     * A failed request (404 included) throws.
     */
    suspend fun fetch(track: Track): List<LyricLine>? = withContext(Dispatchers.IO) {
        lyricOf(track.source, track.songmid)
    }

    /**
     * Searches every catalog platform (in [SourceID.homePageOrder]) for "name singer" and returns
     * the lyrics of the first hit, other than [track] itself, with the same name and singer
     * (ignoring case); null when no such hit has lyrics. Failed requests count as misses.
     */
    suspend fun searchByName(track: Track): List<LyricLine>? = withContext(Dispatchers.IO) {
        val key = "${track.name} ${track.singer}".trim()
        for (src in SourceID.homePageOrder) {
            val hits = runCatching {
                http.get(src, "/search", "key" to key, "page" to 1, "limit" to 10).mapList("list") { it.toTrack(src) }
            }.getOrDefault(emptyList())
            for (hit in hits) {
                if (hit.source == track.source && hit.songmid == track.songmid) continue
                if (!hit.name.trim().equals(track.name.trim(), true) ||
                    !hit.singer.trim().equals(track.singer.trim(), true)) continue
                runCatching { lyricOf(src, hit.songmid) }.getOrNull()?.let { return@withContext it }
            }
        }
        null
    }

    private fun lyricOf(source: SourceID, songmid: String): List<LyricLine>? {
        val json = http.get(source, "/lyric", "songmid" to songmid)
        val raw = json.optString("lyric", "").ifBlank { return null }
        val tlyric = json.optString("tlyric", "").ifBlank { null }
        return LyricParser.parseAuto(raw, tlyric).ifEmpty { null }
    }
}
