/*
 * Holds the settings screen's values in one immutable snapshot. Every field has a default, so the
 * class can be built with no arguments: 320 quality, all switches on, empty scripts, coverage and
 * server URL, and no device report.
 */
package com.jaltalix.music.ui.viewmodel

import com.jaltalix.music.data.VeilPreferences
import com.jaltalix.music.data.model.Quality
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.data.model.UserScript
import com.jaltalix.music.util.DeviceReport

data class SettingsUiState(
    val homeSource: SourceID = VeilPreferences.DEFAULT_HOME_SOURCE,
    val quality: Quality = Quality.K320,
    val toggleSource: Boolean = true,
    val builtinFallback: Boolean = true,
    val showResolveHint: Boolean = true,
    val scripts: List<UserScript> = emptyList(),
    val coverage: Map<String, ScriptCoverage> = emptyMap(),
    val serverUrl: String = "",
    val serverEnabled: Boolean = true,
    val deviceReport: DeviceReport? = null,
)
