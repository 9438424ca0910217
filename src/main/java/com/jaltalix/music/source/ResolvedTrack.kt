package com.jaltalix.music.source

import com.jaltalix.music.data.model.Quality

/** A playable stream URL, the quality it was resolved at and, when not as asked, why (shown to the user). */
data class ResolvedTrack(
    val url: String,
    val quality: Quality,
    val warning: String? = null,
)
