/*
 * Builds the phone management group, with a switch that turns the web server on or off and a row
 * that opens the QR code. While the server is enabled, the switch shows the server URL. The QR
 * dialog is driven by showQr, a flag owned by the caller.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jaltalix.music.ui.viewmodel.SettingsUiState
import com.jaltalix.music.ui.viewmodel.SettingsViewModel

/** 手机管理页：开关 + 打开二维码。 */
class WebServerSection(
    private val vm: SettingsViewModel,
    private val state: State<SettingsUiState>,
    private val showQr: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val s = state.value
        IOSGroup(
            header = "手机管理",
            footer = "电视遥控器上没法粘贴大段脚本，所以音源用手机浏览器管理。",
        ) {
            SwitchRow(
                "手机管理页",
                if (s.serverEnabled) s.serverUrl else "关闭中，打开后可扫码进入",
                s.serverEnabled,
            ) { vm.setWebServerEnabled(!state.value.serverEnabled) }
            IOSDivider()
            NavRow(
                "打开二维码",
                onClick = {
                    if (!state.value.serverEnabled) vm.setWebServerEnabled(true)
                    vm.refreshServerUrl()
                    showQr.value = true
                },
            )
        }
    }
}
