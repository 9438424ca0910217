package com.jaltalix.music.source.builtin

import com.jaltalix.music.data.model.Quality
import com.jaltalix.music.data.model.Track
import com.jaltalix.music.source.catalog.CatalogHttp
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The built-in direct resolver that SourceManager falls back to: asks the track's platform at
 * `<base>/{src}/url?songmid=..&quality=..` (base as [CatalogHttp.baseUrl]) for `{"url": ...}`.
 */
class BuiltInResolver(private val client: OkHttpClient) {

    /** The stream URL of [track] at [quality]; throws [IOException] with the reason when there is none. */
    suspend fun resolve(track: Track, quality: Quality): String = withContext(Dispatchers.IO) {
        val url = (CatalogHttp.baseUrl(track.source) + "/" + track.source.key + "/url").toHttpUrl().newBuilder()
            .addQueryParameter("songmid", track.songmid)
            .addQueryParameter("quality", quality.key)
            .build()
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            JSONObject(resp.body?.string().orEmpty()).optString("url").ifBlank { throw IOException("未返回播放地址") }
        }
    }
}
