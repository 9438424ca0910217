package com.jaltalix.music.data.playback

import com.jaltalix.music.data.VeilPreferences
import com.jaltalix.music.data.model.Quality
import com.jaltalix.music.data.model.Track
import com.jaltalix.music.source.ResolvedTrack
import com.jaltalix.music.source.SourceManager
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Centralizes the "track -> streamable resolved URL" step for playback.
 *
 * Three responsibilities:
 *
 * 1. **Cache** — successful resolutions are kept in memory for [TTL_MS] so
 *    re-resolving a track doesn't hit the source again. Expired entries are
 *    ignored on access; once the cache grows past [MAX_ENTRIES], expired
 *    entries are dropped and then the oldest are evicted.
 * 2. **De-dup** — concurrent resolves for the same `(track, quality)` collapse
 *    to one call.
 * 3. **Owner of fallback wiring** — pushes [VeilPreferences.builtinFallback]
 *    into [SourceManager] immediately before each call.
 *
 * Callers can [invalidate] before re-resolving, or pass `refresh = true` to
 * [resolve].
 */
@Singleton
class PlaybackResolver @Inject constructor(
    private val sourceManager: SourceManager,
    private val prefs: VeilPreferences,
) {

    private data class Entry(
        val value: ResolvedTrack,
        val at: Long,
    )

    private val cache = ConcurrentHashMap<String, Entry>()
    private val inFlight = ConcurrentHashMap<String, Deferred<ResolvedTrack>>()
    // Shared resolves run here, not in the scope of the caller that started them, so cancelling
    // that caller leaves the others waiting on the same key with their result.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Resolve a track to a streamable URL. Uses the in-memory cache when
     * fresh, dedupes in-flight concurrent calls, and pushes the current
     * built-in fallback preference into [SourceManager] for the call.
     */
    suspend fun resolve(
        track: Track,
        quality: Quality? = null,
        refresh: Boolean = false,
    ): ResolvedTrack {
        val q = quality ?: prefs.playQuality.value
        /**
         * Must match the key built in invalidate. A null quality resolves to the current
         * playQuality, so changing that preference makes later calls use a different entry.
         */
        val key = "${track.source.key}:${track.songmid}:${q.key}"

        // Fresh cache hit.
        if (!refresh) {
            val hit = cache[key]
            if (hit != null && System.currentTimeMillis() - hit.at < TTL_MS) {
                return hit.value
            }
        }

        // De-dup: if a resolve for this key is already running, await it.
        inFlight[key]?.let { return it.await() }

        return coroutineScope {
            // Started by the first await, so a resolve that loses the race below never reaches the source.
            val deferred: Deferred<ResolvedTrack> = scope.async(start = CoroutineStart.LAZY) {
                doResolve(track, q)
            }
            // Another caller may have registered a resolve in the meantime; prefer theirs.
            val existing = inFlight.putIfAbsent(key, deferred)
            if (existing != null) {
                deferred.cancel()
                return@coroutineScope existing.await()
            }
            try {
                val resolved = deferred.await()
                // Only successful resolutions reach the cache.
                cache[key] = Entry(resolved, System.currentTimeMillis())
                trimCache()
                resolved
            } finally {
                // Runs on failure too, so errors are never cached and the next resolve for this
                // key retries the source. Only the caller that registered the Deferred removes it.
                inFlight.remove(key)
            }
        }
    }

    private suspend fun doResolve(track: Track, quality: Quality): ResolvedTrack {
        // Read on every call, so a changed fallback preference applies to the next resolve.
        sourceManager.setFallbackEnabled(prefs.builtinFallback.value)
        return sourceManager.resolveMusicURL(track, quality, prefs.toggleSource.value)
    }

    /**
     * Drop a single cached resolution.
     */
    fun invalidate(track: Track, quality: Quality? = null) {
        val q = quality ?: prefs.playQuality.value
        cache.remove("${track.source.key}:${track.songmid}:${q.key}")
    }

    /** Drop all cached resolutions. */
    fun clear() {
        cache.clear()
    }

    private fun trimCache() {
        // Trims only past 120 entries. At 121 with nothing expired, pass 2 evicts the single
        // oldest entry.
        if (cache.size <= MAX_ENTRIES) return
        val now = System.currentTimeMillis()
        // Pass 1: remove expired entries.
        cache.entries.removeIf { now - it.value.at > TTL_MS }
        // Pass 2: evict oldest until within budget.
        if (cache.size > MAX_ENTRIES) {
            cache.entries
                .sortedBy { it.value.at }
                .take(cache.size - MAX_ENTRIES)
                .forEach { cache.remove(it.key) }
        }
    }

    private companion object {
        const val MAX_ENTRIES = 120
        /**
         * 600,000 ms.
         */
        const val TTL_MS = 10 * 60 * 1000L // 10 minutes
    }
}
