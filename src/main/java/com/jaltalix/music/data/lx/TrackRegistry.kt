package com.jaltalix.music.data.lx

import android.content.Context
import com.jaltalix.music.data.model.Track
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * In-memory + persisted store for LX-shaped tracks, saved to tracks.json.
 * The store is capped to keep file size and load cost low.
 */
@Singleton
class TrackRegistry @Inject constructor(@ApplicationContext private val context: Context) {

    // LRU-bounded: over cap, the least-recently-touched track is dropped.
    // Access-ordered map + size check => LRU eviction.
    private val map = object : LinkedHashMap<String, Track>(512, 0.75f, true) {
        // This runs after every insertion, so the map holds at most MAX_ENTRIES, with one eviction
        // per added entry.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Track>?): Boolean =
            size > MAX_ENTRIES
    }
    private val lock = Any()
    @Volatile private var loaded = false
    private var loadJob: Job? = null
    private var saveJob: Job? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val serializer = ListSerializer(Track.serializer())

    private val file: File
        get() = File(context.filesDir, "tracks.json")

    fun put(track: Track): String {
        val id = LxIds.track(track.source, track.songmid)
        synchronized(lock) { map[id] = track }
        scheduleSave()
        return id
    }

    fun putAll(tracks: List<Track>) {
        if (tracks.isEmpty()) return
        synchronized(lock) {
            for (t in tracks) map[LxIds.track(t.source, t.songmid)] = t
        }
        scheduleSave()
    }

    fun get(id: String?): Track? {
        if (id.isNullOrBlank()) return null
        ensureLoaded()
        // Reads take the lock too, because an access-ordered get reorders the map.
        synchronized(lock) { return map[id] }
    }

    fun getOrRebuild(id: String, fallback: () -> Track?): Track? {
        // A rebuilt track is stored under its own source:songmid key.
        return get(id) ?: fallback()?.also { put(it) }
    }

    private fun ensureLoaded() {
        if (loaded) return
        // Set before launching so only one load is ever started. Callers may see true while the
        // load is still running.
        loaded = true
        // Load on the IO scope; lookups before it finishes return null, and saves wait for it.
        loadJob = scope.launch {
            val restored = runCatching {
                if (file.exists()) json.decodeFromString(serializer, file.readText()) else emptyList()
            }.getOrDefault(emptyList())
            synchronized(lock) {
                // Restored entries replace any value put earlier under the same id, and the cap
                // still applies.
                for (t in restored) map[LxIds.track(t.source, t.songmid)] = t
            }
        }
    }

    private fun scheduleSave() {
        // Each change cancels the pending write and restarts the 1.5 s delay, so a burst of puts
        // produces one write after it ends. The file is loaded first, so the write keeps its tracks.
        ensureLoaded()
        saveJob?.cancel()
        saveJob = scope.launch {
            delay(1500)
            loadJob?.join()
            persist()
        }
    }

    // Flush the debounced tracks.json write immediately.
    fun persistNow() {
        ensureLoaded()
        saveJob?.cancel()
        scope.launch { loadJob?.join(); persist() }
    }

    private fun persist() {
        // The copy is made under the lock, so encoding and file writing run without holding it.
        val snapshot = synchronized(lock) { map.values.toList() }
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(json.encodeToString(serializer, snapshot))
        }
    }

    private companion object {
        const val MAX_ENTRIES = 800
    }
}
