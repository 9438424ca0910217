package com.jaltalix.music.data.model

import kotlinx.serialization.Serializable

/**
 * If sources is absent from the input, it decodes as an empty map instead of failing.
 */
@Serializable
data class ScriptCapabilities(
    val sources: Map<SourceID, SourceCapability> = emptyMap(),
)
