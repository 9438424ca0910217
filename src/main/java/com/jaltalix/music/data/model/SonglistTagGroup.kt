package com.jaltalix.music.data.model

/** A named group of songlist tags. */
data class SonglistTagGroup(val name: String, val tags: List<SonglistTag>)
