/*
 * Draws a two-pane TV settings page: a left list of sections, each with a one-line summary of its
 * current value, and a right list holding the rows of the selected section. `SettingsViewModel`
 * and `PlayerViewModel` flows are collected as Compose state, and each row reads that state and
 * calls back into a view model, which sends out a new state that redraws the row. Each section's
 * rows come from a `LazyListScope` builder that adds keyed items made of the shared `IOSGroup`,
 * `IOSDivider`, `SwitchRow`, `NavRow` and `StepperRow` composables. The update group keeps its own
 * download progress, file and error in remembered local state, and the QR dialog shows whenever
 * the shared `showQr` flag is set.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.jaltalix.music.data.VeilPreferences
import com.jaltalix.music.data.model.Quality
import com.jaltalix.music.ui.components.QrDialog
import com.jaltalix.music.ui.navigation.LocalNavBarFocus
import com.jaltalix.music.ui.viewmodel.FS_FONT_STEP_SP
import com.jaltalix.music.ui.viewmodel.FS_GAP_STEP_PCT
import com.jaltalix.music.ui.viewmodel.FS_TRACKING_STEP
import com.jaltalix.music.ui.viewmodel.FsStyle
import com.jaltalix.music.ui.viewmodel.LyricFontChoice
import com.jaltalix.music.ui.viewmodel.NowPlayingBackground
import com.jaltalix.music.ui.viewmodel.ORB_SPEED_STEP
import com.jaltalix.music.ui.viewmodel.PlayerState
import com.jaltalix.music.ui.viewmodel.PlayerViewModel
import com.jaltalix.music.ui.viewmodel.SettingsUiState
import com.jaltalix.music.ui.viewmodel.SettingsViewModel
import com.jaltalix.music.ui.viewmodel.UpdateUiState
import com.jaltalix.music.util.GithubProxy
import com.jaltalix.music.util.UpdateChecker
import com.jaltalix.music.util.UpdatePreferences
import java.io.File
import kotlinx.coroutines.launch

/** Secondary text colour of list and settings rows. */
val VeilTextDim = Color(0xFF8E8E93)

/**
 * Veil-TV · 设置页
 *
 * 左侧是 [SettingsSection] 目录（名称 + 当前值摘要），右侧是所选分区的分组行。
 * 行的改动直接交给 [SettingsViewModel] / [PlayerViewModel]，由它们持久化并生效。
 */
