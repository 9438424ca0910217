package com.jaltalix.music.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If sources is absent from the input, it decodes as an empty map instead of failing.
 */
@Serializable
data class ScriptCapabilities(
    val sources: Map<SourceID, SourceCapability> = emptyMap(),
)

/** What a script offers for one platform, as its `inited` event declares it (`actions`, `qualitys`). */
@Serializable
data class SourceCapability(
    val actions: List<String> = emptyList(),
    @SerialName("qualitys") val qualities: List<Quality> = emptyList(),
)
