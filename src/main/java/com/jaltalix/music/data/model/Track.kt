package com.jaltalix.music.data.model

import kotlinx.serialization.Serializable

/**
 * A track as a platform catalog returns it (the lx `musicInfo` shape). [id] is its Veil id,
 * [songmid] the platform's own id, [duration] in seconds; saved to tracks.json by TrackRegistry.
 */
@Serializable
data class Track(
    val id: String,
    val name: String,
    val singer: String,
    val albumName: String?,
    val albumId: String?,
    val source: SourceID,
    val songmid: String,
    val duration: Int?,
    val picURL: String?,
    val qualities: List<Quality> = emptyList(),
    val ext: Map<String, String> = emptyMap(),
)