@Composable
fun SettingsScreen(
    playerVm: PlayerViewModel,
    modifier: Modifier = Modifier,
    vm: SettingsViewModel = hiltViewModel(),
) {
    // Kept as State objects: WebServerSection and LyricsSection read .value at click time.
    val state = vm.state.collectAsState()
    val playerState = playerVm.stableState.collectAsState()
    // These are read through delegation, so each use sees the value most recently sent by the view
    // model's flow.
    val update by vm.update.collectAsState()
    val proxy by vm.proxy.collectAsState()
    // This is passed as a `MutableState` rather than a `Boolean`, so `WebServerSection` and the
    // dialog at the end share one flag; dismissing the dialog clears it.
    val showQr = remember { mutableStateOf(false) }
    // `remember` keeps the chosen section across recompositions only; each new entry into the
    // screen starts again at AUDIO.
    var section by remember { mutableStateOf(SettingsSection.AUDIO) }
    val navBarFocus = LocalNavBarFocus.current
    // This is built once per view model instance; because it holds the `State` objects rather than
    // their values, state changes need no rebuild.
    val webServerSection = remember(vm) { WebServerSection(vm, state, showQr) }
    // This is keyed on `playerVm` for the same reason as the web server section above.
    val lyricsSection = remember(playerVm) { LyricsSection(playerVm, playerState) }

    Row(
        modifier = modifier.fillMaxSize().padding(top = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // ========= 左侧：目录 =========
        Column(Modifier.width(272.dp).fillMaxHeight().padding(start = 32.dp)) {
            Text("设置", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(14.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Keys are the enum names, so each entry keeps its identity. Only index 0 gets an
                // up-focus target, so pressing up from the top entry moves to the navigation bar.
                itemsIndexed(SettingsSection.entries, key = { _, s -> s.name }) { i, s ->
                    val p = playerState.value
                    // The summary reads the settings state and the player's lyric font size and
                    // line gap inside the item, so an entry redraws when either flow emits.
                    SectionItem(
                        label = s.label,
                        summary = s.summary(state.value, p.lyricFontSp, p.lyricLineGapPct),
                        selected = section == s,
                        upFocus = if (i == 0) navBarFocus else null,
                        onClick = { section = s },
                    )
                }
            }
        }

        Spacer(Modifier.width(24.dp))

        // ========= 右侧：所选分区 =========
        val s = state.value
        val p = playerState.value
        LazyColumn(
            Modifier.weight(1f).fillMaxHeight(),
            // A fresh list state per section, so each section opens at its top.
            state = remember(section) { LazyListState() },
            contentPadding = PaddingValues(end = 48.dp, bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The section description is always the first item on the right.
            item(key = "desc") { Text(section.desc, color = VeilTextDim, fontSize = 12.sp) }
            // Keys must be unique within one `LazyColumn`: "desc", "web" and "lyrics" sit beside
            // the keys that each builder adds.
            when (section) {
                SettingsSection.AUDIO -> audioItems(vm, s, playerVm, p)
                SettingsSection.SOURCE -> {
                    sourceItems(vm, s)
                    // The web server group follows the source items, while in PLAYBACK the lyrics
                    // group comes before the playback items.
                    item(key = "web") { with(webServerSection) { invoke() } }
                }
                SettingsSection.PLAYBACK -> {
                    item(key = "lyrics") { with(lyricsSection) { invoke() } }
                    playbackItems(playerVm, p)
                }
                SettingsSection.FS_LYRICS -> fsLyricsItems(playerVm, p)
                SettingsSection.ABOUT -> aboutItems(vm, s, update, proxy)
            }
        }
    }

    // The dialog encodes the URL the view model read last; the QR row refreshes it first.
    if (showQr.value) QrDialog(url = state.value.serverUrl, onDismiss = { showQr.value = false })
}

// ─────────────────────────────────────────────────────────────
//  分区内容
// ─────────────────────────────────────────────────────────────

private fun LazyListScope.audioItems(vm: SettingsViewModel, s: SettingsUiState, playerVm: PlayerViewModel, p: PlayerState) {
    item(key = "quality") {
        IOSGroup(header = "默认音质", footer = "下一首开始按这里的音质解析；音源没有这一档时自动降一档。") {
            // A divider is drawn before every row except the first, so no line appears above the
            // top row of the card.
            Quality.orderedHighToLow.forEachIndexed { i, q ->
                if (i > 0) IOSDivider()
                // The check mark follows `s.quality`; the fallback to a lower tier described in
                // the footer is not done here.
                NavRow(q.displayName, value = if (q == s.quality) "✓" else null, onClick = { vm.setQuality(q) })
            }
        }
    }
    item(key = "decode") {
        IOSGroup(header = "解码与换源") {
            // Changing the decoder rebuilds the player and resumes the current song where it was.
            SwitchRow("软件解码", "关闭后优先用硬件解码器", p.useSoftwareDecoder) {
                // The new value is the negation of the value shown, so it relies on `p` being
                // current when clicked. The volume row below instead calls a toggle that takes no
                // argument.
                playerVm.setUseSoftwareDecoder(!p.useSoftwareDecoder)
            }
            IOSDivider()
            SwitchRow("音量均衡", "各首歌响度拉到相近水平", p.volumeLeveling) { playerVm.toggleVolumeLeveling() }
            IOSDivider()
            // This one reads `s` from `SettingsUiState`, not the player state.
            SwitchRow("自动换源", "当前平台取不到时，到其它平台找同一首歌", s.toggleSource) {
                vm.setToggleSource(!s.toggleSource)
            }
            IOSDivider()
            SwitchRow("内置音源兜底", "脚本都解析失败时用内置解析", s.builtinFallback) {
                vm.setBuiltinFallback(!s.builtinFallback)
            }
            IOSDivider()
            SwitchRow("显示解析提示", "播放页显示这首歌由哪个音源解析", s.showResolveHint) {
                vm.setShowResolveHint(!s.showResolveHint)
            }
        }
    }
}

private fun LazyListScope.sourceItems(vm: SettingsViewModel, s: SettingsUiState) {
    item(key = "home") {
        IOSGroup(header = "首页数据源", footer = "发现页的推荐歌单与排行榜来自这里，切换后立即重新加载。") {
            VeilPreferences.HOME_SOURCES.forEachIndexed { i, src ->
                if (i > 0) IOSDivider()
                // Each source row shows a check only when it equals `s.homeSource`; the click
                // hands the source to the view model.
                NavRow(src.displayName, value = if (src == s.homeSource) "✓" else null, onClick = { vm.setHomeSource(src) })
            }
        }
    }
    item(key = "scripts") {
        IOSGroup(
            header = "音源脚本",
            footer = if (s.scripts.isEmpty()) "还没有音源脚本。打开下面的手机管理页导入。" else "开关一个脚本后重新加载全部音源。",
        ) {
            s.scripts.forEach { script ->
                // Coverage comes from the scripts that loaded; a script that did not load has none.
                val c = s.coverage[script.id]
                // The summary is chosen in order. With no coverage it shows the load error if
                // there is one, else "未加载" when enabled or "已停用" when not. With coverage but no
                // sources it shows "没有可用平台". Otherwise it shows the platform names joined by " ·
                // ", plus the top quality when known. For example, sources A and B with top
                // quality X give "A · B · 最高 X".
                val summary = when {
                    c == null -> script.loadError?.let { "加载失败：$it" } ?: if (script.enabled) "未加载" else "已停用"
                    c.sources.isEmpty() -> "没有可用平台"
                    else -> c.sources.joinToString(" · ") { it.displayName } +
                        (c.topQuality?.let { " · 最高 ${it.displayName}" } ?: "")
                }
                // A script is switched by its id with the negation of its shown state.
                SwitchRow(script.name, summary, script.enabled) { vm.setScriptEnabled(script.id, !script.enabled) }
                // The divider follows every script, including the last, so it also separates the
                // list from the restore row.
                IOSDivider()
            }
            // With no scripts the card holds only this row.
            NavRow("恢复内置音源", onClick = { vm.restoreBuiltIns() })
        }
    }
}

private fun LazyListScope.playbackItems(playerVm: PlayerViewModel, p: PlayerState) {
    item(key = "background") {
        IOSGroup(header = "播放页背景") {
            NowPlayingBackground.entries.forEachIndexed { i, b ->
                if (i > 0) IOSDivider()
                // Each background option shows its description as a subtitle and a check when it
                // is the current one.
                NavRow(b.label, value = if (b == p.nowPlayingBackground) "✓" else null, subtitle = b.desc,
                    onClick = { playerVm.setNowPlayingBackground(b) })
            }
        }
    }
    item(key = "visual") {
        IOSGroup(header = "动效与功耗") {
            // All rows in this group call toggle methods and pass no value.
            SwitchRow("动态封面", "有动态封面的歌播放时显示", p.motionArtworkEnabled) { playerVm.toggleMotionArtwork() }
            IOSDivider()
            SwitchRow("封面圆角", null, p.artworkRounded) { playerVm.toggleArtworkRounded() }
            IOSDivider()
            SwitchRow("播放页歌曲信息", null, p.showNowPlayingInfo) { playerVm.toggleNowPlayingInfo() }
            IOSDivider()
            SwitchRow("减少动效", "关闭大部分过渡动画", p.reduceMotion) { playerVm.toggleReduceMotion() }
            IOSDivider()
            SwitchRow("低功耗模式", "降低背景与律动的刷新频率", p.lowPowerMode) { playerVm.toggleLowPowerMode() }
            IOSDivider()
            SwitchRow("后台播放", "离开应用后继续播放", p.backgroundPlayEnabled) { playerVm.toggleBackgroundPlay() }
        }
    }
    item(key = "beat") {
        IOSGroup(header = "律动", footer = "律动强度依次 1.0 → 2.0 → 3.5；光球速度 0.1–2.0。") {
            // `%.1f` shows one decimal, so 1.0 reads "1.0×"; each press calls `stepBeatIntensity`,
            // which takes no value.
            NavRow("律动强度", value = "%.1f×".format(p.beatIntensity), onClick = { playerVm.stepBeatIntensity() })
            IOSDivider()
            StepperRow(
                "光球速度",
                "%.1f×".format(p.orbSpeed),
                onDec = { playerVm.nudgeOrbSpeed(-ORB_SPEED_STEP) },
                onInc = { playerVm.nudgeOrbSpeed(ORB_SPEED_STEP) },
            )
        }
    }
    item(key = "screensaver") {
        IOSGroup(header = "屏保", footer = "暂停后无操作到时间即进入屏保；依次 从不 → 5 → 10 → 20 → 30 分钟。") {
            NavRow(
                "进入屏保",
                value = if (p.screensaverTimeoutMin == 0) "从不" else "${p.screensaverTimeoutMin} 分钟后",
                onClick = { playerVm.stepScreensaverTimeout() },
            )
            IOSDivider()
            // This switch reads `p.screensaverKeepBackground` and calls a toggle that takes no
            // argument.
            SwitchRow("屏保保留背景", null, p.screensaverKeepBackground) { playerVm.toggleScreensaverKeepBackground() }
        }
    }
}

private fun LazyListScope.fsLyricsItems(playerVm: PlayerViewModel, p: PlayerState) {
    // Each `FsStyle` becomes its own item, keyed "fs_" plus the style name, so the keys stay
    // unique in the list.
    FsStyle.entries.forEach { style ->
        item(key = "fs_${style.name}") {
            // Every row below reads and writes the settings of this one style.
            val f = p.fsPrefs(style)
            IOSGroup(header = style.label, footer = style.desc) {
                // Each press moves to the next font and wraps after the last one.
                NavRow("字体", value = f.font.label, onClick = {
                    playerVm.setFsFont(style, LyricFontChoice.entries[(f.font.ordinal + 1) % LyricFontChoice.entries.size])
                })
                IOSDivider()
                // The font size and line gap are shown as they are stored, with a "sp" or "%"
                // suffix.
                StepperRow("字号", "${f.fontSp} sp",
                    onDec = { playerVm.nudgeFsFontSp(style, -FS_FONT_STEP_SP) }, onInc = { playerVm.nudgeFsFontSp(style, FS_FONT_STEP_SP) })
                IOSDivider()
                StepperRow("行距", "${f.lineGapPct}%",
                    onDec = { playerVm.nudgeFsLineGapPct(style, -FS_GAP_STEP_PCT) }, onInc = { playerVm.nudgeFsLineGapPct(style, FS_GAP_STEP_PCT) })
                IOSDivider()
                // The spacing value is divided by 100 and shown with two decimals, so 5 reads
                // "0.05 em".
                StepperRow("字间距", "%.2f em".format(f.letterSpacing / 100f),
                    onDec = { playerVm.nudgeFsLetterSpacing(style, -FS_TRACKING_STEP) }, onInc = { playerVm.nudgeFsLetterSpacing(style, FS_TRACKING_STEP) })
                // Only the paper styles have a light variant.
                if (style.hasPaper) {
                    IOSDivider()
                    SwitchRow("浅色纸面", null, f.light) { playerVm.setFsLight(style, !f.light) }
                }
            }
        }
    }
}

private fun LazyListScope.aboutItems(vm: SettingsViewModel, s: SettingsUiState, update: UpdateUiState, proxy: GithubProxy) {
    item(key = "device") {
        IOSGroup(header = "本机信息") {
            val d = s.deviceReport
            // Until the device report arrives, one placeholder row stands in for the whole list.
            if (d == null) {
                NavRow("设备", value = "读取中…")
            } else {
                // There are eight label and value pairs. These `NavRow`s have no click, so they
                // are display-only but still take focus for D-pad scrolling.
                listOf(
                    "设备" to d.model, "系统" to d.android, "ABI" to d.abi, "屏幕" to d.screen, "内存" to d.ram,
                    "音频输出" to d.output, "多声道直通" to d.passthrough, "音频解码器" to d.decoders,
                ).forEachIndexed { i, (k, v) ->
                    if (i > 0) IOSDivider()
                    NavRow(k, value = v)
                }
            }
        }
    }
    item(key = "update") { UpdateGroup(vm, update, proxy) }
}

/** 版本、检查更新（线路 + 测试版）、下载进度与安装。 */
@Composable
private fun UpdateGroup(vm: SettingsViewModel, update: UpdateUiState, proxy: GithubProxy) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is read from `UpdatePreferences` once, when the group enters composition; after that
    // the local value leads.
    var beta by remember { mutableStateOf(UpdatePreferences.betaEnabled(context)) }
    // Download state lives with this screen; leaving Settings cancels a running download.
    var progress by remember { mutableStateOf<Float?>(null) }
    var apk by remember { mutableStateOf<File?>(null) }
    var downloadError by remember { mutableStateOf<String?>(null) }

    IOSGroup(header = "更新", footer = update.message) {
        NavRow("当前版本", value = "v1.1")
        IOSDivider()
        SwitchRow("接收测试版", "检查时也算上预发布版本", beta) {
            // The local flag is flipped first, so `setBetaEnabled` then stores the new value.
            beta = !beta
            UpdatePreferences.setBetaEnabled(context, beta)
        }
        IOSDivider()
        // The check passes the current beta choice; the row shows "检查中…" while `update.checking`
        // is set.
        NavRow("检查更新", value = if (update.checking) "检查中…" else null, onClick = { vm.checkUpdate(beta) })
        val info = update.newRelease
        // The download row exists only while the view model reports a newer release.
        if (info != null) {
            IOSDivider()
            NavRow(
                "下载 v${info.version}",
                value = when {
                    apk != null -> "已下载，安装"
                    // The `?: 0f` is needed because a delegated `var` cannot be smart-cast after
                    // the null check.
                    progress != null -> "${((progress ?: 0f) * 100).toInt()}%"
                    downloadError != null -> "下载失败：$downloadError"
                    info.sizeBytes > 0 -> "%.1f MB".format(info.sizeBytes / 1048576f)
                    else -> null
                },
                subtitle = info.notes.takeIf { it.isNotBlank() },
                onClick = {
                    val file = apk
                    if (file != null) UpdateChecker.install(context, file)
                    else if (progress == null) scope.launch {
                        // Setting `progress` to 0 marks the download as running at once and clears
                        // any earlier failure from the label.
                        progress = 0f; downloadError = null
                        // The callback feeds each progress fraction into the label. On success the
                        // file is kept and installed; on failure its message is shown, or "网络不可用"
                        // when it has none.
                        UpdateChecker.download(context, info, proxy) { progress = it }
                            .onSuccess { apk = it; UpdateChecker.install(context, it) }
                            .onFailure { downloadError = it.message ?: "网络不可用" }
                        // Clearing `progress` after either outcome ends the running state. After a
                        // success, `apk` then takes priority in the label.
                        progress = null
                    }
                },
            )
        }
    }
    IOSGroup(header = "更新线路", footer = "检查和下载先走所选线路，失败时依次换其它线路。") {
        GithubProxy.entries.forEachIndexed { i, p ->
            if (i > 0) IOSDivider()
            // The selected proxy comes from the view model's flow, not from local state, so the
            // check moves only after `setUpdateProxy` sends the new value.
            NavRow(p.label, value = if (p == proxy) "✓" else null, subtitle = p.desc, onClick = { vm.setUpdateProxy(p) })
        }
    }
}

// ─────────────────────────────────────────────────────────────
//  目录条目与分组行
// ─────────────────────────────────────────────────────────────

@Composable
private fun SectionItem(label: String, summary: String, selected: Boolean, upFocus: FocusRequester?, onClick: () -> Unit) {
    // With no up target, `FocusRequester.Default` leaves the normal up-search in place; only the
    // first entry redirects it.
    Surface(
        onClick = onClick,
        modifier = Modifier.focusProperties { up = upFocus ?: FocusRequester.Default },
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Color(0xFF2A2A31) else Color.Transparent,
            focusedContainerColor = Color(0xFF3A3A42),
        ),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The selected entry is marked by a red, semibold label and a filled background, while
            // the focused entry gets a lighter fill.
            Text(
                label, modifier = Modifier.weight(1f), fontSize = 14.sp,
                color = if (selected) Color(0xFFFA233B) else Color.White,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
            // The summary stays on one line and is cut with an ellipsis, so long values do not
            // push the label out.
            Text(summary, color = VeilTextDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** iOS-style group: a small header, rounded rows on a card, and an optional footer note. */
@Composable
fun IOSGroup(header: String, footer: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(header, color = VeilTextDim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 12.dp, bottom = 6.dp))
        // `clip` comes before `background`, so the card's fill is drawn with the rounded corners;
        // the other way round the fill would stay square.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFF1C1C1F)), content = content)
        // With no footer, nothing is added under the card.
        if (footer != null) {
            Text(footer, color = Color(0xFF6E6E73), fontSize = 11.sp, lineHeight = 16.sp,
                modifier = Modifier.padding(start = 12.dp, top = 6.dp, end = 12.dp))
        }
    }
}

/** Hairline between two rows of an [IOSGroup], inset from the start. */
@Composable
fun IOSDivider() {
    // The padding comes before `background`, so only the inset part is painted and the line starts
    // 16dp from the card's edge.
    Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(1.dp).background(Color(0x1FFFFFFF)))
}

/** Focusable row shell shared by the row kinds below. */
@Composable
private fun RowSurface(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // Rows are transparent until focused, and the focused row gets a darker fill.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = Color.White,
            focusedContainerColor = Color(0xFF2C2C32),
            focusedContentColor = Color.White,
        ),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

@Composable
private fun RowTitle(title: String, subtitle: String?, modifier: Modifier) {
    // The title keeps to one line and the subtitle to two, both cut with an ellipsis.
    Column(modifier) {
        Text(title, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (subtitle != null) {
            Text(subtitle, color = VeilTextDim, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A row whose click flips [checked]; [onToggle] does the flip. */
@Composable
fun SwitchRow(title: String, subtitle: String?, checked: Boolean, onToggle: () -> Unit) {
    RowSurface(onToggle) {
        RowTitle(title, subtitle, Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        // The track is 24dp high with 3dp padding, leaving 24 − 2 × 3 = 18dp, which is exactly the
        // knob size. The content alignment moves the knob to the end when checked.
        Box(
            Modifier.width(40.dp).height(24.dp).clip(RoundedCornerShape(12.dp))
                .background(if (checked) Color(0xFF30D158) else Color(0xFF3A3A3F)).padding(3.dp),
            contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            Box(Modifier.size(18.dp).clip(CircleShape).background(Color.White))
        }
    }
}

/**
 * A row with a value on the right. With [onClick] it is an action (and shows ›); without it the
 * row only shows [value] but still takes focus, so the D-pad can scroll through it.
 */
@Composable
fun NavRow(title: String, value: String? = null, subtitle: String? = null, onClick: (() -> Unit)? = null) {
    // A null click becomes an empty lambda, so the surface still takes focus; the "›" marker is
    // drawn only when a real action is given.
    RowSurface(onClick ?: {}) {
        RowTitle(title, subtitle, Modifier.weight(1f))
        if (value != null) {
            Spacer(Modifier.width(12.dp))
            // The value is capped at 420dp wide and two lines, so a long value cannot push the
            // title out.
            Text(value, color = VeilTextDim, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 420.dp))
        }
        if (onClick != null) Text("  ›", color = VeilTextDim, fontSize = 16.sp)
    }
}

/** A row with − and + buttons around [value]. */
@Composable
fun StepperRow(title: String, value: String, onDec: () -> Unit, onInc: () -> Unit) {
    // This is a plain `Row`, not a `Surface`, so only the two step buttons take focus.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
        StepButton("−", onDec)
        // The value has a fixed 88dp width, so the buttons stay put as the text length changes.
        Text(value, color = Color.White, fontSize = 13.sp, modifier = Modifier.width(88.dp).padding(horizontal = 8.dp),
            textAlign = TextAlign.Center)
        StepButton("+", onInc)
    }
}

@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    // The button's colours flip to white with black text when focused.
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color(0xFF2C2C32),
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
    ) {
        Text(label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
    }
}
