/*
 * Keeps the favourites list, the play history and user-made playlists in memory as a StateFlow and
 * mirrors them to a JSON file in app storage. load must run first: it reads the file, drops
 * anything unreadable and puts the two system lists at the front. Each change builds a new list,
 * swaps it into the state through replace, then rewrites the whole file from the current state.
 */
package com.jaltalix.music.data.store

import android.content.Context
import com.jaltalix.music.data.model.Song
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 本地收藏：我喜欢 / 播放历史 / 自建歌单（文件持久化）。 */
@Singleton
class LibraryStore @Inject constructor(@ApplicationContext private val context: Context) {

    private val file = File(context.filesDir, "library.json")
    private val _state = MutableStateFlow(LibraryState())
    val state: StateFlow<LibraryState> = _state.asStateFlow()

    suspend fun load() = withContext(Dispatchers.IO) {
        // A missing file, a blank file or JSON that fails to parse all give an empty list, which
        // normalize then fills with the two system lists.
        val lists = runCatching { parse(file.takeIf { it.exists() }?.readText()) }.getOrNull().orEmpty()
        _state.value = LibraryState(normalize(lists))
    }

    fun isLoved(songId: String): Boolean =
        _state.value.loved?.songs?.any { it.id == songId } == true

    /**
     * Returns the new loved status: true when the song was just added. New favourites go to the
     * front.
     */
    suspend fun toggleLove(song: Song): Boolean {
        val love = _state.value.loved ?: LocalList(LOVE, "我喜欢", system = true)
        val has = love.songs.any { it.id == song.id }
        val songs = if (has) love.songs.filterNot { it.id == song.id } else listOf(song) + love.songs
        replace(love.copy(songs = songs, updatedAt = System.currentTimeMillis()))
        return !has
    }

    suspend fun addHistory(song: Song) {
        val history = _state.value.history ?: LocalList(HISTORY, "播放历史", system = true)
        // A replayed song moves to the front instead of appearing twice. With 300 songs stored and
        // a new one played, the oldest song falls off the end.
        val songs = (listOf(song) + history.songs.filterNot { it.id == song.id }).take(MAX_HISTORY)
        replace(history.copy(songs = songs, updatedAt = System.currentTimeMillis()))
    }

    suspend fun createList(name: String): String {
        val id = UUID.randomUUID().toString()
        // The list gets a random id, so it can never clash with the fixed system ids, and it is
        // added after the existing lists.
        replace(LocalList(id, name.ifBlank { "新建歌单" }))
        return id
    }

    suspend fun renameList(id: String, name: String) {
        val list = _state.value.lists.firstOrNull { it.id == id } ?: return
        if (list.system) return
        // A blank name keeps the current one.
        replace(list.copy(name = name.ifBlank { list.name }))
    }

    /** 同歌去重写入。 */
    suspend fun addTo(listId: String, songs: List<Song>) {
        val list = _state.value.lists.firstOrNull { it.id == listId } ?: return
        val ids = list.songs.map { it.id }.toSet()
        // Songs already in the list are skipped, and new songs keep their given order at the end.
        val added = list.songs + songs.filterNot { ids.contains(it.id) }
        replace(list.copy(songs = added, updatedAt = System.currentTimeMillis()))
    }

    suspend fun removeFrom(listId: String, songId: String) {
        val list = _state.value.lists.firstOrNull { it.id == listId } ?: return
        replace(list.copy(songs = list.songs.filterNot { it.id == songId }))
    }

    suspend fun deleteList(id: String) {
        val list = _state.value.lists.firstOrNull { it.id == id } ?: return
        if (list.system) return
        // System lists cannot be deleted, so favourites and history always stay in the state.
        _state.value = LibraryState(_state.value.lists.filterNot { it.id == id })
        persist()
    }

    private suspend fun replace(list: LocalList) {
        val next = _state.value.lists.toMutableList()
        val idx = next.indexOfFirst { it.id == list.id }
        // A known id is replaced in place, which keeps the list's position. An unknown id is added
        // at the end.
        if (idx >= 0) next[idx] = list else next.add(list)
        _state.value = LibraryState(next)
        persist()
    }

    private suspend fun persist() = withContext(Dispatchers.IO) {
        // One write at a time: writes racing on the file could interleave and leave it unreadable.
        synchronized(file) {
            runCatching {
                file.parentFile?.mkdirs()
                // Writes the state as it is now, not just the changed list. A failed write is
                // swallowed, so memory can run ahead of the file.
                file.writeText(serialize(_state.value.lists))
            }
        }
    }

    private fun normalize(lists: List<LocalList>): List<LocalList> {
        // If two lists share an id, the later one wins.
        val map = lists.associateBy { it.id }.toMutableMap()
        map.getOrPut(LOVE) { LocalList(LOVE, "我喜欢", system = true) }
        map.getOrPut(HISTORY) { LocalList(HISTORY, "播放历史", system = true) }
        // Favourites come first, then history, then the other lists in file order.
        return listOf(map.getValue(LOVE), map.getValue(HISTORY)) +
            map.values.filterNot { it.id == LOVE || it.id == HISTORY }
    }

    private fun serialize(lists: List<LocalList>): String {
        val arr = JSONArray()
        lists.forEach { l ->
            arr.put(JSONObject()
                .put("id", l.id).put("name", l.name).put("system", l.system)
                .put("updatedAt", l.updatedAt)
                .put("songs", JSONArray().apply { l.songs.forEach { put(songToJson(it)) } }))
        }
        return arr.toString()
    }

    private fun parse(raw: String?): List<LocalList> {
        if (raw.isNullOrBlank()) return emptyList()
        val arr = JSONArray(raw)
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val songs = o.optJSONArray("songs") ?: JSONArray()
            LocalList(
                id = o.optString("id"),
                name = o.optString("name"),
                system = o.optBoolean("system"),
                updatedAt = o.optLong("updatedAt"),
                songs = (0 until songs.length()).mapNotNull { songs.optJSONObject(it)?.let(::songFromJson) },
            )
        }
    }

    private fun songToJson(s: Song): JSONObject = JSONObject()
        .put("id", s.id).put("title", s.title).put("artistName", s.artistName)
        .put("albumName", s.albumName).put("durationMs", s.durationMs)
        .put("artworkUrl", s.artworkUrl ?: "")

    private fun songFromJson(o: JSONObject): Song = Song(
        id = o.optString("id"),
        title = o.optString("title"),
        artistName = o.optString("artistName"),
        albumName = o.optString("albumName"),
        durationMs = o.optLong("durationMs"),
        artworkUrl = o.optString("artworkUrl").ifBlank { null },
    )

    companion object {
        const val LOVE = "love"
        const val HISTORY = "history"
        // Caps the history list and is applied on every addHistory.
        private const val MAX_HISTORY = 300
    }
}
