/*
 * Backs the settings screen with three StateFlows: settings UI state, update-check state and the
 * chosen GitHub download proxy. The settings state starts from current preference and web-server
 * values. Each setter then writes the preference or service first and copies the new value into
 * the state. The script list and per-script coverage are kept current by collectors started in
 * init, so script actions only call the store and let those flows refresh the UI. Update checks
 * run in viewModelScope, and the checking flag blocks a second check until a result replaces the
 * update state.
 */
package com.jaltalix.music.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jaltalix.music.BuildConfig
import com.jaltalix.music.data.VeilPreferences
import com.jaltalix.music.data.model.Quality
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.data.store.ScriptStore
import com.jaltalix.music.media.InAppWebServer
import com.jaltalix.music.source.SourceManager
import com.jaltalix.music.util.DeviceInfo
import com.jaltalix.music.util.GithubProxy
import com.jaltalix.music.util.UpdateChecker
import com.jaltalix.music.util.UpdatePreferences
import com.jaltalix.music.util.UpdateResult
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val prefs: VeilPreferences,
    private val scripts: ScriptStore,
    private val sources: SourceManager,
    private val webServer: InAppWebServer,
) : ViewModel() {

    /**
     * Seeded once from the current values; after that the setters keep these fields in step,
     * because the preference flows are not collected here.
     */
    private val _state = MutableStateFlow(
        SettingsUiState(
            homeSource = prefs.homeSource.value,
            quality = prefs.playQuality.value,
            toggleSource = prefs.toggleSource.value,
            builtinFallback = prefs.builtinFallback.value,
            showResolveHint = prefs.showResolveHint.value,
            serverUrl = webServer.serverUrl(),
            serverEnabled = webServer.isEnabled,
        ),
    )
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    /**
     * Starts with only the configuration flag, so the screen can tell before any check whether an
     * update source exists.
     */
    private val _update = MutableStateFlow(
        UpdateUiState(notConfigured = !UpdateChecker.isConfigured()),
    )
    val update: StateFlow<UpdateUiState> = _update.asStateFlow()

    // 当前更新检查使用的 GitHub 下载线路（持久化）
    private val _proxy = MutableStateFlow(UpdatePreferences.githubProxy(context))
    val proxy: StateFlow<GithubProxy> = _proxy.asStateFlow()

    /**
     * Each coroutine copies the latest state and replaces just its own field, so the others'
     * fields are kept.
     */
    init {
        // 订阅脚本列表
        viewModelScope.launch {
            scripts.scripts.collect { list ->
                _state.value = _state.value.copy(scripts = list)
            }
        }
        // 已生效音源集合 → 按脚本汇总覆盖度（平台范围 / 最高音质），用脚本自报的 sources。
        viewModelScope.launch {
            sources.loaded.collect { loaded ->
                val map = loaded.associate { ls ->
                    val caps = ls.capabilities.sources
                    // A platform counts only if the script declares the musicUrl action for it. A
                    // platform with only search actions is left out.
                    val platforms = SourceID.onlineSources.filter { caps[it]?.actions?.contains("musicUrl") == true }
                    // Takes the first quality in high-to-low order that any platform of the script
                    // offers. If one platform lists a high quality and another only a low one, the
                    // high one is reported.
                    val best = Quality.orderedHighToLow.firstOrNull { q -> caps.values.any { q in it.qualities } }
                    ls.script.id to ScriptCoverage(platforms, best)
                }
                _state.value = _state.value.copy(coverage = map)
            }
        }
        // 设备详情（一次性），采集失败时为 null
        viewModelScope.launch {
            // A failure in DeviceInfo.collect leaves deviceReport null instead of ending the
            // coroutine.
            _state.value = _state.value.copy(deviceReport = runCatching { DeviceInfo.collect(context) }.getOrNull())
        }
    }

    /** 切换更新检查下载线路（持久化并重置上次检查结果） */
    fun setUpdateProxy(p: GithubProxy) {
        // The proxy is stored before the reset, so a later checkUpdate reads the new route from
        // _proxy.
        _proxy.value = p
        UpdatePreferences.setGithubProxy(context, p)
        // 线路变了，清掉上次的检查结果/错误
        if (!_update.value.checking) _update.value = UpdateUiState()
    }

    /**
     * Writes the preference, then mirrors the same value into the UI state.
     */
    fun setHomeSource(source: SourceID) {
        prefs.setHomeSource(source)
        _state.value = _state.value.copy(homeSource = source)
    }

    fun setQuality(quality: Quality) {
        prefs.setPlayQuality(quality)
        _state.value = _state.value.copy(quality = quality)
    }

    fun setToggleSource(enabled: Boolean) {
        prefs.setToggleSource(enabled)
        _state.value = _state.value.copy(toggleSource = enabled)
    }

    fun setBuiltinFallback(enabled: Boolean) {
        prefs.setBuiltinFallback(enabled)
        _state.value = _state.value.copy(builtinFallback = enabled)
    }

    fun setShowResolveHint(enabled: Boolean) {
        prefs.setShowResolveHint(enabled)
        _state.value = _state.value.copy(showResolveHint = enabled)
    }

    /** 启用 / 禁用某个已导入脚本 */
    fun setScriptEnabled(id: String, enabled: Boolean) {
        // The UI state is not touched here; the changed list arrives through the scripts collector
        // in init.
        viewModelScope.launch { scripts.setEnabled(id, enabled) }
    }

    /** 删除已导入的脚本 */
    fun removeScript(id: String) {
        viewModelScope.launch { scripts.remove(id) }
    }

    /** 恢复内置脚本 */
    fun restoreBuiltIns() {
        viewModelScope.launch { scripts.restoreBuiltIns() }
    }

    /** 重读车机网页服务地址 */
    fun refreshServerUrl() {
        _state.value = _state.value.copy(serverUrl = webServer.serverUrl())
    }

    /** 应用车机网页服务开关，并把地址与开关状态回写到 UI */
    fun setWebServerEnabled(enabled: Boolean) {
        webServer.applyEnabled(enabled)
        // The URL is read again after applying, since it may change with the enabled state.
        _state.value = _state.value.copy(serverUrl = webServer.serverUrl(), serverEnabled = enabled)
    }

    fun checkUpdate(includeBeta: Boolean = false) {
        // Returns early while a check is running; the checking flag clears when any result or
        // failure replaces the update state.
        if (_update.value.checking) return
        if (!UpdateChecker.isConfigured()) {
            _update.value = UpdateUiState(message = "更新源未配置（发布仓库填好之后可用）", notConfigured = true)
            return
        }
        // Replaces the whole update state, so an earlier message or release is cleared while the
        // check runs.
        _update.value = UpdateUiState(checking = true)
        viewModelScope.launch {
            // The proxy is read once, when the check starts.
            UpdateChecker.check(includeBeta, _proxy.value)
                .onSuccess { result ->
                    _update.value = when (result) {
                        is UpdateResult.Newer -> UpdateUiState(
                            message = "发现新版本 v${result.info.version}",
                            newRelease = result.info,
                        )
                        // Reports the version of the running build, not a remote one.
                        UpdateResult.UpToDate -> UpdateUiState(message = "已是最新版本 v${BuildConfig.VERSION_NAME}")
                        UpdateResult.NoRelease -> UpdateUiState(
                            message = "仓库还没有发布 APK（example-owner/veil.music 暂无可下载版本）",
                        )
                    }
                }
                .onFailure { e ->
                    _update.value = UpdateUiState(
                        // 失败时带上当前下载线路
                        message = "检查失败：${e.message ?: "网络不可用"}（当前线路 ${_proxy.value.label}，可换一条再试）",
                    )
                }
        }
    }
}
