package com.jaltalix.music.data.model

/**
 * A playable song as the UI, the queue and the library hold it. [id] is a Veil id (see LxIds);
 * [durationMs] is 0 when unknown.
 */
data class Song(
    val id: String,
    val title: String,
    val artistName: String,
    val albumName: String,
    val durationMs: Long,
    val artworkUrl: String?,
    val streamURL: String? = null,
    val mediaItemId: String? = null,
    val isPlayable: Boolean = true,
    val unavailableReason: String? = null,
    val genres: List<String> = emptyList(),
    val releaseDate: String? = null,
    val trackNumber: Int? = null,
    val albumID: String? = null,
    val isMusicVideo: Boolean = false,
) {
    /** "m:ss" of [durationMs]; "--:--" when the duration is unknown. */
    val durationFormatted: String
        get() = if (durationMs <= 0) "--:--" else "%d:%02d".format(durationMs / 60000, durationMs / 1000 % 60)

    /** Artist and album joined by " · ", leaving out a blank album. */
    val subtitle: String
        get() = listOf(artistName, albumName).filter { it.isNotBlank() }.joinToString(" · ")
}
