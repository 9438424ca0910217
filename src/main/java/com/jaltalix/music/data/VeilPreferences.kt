/*
 * Persists home source, playback quality and resolve toggles in SharedPreferences and exposes each
 * as a read-only StateFlow. Every backing flow is seeded once at construction from the stored
 * value, with a default when nothing is stored. Each setter writes asynchronously with apply and
 * then sets the flow, so collectors see the new value at once even before the disk write finishes.
 * As a singleton, one instance owns these flows for the whole app.
 */
package com.jaltalix.music.data

import android.content.Context
import com.jaltalix.music.data.model.Quality
import com.jaltalix.music.data.model.SourceID
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 轻量偏好存储，保存首页音源、默认音质和解析开关。 */
@Singleton
class VeilPreferences @Inject constructor(@ApplicationContext context: Context) {

    /**
     * Renaming this file name loses all previously saved settings.
     */
    private val preferences = context.getSharedPreferences("veil_prefs", Context.MODE_PRIVATE)

    // 首页音源
    private val _homeSource = MutableStateFlow(SourceID.fromKey(preferences.getString(KEY_HOME_SOURCE, null)) ?: DEFAULT_HOME_SOURCE)
    /**
     * If the stored key is missing or fromKey returns null, the source starts at
     * DEFAULT_HOME_SOURCE.
     */
    val homeSource: StateFlow<SourceID> = _homeSource.asStateFlow()

    // 默认播放音质，未设置时为 320K
    private val _playQuality = MutableStateFlow(Quality.fromKey(preferences.getString(KEY_PLAY_QUALITY, null)) ?: Quality.K320)
    /**
     * A missing or unrecognised stored key yields K320.
     */
    val playQuality: StateFlow<Quality> = _playQuality.asStateFlow()

    // 是否允许自动切换到其它音源
    private val _toggleSource = MutableStateFlow(preferences.getBoolean(KEY_TOGGLE_SOURCE, true))
    /**
     * Defaults to enabled when never saved.
     */
    val toggleSource: StateFlow<Boolean> = _toggleSource.asStateFlow()

    // 内置播放源兜底开关，默认关闭
    private val _builtinFallback = MutableStateFlow(preferences.getBoolean(KEY_BUILTIN_FALLBACK, false))
    /**
     * Defaults to disabled when never saved.
     */
    val builtinFallback: StateFlow<Boolean> = _builtinFallback.asStateFlow()

    // 是否显示解析提示
    private val _showResolveHint = MutableStateFlow(preferences.getBoolean(KEY_SHOW_HINT, true))
    /**
     * Defaults to enabled when never saved.
     */
    val showResolveHint: StateFlow<Boolean> = _showResolveHint.asStateFlow()

    /** 修改首页音源。 */
    fun setHomeSource(source: SourceID) { preferences.edit().putString(KEY_HOME_SOURCE, source.key).apply(); _homeSource.value = source }

    /** 修改默认播放音质。 */
    fun setPlayQuality(quality: Quality) { preferences.edit().putString(KEY_PLAY_QUALITY, quality.key).apply(); _playQuality.value = quality }

    /** 切换“自动音源切换”开关。 */
    fun setToggleSource(enabled: Boolean) { preferences.edit().putBoolean(KEY_TOGGLE_SOURCE, enabled).apply(); _toggleSource.value = enabled }

    /** 切换内置播放源兜底开关。 */
    fun setBuiltinFallback(enabled: Boolean) { preferences.edit().putBoolean(KEY_BUILTIN_FALLBACK, enabled).apply(); _builtinFallback.value = enabled }

    /** 切换解析提示开关。 */
    fun setShowResolveHint(enabled: Boolean) { preferences.edit().putBoolean(KEY_SHOW_HINT, enabled).apply(); _showResolveHint.value = enabled }

    /**
     * These keys are the persisted names, so changing one orphans the value already stored under
     * it.
     */
    companion object {
        private const val KEY_HOME_SOURCE = "home_source"
        private const val KEY_PLAY_QUALITY = "play_quality"
        private const val KEY_TOGGLE_SOURCE = "toggle_source"
        private const val KEY_BUILTIN_FALLBACK = "builtin_fallback"
        private const val KEY_SHOW_HINT = "show_resolve_hint"
        /**
         * Also serves as the construction-time fallback for homeSource.
         */
        val DEFAULT_HOME_SOURCE = SourceID.WY
        val HOME_SOURCES = SourceID.homePageOrder
    }
}
