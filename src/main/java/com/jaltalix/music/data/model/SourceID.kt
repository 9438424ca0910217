package com.jaltalix.music.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The music platforms. [key] is the platform's short key as lx scripts, Veil ids and the catalog
 * paths use it; it is also the serialized name, so a script's `sources` map decodes by key.
 */
@Serializable
enum class SourceID(val key: String, val displayName: String) {
    @SerialName("kw") KW("kw", "酷我"),
    @SerialName("kg") KG("kg", "酷狗"),
    @SerialName("tx") TX("tx", "QQ音乐"),
    @SerialName("wy") WY("wy", "网易云"),
    @SerialName("mg") MG("mg", "咪咕");

    companion object {
        /** The source with [key], or null for a null or unknown key. */
        fun fromKey(key: String?): SourceID? = entries.firstOrNull { it.key == key }

        /** Platforms with a built-in catalog (songlists, boards, search), in the order the UI lists them. */
        val homePageOrder: List<SourceID> = listOf(WY, TX, KG, KW)

        /** Every platform a user script may declare. */
        val onlineSources: List<SourceID> = entries.toList()
    }
}
