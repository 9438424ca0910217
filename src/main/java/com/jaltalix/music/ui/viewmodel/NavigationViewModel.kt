/*
 * Turns requests arriving through the in-app web server into UI state, library changes and
 * user-facing status text, and also carries simple navigation signals. The init block collects
 * three server streams: search keywords go into a StateFlow, new playlist names become local
 * lists, and songlist links are parsed, fetched and saved as a local list. Every outcome is
 * reported through messages. The search keyword and now-playing flag are one-shot values that the
 * UI must clear with their consume methods.
 */
package com.jaltalix.music.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jaltalix.music.data.model.SonglistInfo
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.data.repository.LxRepository
import com.jaltalix.music.data.store.LibraryStore
import com.jaltalix.music.media.InAppWebServer
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

@HiltViewModel
class NavigationViewModel @Inject constructor(
    webServer: InAppWebServer,
    private val library: LibraryStore,
    private val repo: LxRepository,
) : ViewModel() {

    /**
     * Stays true until consumeNowPlayingNavigation resets it, so a collector that never consumes
     * it will see the request again.
     */
    private val _goToNowPlaying = MutableStateFlow(false)
    val goToNowPlaying: StateFlow<Boolean> = _goToNowPlaying

    private val _searchKeyword = MutableStateFlow<String?>(null)
    val searchKeyword: StateFlow<String?> = _searchKeyword

    /**
     * The extra buffer lets emit return without suspending while up to 8 messages are still
     * unread.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    init {
        viewModelScope.launch {
            webServer.searchRequests.collect { keyword ->
                _searchKeyword.value = keyword
            }
        }
        // 电脑端新建歌单直接建立本地歌单（落 LibraryStore）
        viewModelScope.launch {
            // runCatching keeps a failing createList from ending this collect loop, so later names
            // are still handled.
            webServer.playlistRequests.collect { name ->
                runCatching { library.createList(name) }
                    .onSuccess { _messages.emit("已创建歌单：$name") }
                    .onFailure { _messages.emit("创建歌单失败：${it.message}") }
            }
        }
        // 电脑端导入歌单：解析平台 + id → 拉取曲目 → 建一个本地歌单
        viewModelScope.launch {
            webServer.songlistRequests.collect { raw ->
                _messages.emit(importSonglist(raw))
            }
        }
    }

    private suspend fun importSonglist(raw: String): String {
        // Every failure returns a message string instead of throwing, so the songlist collector
        // keeps running.
        val (source, id) = parseSonglistRef(raw) ?: return "无法识别歌单链接：$raw"
        val info = SonglistInfo(id = id, source = source, name = "")
        val tracks = runCatching { repo.songlistDetail(info) }.getOrElse {
            return "拉取歌单失败：${it.message}"
        }
        // An empty result returns early, so no local list is created.
        if (tracks.isEmpty()) return "歌单里没有取到曲目（可能已下架或需要 VIP）"
        return runCatching {
            val songs = repo.toSongs(tracks)
            // info.name is empty, so the new list is named after the platform's display name.
            val listId = library.createList("${source.displayName}歌单")
            library.addTo(listId, songs)
            "已导入 ${source.displayName} 歌单，共 ${songs.size} 首"
        }.getOrElse { "导入歌单失败：${it.message}" }
    }

    /** 从链接/纯 id 里解析 (平台, 歌单 id)。识别不出返回 null。 */
    private fun parseSonglistRef(raw: String): Pair<SourceID, String>? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        // Matches runs of four or more digits and takes only the first run:
        // "music.163.com/playlist?id=123456" gives (WY, "123456").
        val digits = Regex("(\\d{4,})")
        return when {
            "music.163.com" in s || "163cn.tv" in s ->
                digits.find(s)?.groupValues?.get(1)?.let { SourceID.WY to it }
            "y.qq.com" in s || "c.y.qq.com" in s ->
                (Regex("playlist/(\\d+)").find(s)?.groupValues?.get(1) ?: digits.find(s)?.groupValues?.get(1))?.let { SourceID.TX to it }
            "kugou.com" in s ->
                digits.find(s)?.groupValues?.get(1)?.let { SourceID.KG to it }
            "kuwo.cn" in s ->
                digits.find(s)?.groupValues?.get(1)?.let { SourceID.KW to it }
            // 不带域名：纯数字按网易处理
            s.matches(Regex("\\d{4,}")) -> SourceID.WY to s
            else -> null
        }
    }

    /**
     * Resetting to null means sending the same keyword again is a new value and reaches
     * collectors.
     */
    fun consumeSearchKeyword() { _searchKeyword.value = null }

    /**
     * A StateFlow skips equal values, so incrementing gives every toggle a distinct emission.
     */
    private val _toggleQueue = MutableStateFlow(0)
    val toggleQueue: StateFlow<Int> = _toggleQueue

    /**
     * These are plain fields, so changes to them are not observable.
     */
    var isOnMusicVideo: Boolean = false
    var isOnNowPlaying: Boolean = false

    fun navigateToNowPlaying() { _goToNowPlaying.value = true }

    fun consumeNowPlayingNavigation() { _goToNowPlaying.value = false }

    fun toggleQueuePanel() { _toggleQueue.value++ }
}
