package com.jaltalix.music.data.model

/** A sort order of a platform's songlists, e.g. "hot" (最热). */
data class SonglistOrder(val id: String, val name: String)
