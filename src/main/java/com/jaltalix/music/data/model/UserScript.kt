package com.jaltalix.music.data.model

import kotlinx.serialization.Serializable

/**
 * An installed lx custom source script, as ScriptStore keeps it in its index; the code itself
 * lives in a file of its own. [builtin] marks the ones shipped as app assets; [loadError] says why
 * the last load failed, null when it loaded or is disabled.
 */
@Serializable
data class UserScript(
    val id: String,
    val name: String,
    val description: String = "",
    val version: String = "",
    val author: String = "",
    val builtin: Boolean = false,
    val enabled: Boolean = true,
    val loadError: String? = null,
)
