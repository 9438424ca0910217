package com.jaltalix.music.data.store

import com.jaltalix.music.data.model.Song

/** 本地播放列表 */
data class LocalList(
    val id: String,
    val name: String,
    val songs: List<Song> = emptyList(),
    val system: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
)
