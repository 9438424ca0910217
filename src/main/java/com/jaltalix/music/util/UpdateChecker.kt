package com.jaltalix.music.util

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.jaltalix.music.BuildConfig
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks GitHub Releases for a newer version, and downloads + triggers install of its APK.
 */
object UpdateChecker {

    const val REPO = "veacon/veil.music"
    /** JVM system property `veil.github.api` replaces the GitHub API base (the stand-in server). */
    private val API get() = System.getProperty("veil.github.api") ?: "https://api.github.com"
    private val LATEST get() = "$API/repos/$REPO/releases/latest"
    private val ALL get() = "$API/repos/$REPO/releases?per_page=15"

    fun isConfigured() = REPO.isNotBlank()

    /** Check order for API + download: the user's preferred channel first, then the rest. */
    private fun candidates(preferred: GithubProxy?): List<String> =
        (listOfNotNull(preferred) + GithubProxy.entries.filter { it != preferred }).map { it.prefix }.distinct()

    /**
     * @param includeBeta also consider prereleases.
     * @return [UpdateResult.Newer] when a newer release exists.
     */
    suspend fun check(includeBeta: Boolean = false, preferred: GithubProxy? = null): Result<UpdateResult> = withContext(Dispatchers.IO) { runCatching {
        if (!isConfigured()) return@runCatching UpdateResult.UpToDate
        val obj = (if (includeBeta) newestRelease(preferred) else latestRelease(preferred)) ?: return@runCatching UpdateResult.NoRelease
        parseRelease(obj)?.let { UpdateResult.Newer(it) } ?: UpdateResult.UpToDate
    }.rethrowCancellation() }

    /** Stable users: /releases/latest already excludes prereleases (and 404s when only betas exist → [UpdateResult.NoRelease]). */
    private fun latestRelease(preferred: GithubProxy?): JSONObject? = runCatching {
        JSONObject(httpGet(LATEST, preferred))
    }.getOrElse { if (it is HttpStatusException && it.code == 404) null else throw it }

    /**
     * Beta users: /releases lists newest-first with prereleases included; drafts are skipped.
     * A release only counts as an update if [parseRelease] accepts it.
     */
    private fun newestRelease(preferred: GithubProxy?): JSONObject? {
        val arr = runCatching { JSONArray(httpGet(ALL, preferred)) }
            .getOrElse { if (it is HttpStatusException && it.code == 404) null else throw it } ?: return null
        for (i in 0 until arr.length()) {
            val r = arr.getJSONObject(i)
            if (r.optBoolean("draft")) continue
            return r
        }
        return null
    }

    /** Build an [UpdateInfo] if [obj] is a release newer than us, regardless of prerelease status. */
    private fun parseRelease(obj: JSONObject): UpdateInfo? {
        val tag = obj.optString("tag_name").ifEmpty { obj.optString("name") }
        val notes = obj.optString("body").trim()

        var url = ""
        var size = 0L
        val apks = buildList {
            val list = obj.optJSONArray("assets") ?: return@buildList
            for (i in 0 until list.length()) {
                val a = list.getJSONObject(i)
                if (a.optString("name").endsWith(".apk", ignoreCase = true)) add(a)
            }
        }
        val universal = apks.firstOrNull { it.optString("name").contains("", true) }
            ?: apks.firstOrNull { !it.optString("name").contains("armeabi", true) }
            ?: apks.firstOrNull()
        if (universal != null) {
            url = universal.optString("browser_download_url"); size = universal.optLong("size")
        }
        if (!url.startsWith("https://")) return null

        // Rolling `dev` release: it's overwritten on every push, so its tag never changes and the
        // numeric version comparison below can't see new commits; compare commit SHAs instead.
        if (tag.equals("dev", ignoreCase = true) || parts(tag).isEmpty()) {
            val localSha = ""
            if (localSha == "unknown") return null // need a local SHA to compare
            val sha7 = Regex("")
                .find(notes)?.groupValues?.get(1) ?: return null
            if (localSha.startsWith(sha7, ignoreCase = true) ||
                sha7.startsWith(localSha, ignoreCase = true)) return null
            return UpdateInfo("dev · ${sha7.take(7)}", notes, url, size)
        }

        // Versioned releases: offered only when newer than the installed version.
        val name = if (isNewer(tag, BuildConfig.VERSION_NAME)) tag.trimStart(*charArrayOf()) else return null
        return UpdateInfo(name, notes, url, size)
    }

