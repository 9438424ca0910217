package com.jaltalix.music.source.catalog

import com.jaltalix.music.data.lx.LxIds
import com.jaltalix.music.data.model.Quality
import com.jaltalix.music.data.model.SonglistInfo
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.data.model.Track
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Blocking JSON GETs to the platforms' catalog endpoints; callers run it off the main thread.
 *
 * A request for [SourceID] `s` goes to `<base>/<s.key><path>`, where the base is the platform's own
 * host, unless the JVM system property [BASE_PROPERTY] is set: then every platform is asked at
 * that one base (the stand-in server) under the same paths.
 */
class CatalogHttp(private val client: OkHttpClient) {

    /** GETs [path] of [source] with the query [params]; a non-2xx answer throws [IOException]. */
    fun get(source: SourceID, path: String, vararg params: Pair<String, Any>): JSONObject {
        val url = (baseUrl(source) + "/" + source.key + path).toHttpUrl().newBuilder()
            .apply { for ((k, v) in params) addQueryParameter(k, v.toString()) }
            .build()
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}: $url")
            return JSONObject(resp.body?.string().orEmpty())
        }
    }

    companion object {
        const val BASE_PROPERTY = "veil.platform.base"

        internal val HOSTS = mapOf(
            SourceID.KW to "https://www.kuwo.cn",
            SourceID.KG to "https://www.kugou.com",
            SourceID.TX to "https://y.qq.com",
            SourceID.WY to "https://music.163.com",
            SourceID.MG to "https://music.migu.cn",
        )

        /** The base URL that [source]'s requests go to: the stand-in when [BASE_PROPERTY] is set. */
        fun baseUrl(source: SourceID): String =
            System.getProperty(BASE_PROPERTY)?.trimEnd('/') ?: HOSTS.getValue(source)
    }
}

/** A string field; missing and JSON null both give "". */
internal fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key)

/** Maps each object of the array [key] (missing = empty). */
internal fun <T> JSONObject.mapList(key: String, block: (JSONObject) -> T): List<T> {
    val arr = optJSONArray(key) ?: JSONArray()
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(block) }
}

/** A TRACK object: `songmid`, `name`, `singer`, `albumName`, `duration` (s), `pic`. */
internal fun JSONObject.toTrack(source: SourceID): Track {
    val songmid = str("songmid")
    return Track(
        id = LxIds.track(source, songmid),
        name = str("name"),
        singer = str("singer"),
        albumName = str("albumName").ifBlank { null },
        albumId = null,
        source = source,
        songmid = songmid,
        duration = optInt("duration").takeIf { it > 0 },
        picURL = str("pic").ifBlank { null },
        qualities = listOf(Quality.K128, Quality.K320),
    )
}

/** A SONGLIST object: `id`, `name`, `author`, `pic`, `playCount`, `trackCount`. */
internal fun JSONObject.toSonglistInfo(source: SourceID): SonglistInfo = SonglistInfo(
    id = str("id"),
    source = source,
    name = str("name"),
    author = str("author"),
    picURL = str("pic").ifBlank { null },
    playCount = formatPlayCount(optLong("playCount")),
    trackCount = optInt("trackCount").takeIf { it > 0 },
)

/** 12345 → "1.2万", 123456789 → "1.2亿"; below 10000 as is. */
private fun formatPlayCount(n: Long): String = when {
    n >= 100_000_000 -> "%.1f亿".format(n / 100_000_000.0)
    n >= 10_000 -> "%.1f万".format(n / 10_000.0)
    else -> n.toString()
}
