package com.jaltalix.music.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Playback qualities. [key] is the lx quality name ('128k', '320k', 'flac', 'flac24bit') and the
 * serialized name; [displayName] starts with the short label, followed by a space and a note.
 */
@Serializable
enum class Quality(val key: String, val displayName: String) {
    @SerialName("128k") K128("128k", "128K 标准"),
    @SerialName("320k") K320("320k", "320K 高品质"),
    @SerialName("flac") FLAC("flac", "FLAC 无损"),
    @SerialName("flac24bit") FLAC24("flac24bit", "Hi-Res 24bit无损");

    companion object {
        /** The quality with [key], or null for a null or unknown key. */
        fun fromKey(key: String?): Quality? = entries.firstOrNull { it.key == key }

        val orderedHighToLow: List<Quality> = listOf(FLAC24, FLAC, K320, K128)
    }
}
