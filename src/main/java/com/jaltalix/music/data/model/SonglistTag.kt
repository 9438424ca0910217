package com.jaltalix.music.data.model

/** A songlist tag; the empty id ([ALL]) means every tag. */
data class SonglistTag(val id: String, val name: String) {
    companion object {
        val ALL = SonglistTag("", "全部")
    }
}
