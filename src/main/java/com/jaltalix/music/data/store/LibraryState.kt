/*
 * Holds all local playlists; loved and history are looked up by fixed id, and user playlists are
 * every list not marked system.
 */
package com.jaltalix.music.data.store

/**
 * 播放列表集合。
 * - 我喜欢（id = "love"）
 * - 播放历史（id = "history"）
 * - 用户歌单：非系统列表
 */
data class LibraryState(
    val lists: List<LocalList> = emptyList(),
) {
    val loved: LocalList? get() = lists.firstOrNull { it.id == LibraryStore.LOVE }
    val history: LocalList? get() = lists.firstOrNull { it.id == LibraryStore.HISTORY }
    val userLists: List<LocalList> get() = lists.filter { !it.system }
}