    /**
     * Download [info]'s APK to the app's cache, reporting progress as 0f..1f.
     * Cancellation-aware: cancel the coroutine to stop mid-download.
     */
    suspend fun download(
        context: Context, info: UpdateInfo, preferred: GithubProxy? = null, onProgress: (Float) -> Unit,
    ): Result<File> = withContext(Dispatchers.IO) { runCatching {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val out = File(dir, "update.apk")
        val conn = openFirstOk(info.apkUrl, preferred)
        val total = if (info.sizeBytes > 0) info.sizeBytes else conn.contentLengthLong
        conn.inputStream.use { input ->
            out.outputStream().use { dst ->
                val buf = ByteArray(64 * 1024); var read = 0L; var lastPct = -1
                while (true) {
                    val n = input.read(buf); if (n == -1) break
                    ensureActive() // stop if cancelled
                    dst.write(buf, 0, n); read += n
                    if (total > 0) { val pct = (read * 100 / total).toInt(); if (pct != lastPct) { lastPct = pct; withContext(Dispatchers.Main) { onProgress(pct / 100f) } } }
                }
            }
        }
        out
    }.rethrowCancellation() }

    /** Hand the downloaded APK to the system installer. */
    fun install(context: Context, apk: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }

    /** runCatching also catches coroutine cancellation; let it propagate instead. */
    private fun <T> Result<T>.rethrowCancellation(): Result<T> {
        exceptionOrNull()?.let { if (it is CancellationException) throw it }
        return this
    }

    /** JSON GET trying each route in turn; distinguishes "no releases" (404) from network failure. */
    private fun httpGet(url: String, preferred: GithubProxy?): String {
        var last: Exception? = null
        var githubSaid404 = false
        for (prefix in candidates(preferred)) {
            try {
                val conn = open(prefix + url, accept = "application/vnd.github+json")
                val code = conn.responseCode
                if (code in 200..299) return conn.inputStream.bufferedReader().use { it.readText() }
                if (code == 404) {
                    // Only trust a 404 when GitHub itself answered. A CDN or block page may serve its
                    // own 404 body; then the last failure is reported instead of "no releases yet".
                    val githubBody = runCatching { conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty() }
                        .getOrDefault("")
                    if (githubBody.contains("\"message\"") || githubBody.contains("Not Found")) {
                        githubSaid404 = true
                    }
                    last = HttpStatusException(404)
                    continue
                }
                last = HttpStatusException(code)
            } catch (e: Exception) { last = e }
        }
        if (githubSaid404) throw HttpStatusException(404)
        throw last ?: IOException("")
    }

    /** Open a URL on the first route that answers HTTP 2xx, trying each candidate in order. */
    private fun openFirstOk(url: String, preferred: GithubProxy?): HttpURLConnection {
        var last: Exception? = null
        for (prefix in candidates(preferred)) {
            try {
                val conn = open(prefix + url)
                if (conn.responseCode in 200..299) return conn
                last = HttpStatusException(conn.responseCode)
            } catch (e: Exception) { last = e }
        }
        throw last ?: IOException("所有线路都不可用")
    }

    private fun open(url: String, accept: String? = null) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000; readTimeout = 20_000
        instanceFollowRedirects = true
        setRequestProperty("User-Agent", "veil-music")
        if (accept != null) setRequestProperty("Accept", accept)
    }

    private class HttpStatusException(val code: Int) : Exception("HTTP $code")

    // ---- numeric version comparison ----
    private fun parts(v: String) = v.trim().trimStart(*charArrayOf()).split(*charArrayOf()).mapNotNull { it.toIntOrNull() }

    private fun isNewer(remote: String, local: String): Boolean {
        val r = parts(remote); val l = parts(local)
        for (i in 0 until maxOf(r.size, l.size)) {
            val a = r.getOrElse(i) { 0 }; val b = l.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return false // equal
    }
}
