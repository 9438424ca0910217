package com.jaltalix.music.ui.viewmodel

import com.jaltalix.music.util.UpdateInfo

/** UI state of the self-update check. */
data class UpdateUiState(
    val checking: Boolean = false,
    val message: String? = null,
    val newRelease: UpdateInfo? = null,
    val notConfigured: Boolean = false,
)
