package com.jaltalix.music.data.model

/**
 * A card in Discover: a songlist or a board. [id] is a Veil collection id (see LxIds),
 * [albumID] names the kind of card, [playCount] is the caption under it.
 */
data class Album(
    val id: String,
    val title: String,
    val artistName: String,
    val artworkUrl: String?,
    val albumID: String,
    val songCount: Int,
    val songs: List<Song>,
    val playCount: String?,
)
