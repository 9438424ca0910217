package com.jaltalix.music.data.model

/** A platform songlist; [playCount] is already formatted for display. */
data class SonglistInfo(
    val id: String,
    val source: SourceID,
    val name: String,
    val author: String = "",
    val picURL: String? = null,
    val playCount: String? = null,
    val trackCount: Int? = null,
)
