/*
 * Draws the full player and its supporting pieces. NowPlayingScreen reads PlayerViewModel's stable
 * state plus a separate progress stream, and runs a 100 ms lyric clock and a one-second idle loop.
 * It feeds these into a left column (artwork, tags, transport) and a right pane that shows the
 * menu, the queue, a placeholder or the lyrics. Fullscreen lyrics and the screensaver are layered
 * on top. The rerun functions at the end replay several of these composables from saved arguments,
 * decoding packed Long colours and text units first.
 */
package com.jaltalix.music.ui.screens

import android.graphics.drawable.BitmapDrawable
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.palette.graphics.Palette
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.imageLoader
import coil.request.ImageRequest
import com.jaltalix.music.data.model.LyricLine
import com.jaltalix.music.data.model.Song
import com.jaltalix.music.media.BeatAnalyzer
import com.jaltalix.music.ui.components.AddToDialog
import com.jaltalix.music.ui.components.MotionArtwork
import com.jaltalix.music.ui.navigation.LocalNavBarHasFocus
import com.jaltalix.music.ui.player.fullscreen.InkScrollFx
import com.jaltalix.music.ui.player.fullscreen.TrackBedFx
import com.jaltalix.music.ui.player.fullscreen.activeIndex
import com.jaltalix.music.ui.viewmodel.FsStyle
import com.jaltalix.music.ui.viewmodel.FsStylePrefs
import com.jaltalix.music.ui.viewmodel.LibraryViewModel
import com.jaltalix.music.ui.viewmodel.LyricFontChoice
import com.jaltalix.music.ui.viewmodel.NavigationViewModel
import com.jaltalix.music.ui.viewmodel.NowPlayingBackground
import com.jaltalix.music.ui.viewmodel.PlayerState
import com.jaltalix.music.ui.viewmodel.PlayerViewModel
import com.jaltalix.music.ui.viewmodel.RepeatMode
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * After this many milliseconds without navigation, the idle loop hides the transport chrome, but
 * only while playing with no menu or queue open.
 */
private const val CHROME_HIDE_MS = 8_000L
private val Accent = Color(0xFFFA233B)

/**
 * The full player: artwork, title, artist and tags, progress and the transport on the left; the
 * lyrics (or, toggled by the panel button / [NavigationViewModel.toggleQueuePanel], the up-next
 * queue) on the right, over a background from the artwork's colours. The Menu key on a transport
 * button, or holding play, opens the settings rows (shuffle, repeat, sleep timer, lyric offset,
 * fullscreen lyric styles, add to list, volume levelling); back closes a menu or fullscreen
 * lyrics first. Without D-pad use the transport fades after a while, and the screensaver shows
 * after the chosen number of idle minutes.
 */
@Composable
fun NowPlayingScreen(
    vm: PlayerViewModel,
    navigationViewModel: NavigationViewModel,
    nowPlayingPlayFocus: FocusRequester,
) {
    val s by vm.stableState.collectAsState()
    // Progress is mapped out of vm.state rather than stableState and starts at 0 until the first
    // value arrives. remember(vm) keeps the same mapped flow across recompositions, so collection
    // is not restarted.
    val progressMs by remember(vm) { vm.state.map { it.progressMs } }.collectAsState(0L)
    val song = s.currentSong
    val navBarHasFocus = LocalNavBarHasFocus.current

    // Marks the player visible while this screen is composed. The returned
    // NowPlayingVisibilityReset is the result whose dispose runs when the screen leaves
    // composition or vm changes.
    DisposableEffect(vm) {
        vm.setNowPlayingVisible(true)
        NowPlayingVisibilityReset(vm)
    }
    // Runs once on entry, passing whether the nav bar holds focus along with the play button's
    // requester.
    LaunchedEffect(Unit) { requestPlayFocus(navBarHasFocus, nowPlayingPlayFocus) }

    // Lyric clock: player position plus the lyric offset, refreshed ten times a second.
    val liveProgress = remember(vm) { { vm.player.currentPosition + vm.state.value.lyricsOffsetMs } }
    val lyricClock = remember { mutableLongStateOf(0L) }
    // The polling loop lasts as long as the screen and restarts only if vm changes. The 100 ms
    // delay bounds how late a line change is noticed.
    LaunchedEffect(vm) { while (true) { lyricClock.longValue = liveProgress(); delay(100) } }
    val lyrics = s.lyrics
    // Derived, so the screen recomposes when the line changes, not on every clock tick.
    val activeLine by remember(lyrics) { derivedStateOf { activeIndex(lyrics, lyricClock.longValue) } }
    val currentLine by remember(lyrics) {
        derivedStateOf { activeLine.takeIf { it >= 0 && lyricClock.longValue < lyrics[it].endMs } ?: -1 }
    }
    // Converts a lyric timestamp back to player time by removing the offset, clamped at zero. With
    // an offset of 500, a line at 300 ms seeks to 0 rather than -200.
    val seekLyric: (Long) -> Unit = remember(vm) { { ms -> vm.player.seekTo((ms - vm.state.value.lyricsOffsetMs).coerceAtLeast(0L)) } }

    // Artwork colours for the background and the lyric focus tint.
    val context = LocalContext.current
    // Holds Compose Colors typed as Any? so the list can be handed on as a MutableList<Any?>. The
    // effect below clears it at the start of each run, so a new song starts with no colours.
    val colors = remember { mutableStateListOf<Any?>() }
    LaunchedEffect(song?.artworkUrl) {
        colors.clear()
        val url = song?.artworkUrl ?: return@LaunchedEffect
        // Hardware bitmaps are disabled because Palette must read pixels, and the 96 px decode
        // keeps extraction cheap. A drawable that is not a BitmapDrawable ends the effect with the
        // list left empty.
        val image = context.imageLoader.execute(ImageRequest.Builder(context).data(url).allowHardware(false).size(96).build())
        val bitmap = (image.drawable as? BitmapDrawable)?.bitmap ?: return@LaunchedEffect
        // Palette generation runs on Dispatchers.Default, off the main thread.
        val swatches = withContext(Dispatchers.Default) { Palette.from(bitmap).generate().swatches }
        // With no swatches, maxOfOrNull is null and the list stays empty. Otherwise the largest
        // population is passed to sortedByArtworkPreference, and the first four results are kept.
        val maxPop = swatches.maxOfOrNull { it.population } ?: return@LaunchedEffect
        colors.addAll(swatches.sortedByArtworkPreference(FloatArray(3), maxPop).take(4).map { Color(it.rgb) })
    }
    // The lyric tint is the first artwork colour, or Accent while the list is empty. It is handed
    // on as the raw bits of Color.value.
    val primary = (colors.firstOrNull() as? Color ?: Accent).value.toLong()

    var queueOpen by remember { mutableStateOf(false) }
    // drop(1) ignores the first value the flow delivers. Each later emission flips queueOpen,
    // whatever that value is.
    LaunchedEffect(navigationViewModel) { navigationViewModel.toggleQueue.drop(1).collect { queueOpen = !queueOpen } }
    var menuOpen by remember { mutableStateOf(false) }
    var addToOpen by remember { mutableStateOf(false) }
    var fullscreen by remember { mutableStateOf<FsStyle?>(null) }
    // Each handler is enabled only while its state is set. The fullscreen handler is registered
    // later, so it takes the back press first when both are active.
    BackHandler(menuOpen) { menuOpen = false }
    BackHandler(fullscreen != null) { fullscreen = null }

    // Both timestamps and chromeVisible are handed to NowPlayingNavKeyListener. lastInteractionMs
    // drives the screensaver and lastNavMs drives the chrome.
    val lastInteractionMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val lastNavMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val chromeVisible = remember { mutableStateOf(true) }
    var screensaver by remember { mutableStateOf(false) }
    // rememberUpdatedState lets the endless loop below read the latest playing flag and timeout
    // without restarting.
    val isPlaying by rememberUpdatedState(s.isPlaying)
    val idleMin by rememberUpdatedState(s.screensaverTimeoutMin)
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            val now = System.currentTimeMillis()
            // This loop only ever sets chromeVisible to false; nothing in it sets it back.
            if (isPlaying && !menuOpen && !queueOpen && now - lastNavMs.longValue > CHROME_HIDE_MS) chromeVisible.value = false
            // Recomputed every second, so it also clears once a newer interaction is recorded. A
            // timeout of 0 disables it. For example, 5 minutes needs more than 300_000 ms since
            // the last interaction.
            screensaver = idleMin > 0 && now - lastInteractionMs.longValue > idleMin * 60_000L
        }
    }
    val navKeys = remember { NowPlayingNavKeyListener(lastInteractionMs, lastNavMs, chromeVisible) }
    // Motion is off when either reduce-motion or low-power mode is on.
    val motion = !s.reduceMotion && !s.lowPowerMode
    val menuFocus = remember { FocusRequester() }
    val queueFocus = remember { FocusRequester() }
    val activeLineFocus = remember { FocusRequester() }
    // Focus moves into the menu or the queue when it opens. Closing either one does not move focus
    // back here.
    LaunchedEffect(menuOpen) { if (menuOpen) requestMenuFocus(menuFocus) }
    LaunchedEffect(queueOpen) { if (queueOpen) requestMenuFocus(queueFocus) }
    // Remembered, so every button receives the same lambda instance on each recomposition.
    val openMenu = remember { { menuOpen = true } }

    // Preview handling sees every key before the children do, so any key ends the screensaver.
    // navKeys' Boolean result decides whether the event is consumed.
    Box(Modifier.fillMaxSize().background(Color.Black).onPreviewKeyEvent { e -> screensaver = false; navKeys(e) }) {
        // Drawn first, behind the content. The expanded argument is true while the chrome is
        // hidden.
        AmbientBackground(song?.title.orEmpty(), song?.artistName.orEmpty(), vm.beatAnalyzer, s.orbSpeed, s.nowPlayingBackground,
            motion, s.beatIntensity, s.isPlaying, !chromeVisible.value, colors)
        Row(Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 40.dp), horizontalArrangement = Arrangement.spacedBy(48.dp)) {
            Column(Modifier.weight(0.42f).fillMaxHeight(), verticalArrangement = Arrangement.Center) {
                Box(Modifier.size(240.dp).clip(RoundedCornerShape(if (s.artworkRounded) 16.dp else 0.dp)).background(Color(0xFF1C1C22)),
                    contentAlignment = Alignment.Center) {
                    val url = song?.artworkUrl
                    // The note glyph shows when there is no song or no artwork URL. Motion
                    // artwork, when enabled and available, is drawn over the still image inside
                    // the same clipped box.
                    if (song != null && url != null) NowPlayingSongImage(song, url) else Text("♪", color = Color(0xFF666666), fontSize = 64.sp)
                    val motionUrl = s.motionUrl
                    if (s.motionArtworkEnabled && motionUrl != null) MotionArtwork(motionUrl, play = s.isPlaying, modifier = Modifier.fillMaxSize())
                }
                Spacer(Modifier.height(20.dp))
                Text(song?.title ?: "未在播放", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (song != null) Box(Modifier.fillMaxWidth()) { NowPlayingArtistLabel(song) }
                // Null entries, such as a missing lyrics source, are dropped by MetaTags, which
                // then shows at most three tags.
                MetaTags(listOf(s.qualityLabel, s.qualityFormat, s.lyricsSource?.let { "歌词 · $it" }), 3, Color(0xFFDDDDDD), s.showNowPlayingInfo,
                    Color(0x22FFFFFF), Color(0x55FFFFFF), FontWeight.Medium, null, 0.02.em, 10.sp, 14.sp)
                (s.error ?: s.resolveHint ?: "加载中…".takeIf { s.isLoading })?.let { Text(it, color = Color(0xFF8B9098), fontSize = 11.sp, maxLines = 1) }
                // While the queue covers the lyrics, the active line is mirrored here. Clicking it
                // closes the queue, and holding it opens plain fullscreen lyrics. A line whose end
                // has passed is drawn as past.
                if (queueOpen && activeLine >= 0) {
                    LyricPreviewLine(lyrics[activeLine], currentLine == activeLine, currentLine != activeLine, { queueOpen = false }, { fullscreen = FsStyle.PLAIN },
                        s.lyricsScale, s.lyricLineGap, FontFamily.Default, Color.White, remember { FocusRequester() })
                }
                // Faded rather than removed, so the focused button keeps focus while hidden.
                Column(Modifier.alpha(if (chromeVisible.value) 1f else 0f)) {
                    Spacer(Modifier.height(14.dp))
                    ProgressLine(progressMs, s.durationMs)
                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        val hasQueue = s.queue.isNotEmpty()
                        // Prev and Next are enabled only with a non-empty queue. Holding them
                        // jumps 10 s back or forward, and only the backward jump is clamped at 0.
                        // The Menu key on any button opens the settings.
                        TransportButton(TransportIcon.Prev, remember(vm) { PlayerPrevAction(vm) }, hasQueue, false,
                            { vm.player.seekTo((vm.player.currentPosition - 10_000).coerceAtLeast(0)) }, openMenu, Modifier)
                        // Holding play also opens the menu. This button carries the requester used
                        // for initial focus, which is also passed to the queue panel.
                        TransportButton(if (s.isPlaying) TransportIcon.Pause else TransportIcon.Play, remember(vm) { PlayerTogglePlayPauseAction(vm) },
                            song != null, false, openMenu, openMenu, Modifier.focusRequester(nowPlayingPlayFocus))
                        TransportButton(TransportIcon.Next, remember(vm) { PlayerNextAction(vm) }, hasQueue, false,
                            { vm.player.seekTo(vm.player.currentPosition + 10_000) }, openMenu, Modifier)
                        // The panel button is always enabled and tinted while the queue is open.
                        // It acts on navigationViewModel; the toggleQueue collector above is what
                        // opens the panel.
                        TransportButton(TransportIcon.Panel, remember(navigationViewModel) { NavigationToggleQueuePanelAction(navigationViewModel) },
                            true, queueOpen, openMenu, openMenu, Modifier)
                    }
                }
            }
            Box(Modifier.weight(0.58f).fillMaxHeight()) {
                when {
                    // Priority order: menu, then queue, then the placeholder when there are no
                    // lyrics, then the lyric list. hiltViewModel() here supplies the
                    // LibraryViewModel used by the love row.
                    menuOpen -> NowPlayingMenu(vm, hiltViewModel(), s, menuFocus,
                        onFullscreen = { fullscreen = it; menuOpen = false }, onAddTo = { addToOpen = true; menuOpen = false })
                    queueOpen -> QueuePanel(vm, s.queue, s.queueIndex, s.userQueue, queueFocus, nowPlayingPlayFocus)
                    lyrics.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // Loading lyrics and missing lyrics share this placeholder: a
                        // white-to-accent-to-gold gradient with a dark glow on a transparent
                        // plate.
                        LyricPlaceholder(if (s.isLoading) "歌词加载中…" else "暂无歌词", 22f, 0.04f, 30f, Color.White, Accent, FontWeight.SemiBold,
                            FontFamily.Default, Color(0xFFFFC940), Color(0x66000000), Color.Transparent)
                    }
                    else -> LyricsPanel(lyrics, lyricClock, liveProgress, currentLine, activeLine, s.lyricsScale, s.lyricLineGap, s.lyricTracking,
                        primary, seekLyric, activeLineFocus)
                }
            }
        }
        // Fullscreen lyrics cover the whole screen, and exiting sets fullscreen back to null.
        fullscreen?.let { style ->
            FullscreenLyrics(style, s.fsPrefs(style), lyrics, activeLine, song, liveProgress, seekLyric) { fullscreen = null }
        }
        // The screensaver is suppressed while fullscreen lyrics show. Its background animates only
        // when the user keeps it and motion is allowed.
        if (screensaver && fullscreen == null) {
            Screensaver(song?.title.orEmpty(), song?.artistName.orEmpty(), vm.beatAnalyzer, s.orbSpeed, s.nowPlayingBackground,
                s.screensaverKeepBackground && motion, s.beatIntensity, s.isPlaying, true, colors)
        }
    }
    // Shown only with a current song; dismissing it clears addToOpen.
    if (addToOpen && song != null) AddToDialog(vm, song) { addToOpen = false }
}

/** The lyrics list: [LyricsItem] rows kept scrolled so the passed line sits three rows down. */
@Composable
private fun LyricsPanel(
    lyrics: List<LyricLine>, clock: State<Long>, liveProgress: () -> Long, currentLine: Int, activeLine: Int,
    fontScale: Float, lineGap: Float, letterSpacing: Int, motionPrimary: Long, onSeek: (Long) -> Unit, activeLineFocus: FocusRequester,
) {
    val listState = rememberLazyListState()
    // Keyed on lyrics, so a new lyric list starts again with firstLoad set to true.
    val firstLoad = remember(lyrics) { mutableStateOf(true) }
    val userScrolled = remember { mutableStateOf(false) }
    // Jumps without animation so the passed line sits three rows from the top. For example,
    // activeLine 10 scrolls to item 7, and -1 scrolls to 0. Clearing firstLoad afterwards
    // re-triggers the effect below.
    LaunchedEffect(lyrics) { listState.scrollToItem((activeLine - 3).coerceAtLeast(0)); firstLoad.value = false }
    // While a line has focus the user is browsing, so the list is not pulled back.
    LaunchedEffect(activeLine, firstLoad.value) { if (!userScrolled.value) scrollToPassedLyric(firstLoad, lyrics, activeLine, listState, userScrolled) }
    // hasFocus is true while any row inside the list is focused, which pauses the automatic
    // scrolling.
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize().onFocusChanged { userScrolled.value = it.hasFocus },
        contentPadding = PaddingValues(vertical = 120.dp),
    ) {
        items(lyrics.size) { idx ->
            LyricsItem(lyrics, idx, clock, liveProgress, currentLine, activeLine, fontScale, lineGap, letterSpacing, FontFamily.Default,
                motionPrimary, onSeek, activeLineFocus)
        }
    }
}

/** Up next (the user queue, reorderable) then the rest of the play queue after the current song. */
@Composable
private fun QueuePanel(vm: PlayerViewModel, queue: List<Song>, queueIndex: Int, userQueue: List<Song>, firstRowFocus: FocusRequester, leftFocus: FocusRequester) {
    // Index of the user-queue row being moved, or null. It is shared by all user-queue rows.
    val movingIdx = remember { mutableStateOf<Int?>(null) }
    // The rest of the queue after the current song. For example, queueIndex 2 in a 6-song queue
    // leaves songs 3 to 5.
    val rest = queue.drop(queueIndex + 1)
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        if (userQueue.isNotEmpty()) item(content = upNextLambda)
        // currentIndex -1 makes the row index the user-queue index, the range moveQueueItem accepts.
        items(userQueue.size) { i ->
            QueueItemContent(i, -1, userQueue, movingIdx, firstRowFocus, leftFocus, vm::playFromUserQueue, vm::moveQueueItem, userQueue, emptyList())
        }
        if (rest.isNotEmpty()) item(content = fromQueueLambda)
        // Rows map back to the full queue as queueIndex + 1 + i. The first-row requester goes to
        // these rows only when there is no user queue.
        items(rest.size) { i ->
            QueuePanelItems(i, rest, { vm.playFromQueue(queueIndex + 1 + it) }, leftFocus, firstRowFocus.takeIf { userQueue.isEmpty() })
        }
        // With both lists empty, a focusable message takes the first-row requester, so opening the
        // panel still has something to focus.
        if (userQueue.isEmpty() && rest.isEmpty()) item {
            Text("队列里没有下一首", color = Color(0xFF8B9098), fontSize = 13.sp,
                modifier = Modifier.padding(12.dp).focusRequester(firstRowFocus).focusable())
        }
    }
}

/** The settings rows of the player. */
@Composable
private fun NowPlayingMenu(
    vm: PlayerViewModel, library: LibraryViewModel, s: PlayerState, firstFocus: FocusRequester,
    onFullscreen: (FsStyle) -> Unit, onAddTo: () -> Unit,
) {
    // Stopping after the current song takes precedence over a timer. The remaining minutes round
    // up with a floor of 1; for example, 61_000 ms left gives 61_000 / 60_000 + 1 = 2.
    val sleep = when {
        s.sleepAfterSong -> "播完本首"
        s.sleepTimerEndsAt != null -> "${((s.sleepTimerEndsAt - System.currentTimeMillis()) / 60_000 + 1).coerceAtLeast(1)} 分钟后"
        else -> "关闭"
    }
    // Collected inside the menu, so toggling love updates this row. The song counts as loved when
    // its id is in the loved list; a missing list means not loved.
    val loved = vm.libraryState.collectAsState().value.loved?.songs.orEmpty().any { it.id == s.currentSong?.id }
    val rows = buildList<Triple<String, String, () -> Unit>> {
        add(Triple("随机播放", if (s.isShuffled) "开" else "关", vm::toggleShuffle))
        add(Triple("循环", when (s.repeatMode) { RepeatMode.Off -> "关闭"; RepeatMode.One -> "单曲"; RepeatMode.All -> "列表" }, vm::toggleRepeat))
        // A preset is ticked when the label starts with its minute count and a space. A 30-minute
        // timer with 20 minutes left shows "20 分钟后", so no preset is ticked.
        listOf(15, 30, 60).forEach { m -> add(Triple("$m 分钟后停止", if (sleep.startsWith("$m ")) "✓" else "", { vm.setSleepTimer(m) })) }
        add(Triple("播完本首后停止", if (s.sleepAfterSong) "✓" else "", vm::setSleepAfterSong))
        // The cancel row appears only while a timer or an after-song stop is set.
        if (sleep != "关闭") add(Triple("取消睡眠定时", sleep, vm::cancelSleepTimer))
        // Each step changes the offset by 500 ms. A larger offset makes liveProgress run ahead, so
        // lines appear earlier.
        add(Triple("歌词提前 0.5 秒", "${s.lyricsOffsetMs} ms", { vm.setLyricsOffset(s.lyricsOffsetMs + 500) }))
        add(Triple("歌词延后 0.5 秒", "${s.lyricsOffsetMs} ms", { vm.setLyricsOffset(s.lyricsOffsetMs - 500) }))
        FsStyle.entries.forEach { st -> add(Triple(st.label, st.desc, { onFullscreen(st) })) }
        if (s.currentSong != null) add(Triple("添加到歌单", "", onAddTo))
        if (s.currentSong != null) add(Triple("收藏", if (loved) "已收藏" else "", { library.toggleLove(s.currentSong) }))
        add(Triple("音量均衡", if (s.volumeLeveling) "开" else "关", vm::toggleVolumeLeveling))
    }
    LazyColumn(Modifier.fillMaxSize().background(Color(0xCC1C1C22), RoundedCornerShape(16.dp)), contentPadding = PaddingValues(12.dp)) {
        // Only the first row gets firstFocus, which the screen requests when the menu opens.
        itemsIndexed(rows) { i, (label, value, action) ->
            Surface(
                onClick = action,
                modifier = Modifier.fillMaxWidth().then(if (i == 0) Modifier.focusRequester(firstFocus) else Modifier),
                shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
                colors = ClickableSurfaceDefaults.colors(containerColor = Color.Transparent, contentColor = Color.White,
                    focusedContainerColor = Color.White, focusedContentColor = Color.Black),
                scale = ClickableSurfaceDefaults.scale(1.02f),
            ) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(label, modifier = Modifier.weight(1f), fontSize = 14.sp)
                    Text(value, fontSize = 12.sp, color = LocalContentColor.current.copy(alpha = 0.6f), maxLines = 1)
                }
            }
        }
    }
}

/** Fullscreen lyrics in [style] with its prefs; centre or back leaves, up/down in 全屏歌词 seek by line. */
@Composable
private fun FullscreenLyrics(
    style: FsStyle, prefs: FsStylePrefs, lyrics: List<LyricLine>, activeLine: Int, song: Song?,
    liveProgress: () -> Long, onSeek: (Long) -> Unit, onExit: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    // runCatching guards against requestFocus throwing when the requester is not yet attached to a
    // node.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Consumes only the key-up of centre or Enter, and exits then; other keys fall through.
    val exitKeys = Modifier.onKeyEvent { e ->
        (e.type == KeyEventType.KeyUp && (e.key == Key.DirectionCenter || e.key == Key.Enter)).also { if (it) onExit() }
    }
    Box(Modifier.fillMaxSize().background(Color.Black).focusRequester(focus)) {
        val title = song?.title.orEmpty()
        val artist = song?.artistName.orEmpty()
        when (style) {
            // The plain style's scrolling is driven here, and the list state is wrapped in a
            // remembered MutableState to fit the State parameter. Font size is scaled relative to
            // PLAIN_FONT_SP, and the line gap is a percentage, so 120 becomes 1.2.
            FsStyle.PLAIN -> {
                val listState = rememberLazyListState()
                LaunchedEffect(activeLine) { listState.animateScrollToItem(activeLine.coerceAtLeast(0)) }
                FullscreenPlainLyrics(lyrics, remember { mutableStateOf(listState) }, if (prefs.light) Color(0xFFF6F3EC) else Color(0xFF08080A),
                    { onSeek(it.startMs) }, onExit, prefs.fontSp / FsStylePrefs.PLAIN_FONT_SP.toFloat(), prefs.lineGapPct / 100f, prefs.font,
                    if (prefs.light) Color(0xFF14161A) else Color.White)
            }
            // INK and TRACK follow liveProgress themselves. They receive exitKeys and focusable so
            // that centre still leaves.
            FsStyle.INK -> InkScrollFx(lyrics, liveProgress, prefs.fontSp, prefs.font.fontFamily, prefs.lineGapPct, prefs.letterSpacing,
                title, artist, prefs.light, Modifier.fillMaxSize().then(exitKeys).focusable())
            FsStyle.TRACK -> TrackBedFx(lyrics, liveProgress, prefs.fontSp, prefs.font.fontFamily, prefs.lineGapPct, prefs.letterSpacing,
                title, artist, prefs.light, Modifier.fillMaxSize().then(exitKeys).focusable())
        }
    }
}

@Composable
private fun ProgressLine(progressMs: Long, durationMs: Long) {
    // A zero or negative duration shows an empty bar, and progress past the end is clamped to a
    // full bar.
    val fraction = if (durationMs > 0) (progressMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    Column(Modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(Color(0x33FFFFFF))) {
            Box(Modifier.fillMaxWidth(fraction).height(4.dp).background(Color.White))
        }
        Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
            Text(clock(progressMs), color = Color(0xFFAAAAAA), fontSize = 11.sp, modifier = Modifier.weight(1f))
            Text(clock(durationMs), color = Color(0xFFAAAAAA), fontSize = 11.sp)
        }
    }
}

/**
 * Minutes are not wrapped into hours; for example, 3_725_000 ms gives "62:05".
 */
private fun clock(ms: Long) = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

/**
 * A round transport button showing [icon]: white on dark, inverted while focused, tinted red
 * while [active] and dimmed (and inert) when not [enabled]. Holding centre calls [onLongClick],
 * the Menu key [onAltClick].
 */
@Composable
internal fun TransportButton(
    icon: TransportIcon,
    onClick: () -> Unit,
    enabled: Boolean,
    active: Boolean,
    onLongClick: () -> Unit,
    onAltClick: () -> Unit,
    modifier: Modifier,
) {
    // Play and Pause use the larger 64dp button and a 20dp icon inset.
    val big = icon == TransportIcon.Play || icon == TransportIcon.Pause
    // Disabled buttons stay focusable and only ignore clicks. Both key events of Menu are
    // consumed, but onAltClick fires only on key-up.
    Surface(
        onClick = { if (enabled) onClick() },
        onLongClick = { if (enabled) onLongClick() },
        modifier = modifier.size(if (big) 64.dp else 50.dp).onKeyEvent { e ->
            (e.key == Key.Menu).also { if (it && e.type == KeyEventType.KeyUp) onAltClick() }
        },
        shape = ClickableSurfaceDefaults.shape(CircleShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (active) Accent else Color(0x26FFFFFF),
            contentColor = if (enabled) Color.White else Color(0x55FFFFFF),
            focusedContainerColor = Color.White,
            focusedContentColor = if (active) Accent else Color.Black,
        ),
        scale = ClickableSurfaceDefaults.scale(1.1f),
    ) {
        val tint = LocalContentColor.current
        // Drawn with the current content colour, so the icon inverts together with the focused
        // colours.
        Canvas(Modifier.fillMaxSize().padding(if (big) 20.dp else 16.dp)) { drawTransportIcon(icon, tint) }
    }
}

private fun DrawScope.drawTransportIcon(icon: TransportIcon, color: Color) {
    val w = size.width
    val h = size.height
    // The triangle's base is at x = from and its tip at x = to, so from greater than to makes it
    // point left, as Prev does.
    fun triangle(from: Float, to: Float) = drawPath(Path().apply { moveTo(from, 0f); lineTo(to, h / 2); lineTo(from, h); close() }, color)
    when (icon) {
        TransportIcon.Play -> triangle(w * 0.12f, w)
        TransportIcon.Pause -> {
            drawRect(color, Offset(w * 0.12f, 0f), Size(w * 0.28f, h))
            drawRect(color, Offset(w * 0.6f, 0f), Size(w * 0.28f, h))
        }
        TransportIcon.Prev -> { drawRect(color, Offset.Zero, Size(w * 0.14f, h)); triangle(w, w * 0.14f) }
        TransportIcon.Next -> { triangle(0f, w * 0.86f); drawRect(color, Offset(w * 0.86f, 0f), Size(w * 0.14f, h)) }
        // Three bars, each 10% of the height, placed at 10%, 45% and 80%.
        TransportIcon.Panel -> for (i in 0..2) drawRect(color, Offset(0f, h * (0.1f + 0.35f * i)), Size(w, h * 0.1f))
    }
}

/**
 * Up to [count] of the non-null [items] as small outlined tags (e.g. quality, format, lyric
 * source) in [color] on [fill] with an [outline]; nothing when not [visible].
 */
@Composable
internal fun MetaTags(
    items: List<Any?>, count: Int, color: Color, visible: Boolean, fill: Color, outline: Color,
    weight: FontWeight?, family: FontFamily?, letterSpacing: TextUnit, fontSize: TextUnit, lineHeight: TextUnit,
) {
    if (!visible) return
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Nulls are dropped before count is applied, so a null entry does not use up a slot.
        items.filterNotNull().take(count).forEach { tag ->
            val shape = RoundedCornerShape(4.dp)
            Text(tag.toString(), Modifier.background(fill, shape).border(1.dp, outline, shape).padding(horizontal = 6.dp, vertical = 1.dp),
                color = color, fontSize = fontSize, fontWeight = weight, letterSpacing = letterSpacing, lineHeight = lineHeight, maxLines = 1,
                style = TextStyle(fontFamily = family))
        }
    }
}

/**
 * One lyric line as a button (shown under the artist while the queue covers the lyrics): full
 * [color] while [isActive], faded once [isPast]. Clicking calls [onClick], holding [onLongClick].
 */
@Composable
internal fun LyricPreviewLine(
    line: LyricLine, isActive: Boolean, isPast: Boolean, onClick: () -> Unit, onLongClick: () -> Unit,
    fontScale: Float, lineGap: Float, family: FontFamily, color: Color, focusRequester: FocusRequester,
) {
    Surface(
        onClick = onClick,
        onLongClick = onLongClick,
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp).focusRequester(focusRequester),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(containerColor = Color.Transparent, focusedContainerColor = Color(0x33FFFFFF)),
        scale = ClickableSurfaceDefaults.scale(1.02f),
    ) {
        // Opacity is 1 when active, 0.35 when past, and 0.6 otherwise. Sizes scale from 18sp, with
        // a 24sp line height that is also multiplied by lineGap.
        Text(line.text, Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = color.copy(alpha = if (isActive) 1f else if (isPast) 0.35f else 0.6f),
            fontSize = (18f * fontScale).sp, lineHeight = (24f * fontScale * lineGap).sp, maxLines = 2, style = TextStyle(fontFamily = family))
    }
}

/**
 * The 全屏歌词 style: big lines on [background] in [font]; the caller keeps [listState] scrolled
 * to the current line, which is the first visible one and drawn in full [color]. Up/down seek to
 * the previous/next line through [onSelect], centre calls [onClick].
 */
@Composable
internal fun FullscreenPlainLyrics(
    lines: List<LyricLine>, listState: State<LazyListState>, background: Color, onSelect: (LyricLine) -> Unit,
    onClick: () -> Unit, fontScale: Float, lineGap: Float, font: LyricFontChoice, color: Color,
) {
    val state = listState.value
    // The first visible item is treated as the current line, so up and down move relative to
    // whatever is scrolled to the top.
    val current = state.firstVisibleItemIndex
    Box(Modifier.fillMaxSize().background(background).onKeyEvent { e ->
        val step = when (e.key) { Key.DirectionUp -> -1; Key.DirectionDown -> 1; else -> 0 }
        when {
            // Up and down are consumed on both key events but seek only on key-down. At either end
            // getOrNull returns null, and nothing happens.
            step != 0 -> { if (e.type == KeyEventType.KeyDown) lines.getOrNull(current + step)?.let(onSelect); true }
            e.key == Key.DirectionCenter || e.key == Key.Enter -> { if (e.type == KeyEventType.KeyUp) onClick(); true }
            else -> false
        }
    }.focusable()) {
        // Shown over the empty list, at reduced opacity in the line colour.
        if (lines.isEmpty()) Text("暂无歌词", Modifier.align(Alignment.Center), color = color.copy(alpha = 0.45f), fontSize = 18.sp)
        LazyColumn(state = state, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 80.dp, vertical = 200.dp)) {
            itemsIndexed(lines) { i, line ->
                Text(line.text, Modifier.padding(vertical = (8f * lineGap).dp), color = color.copy(alpha = if (i == current) 1f else 0.35f),
                    fontSize = (32f * fontScale).sp, fontWeight = FontWeight.Bold, lineHeight = (42f * fontScale * lineGap).sp,
                    style = TextStyle(fontFamily = font.fontFamily))
            }
        }
    }
}

/**
 * A message in the lyrics area ("暂无歌词" …): [text] at [fontSize] sp with [letterSpacing] em and
 * [lineHeight] sp, filled with a gradient [from] → [via] → [to], a [glow] shadow, on a [plate].
 */
@Composable
internal fun LyricPlaceholder(
    text: String, fontSize: Float, letterSpacing: Float, lineHeight: Float, from: Color, via: Color,
    weight: FontWeight, family: FontFamily, to: Color, glow: Color, plate: Color,
) {
    BasicText(
        text,
        Modifier.background(plate, RoundedCornerShape(12.dp)).padding(horizontal = 16.dp, vertical = 8.dp),
        style = TextStyle(
            brush = Brush.linearGradient(listOf(from, via, to)), shadow = Shadow(glow, blurRadius = 12f),
            fontSize = fontSize.sp, letterSpacing = letterSpacing.em, lineHeight = lineHeight.sp, fontWeight = weight, fontFamily = family,
        ),
    )
}

/**
 * The player's background for [background]: DYNAMIC drifts soft orbs of the artwork [colors]
 * (Compose colours; a new [title]/[artist] brings new ones), PROJECTOR breathes two large blocks,
 * BLACK draws nothing. With [motionEnabled] the orbs move at [speed] and swell with the beat
 * energy of [analyzer] times [beatIntensity] while [playing]; [expanded] (chrome hidden) lights
 * them up more.
 */
@Composable
internal fun AmbientBackground(
    title: String, artist: String, analyzer: BeatAnalyzer, speed: Float, background: NowPlayingBackground,
    motionEnabled: Boolean, beatIntensity: Float, playing: Boolean, expanded: Boolean, colors: MutableList<Any?>,
) {
    if (background == NowPlayingBackground.BLACK) return
    // Also keyed on a snapshot of colors, so the palette refreshes when the artwork colours
    // arrive. An empty list falls back to Accent plus a blue.
    val palette = remember(title, artist, colors.toList()) { colors.filterIsInstance<Color>().ifEmpty { listOf(Accent, Color(0xFF3A6BD8)) } }
    val energy = analyzer.energy.collectAsState()
    // One cycle takes 24 s divided by speed, with speed floored at 0.1. For example, speed 2 gives
    // 12_000 ms and speed 0 gives 240_000 ms. Without motion, the phase stays at 0.
    val phase = if (motionEnabled) {
        rememberInfiniteTransition(label = "ambient").animateFloat(
            0f, 1f, infiniteRepeatable(tween((24_000 / speed.coerceAtLeast(0.1f)).toInt(), easing = LinearEasing)), label = "phase",
        )
    } else remember { mutableStateOf(0f) }
    // Hiding the chrome raises the orbs' centre opacity from 0.35 to 0.55.
    val glow = if (expanded) 0.55f else 0.35f
    Canvas(Modifier.fillMaxSize()) {
        // The beat swell scales the radii. For example, energy 0.8 at intensity 1 gives 0.8 × 0.15
        // = 0.12, a 12% larger radius.
        val beat = if (motionEnabled && playing) energy.value * beatIntensity * 0.15f else 0f
        val t = phase.value * 2f * PI.toFloat()
        // Orbs are spaced evenly around the cycle; with four colours their angle offsets are 0,
        // π/2, π and 3π/2.
        palette.forEachIndexed { i, c ->
            val a = t + i * 2f * PI.toFloat() / palette.size
            val center = if (background == NowPlayingBackground.PROJECTOR) {
                // Projector orbs sit alternately at 25% and 75% of the width, on the vertical
                // middle, so every third orb overlaps an earlier one.
                Offset(size.width * (0.25f + 0.5f * (i % 2)), size.height * 0.5f)
            } else {
                // The 1.3 factor on the vertical term keeps the orbs from tracing a plain ellipse.
                Offset(size.width * (0.5f + 0.32f * cos(a)), size.height * (0.5f + 0.3f * sin(a * 1.3f)))
            }
            // Projector radii breathe between 0.65 and 0.85 of the smaller side, while dynamic
            // orbs stay at 0.55, before the beat swell.
            val radius = size.minDimension * (if (background == NowPlayingBackground.PROJECTOR) 0.75f + 0.1f * sin(t * 2f + i) else 0.55f) * (1f + beat)
            drawCircle(Brush.radialGradient(listOf(c.copy(alpha = glow), Color.Transparent), center, radius), radius, center)
        }
        // A 35% black layer over all orbs keeps the text above readable.
        drawRect(Color.Black.copy(alpha = 0.35f))
    }
}

/**
 * The idle screen: the player background (when [keepBackground], else black) with [title] and
 * [artist] drifting slowly; otherwise the same arguments as [AmbientBackground].
 */
@Composable
internal fun Screensaver(
    title: String, artist: String, analyzer: BeatAnalyzer, speed: Float, background: NowPlayingBackground,
    keepBackground: Boolean, beatIntensity: Float, playing: Boolean, expanded: Boolean, colors: MutableList<Any?>,
) {
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Motion is forced on for this background; the caller already folds the motion setting
        // into keepBackground.
        if (keepBackground) AmbientBackground(title, artist, analyzer, speed, background, true, beatIntensity, playing, expanded, colors)
        // One loop takes 60 s divided by speed, with the same 0.1 floor. The text swings 160 dp
        // sideways and 90 dp vertically, at twice the frequency.
        val drift by rememberInfiniteTransition(label = "saver").animateFloat(
            0f, 1f, infiniteRepeatable(tween((60_000 / speed.coerceAtLeast(0.1f)).toInt(), easing = LinearEasing)), label = "drift",
        )
        val a = drift * 2f * PI.toFloat()
        Column(Modifier.align(Alignment.Center).offset(x = (160 * cos(a)).dp, y = (90 * sin(a * 2f)).dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = Color.White.copy(alpha = 0.85f), fontSize = 28.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(artist, color = Color.White.copy(alpha = 0.5f), fontSize = 16.sp, maxLines = 1)
        }
    }
}

// The *Rerun holders rerun these pieces with saved arguments: the compiled form
// passes the Composer and the changed flags, so each entry below runs the piece in that Composer.

@Suppress("UNCHECKED_CAST")
private fun rerun(composer: Composer, changed: Int, content: @Composable () -> Unit) = (content as (Composer, Int) -> Unit)(composer, changed)

/** A TextUnit from its packed bits: unit type (1 sp, 2 em) in the high word, the Float in the low word. */
private fun textUnitOf(bits: Long): TextUnit {
    // The low 32 bits hold the Float. For example, (1L shl 32) or 10f.toRawBits() decodes to
    // 10.sp.
    val v = Float.fromBits(bits.toInt())
    // Any other unit tag gives TextUnit.Unspecified.
    return when (bits ushr 32) { 1L -> v.sp; 2L -> v.em; else -> TextUnit.Unspecified }
}

/**
 * Each rerun entry rebuilds the composable call in a lambda and runs it in the given Composer,
 * passing force as its Int argument.
 */
internal fun rerunTransportButton(
    icon: TransportIcon, onClick: () -> Unit, enabled: Boolean, active: Boolean, onLongClick: () -> Unit, onAltClick: () -> Unit,
    modifier: Modifier, changed: Int, changed1: Int, composer: Composer, force: Int,
) = rerun(composer, force) { TransportButton(icon, onClick, enabled, active, onLongClick, onAltClick, modifier) }

internal fun rerunMetaTags(
    items: List<Any?>, count: Int, color: Long, visible: Boolean, fill: Long, outline: Long, weight: FontWeight?, family: FontFamily?,
    letterSpacing: Long, fontSize: Long, lineHeight: Long, changed: Int, changed1: Int, changed2: Int, composer: Composer, force: Int,
) = rerun(composer, force) {
    // Colours arrive as the raw Long of Color.value and are rebuilt bit for bit through ULong.
    MetaTags(items, count, Color(color.toULong()), visible, Color(fill.toULong()), Color(outline.toULong()), weight, family,
        textUnitOf(letterSpacing), textUnitOf(fontSize), textUnitOf(lineHeight))
}

internal fun rerunLyricPreviewLine(
    line: LyricLine, isActive: Boolean, isPast: Boolean, onClick: () -> Unit, onLongClick: () -> Unit, fontScale: Float, lineGap: Float,
    changed: Int, family: FontFamily, color: Long, requester: FocusRequester, changed1: Int, changed2: Int, changed3: Int,
    composer: Composer, force: Int,
) = rerun(composer, force) { LyricPreviewLine(line, isActive, isPast, onClick, onLongClick, fontScale, lineGap, family, Color(color.toULong()), requester) }

internal fun rerunFullscreenPlainLyrics(
    lines: List<LyricLine>, listState: State<LazyListState>, background: Color, onSelect: (LyricLine) -> Unit, onClick: () -> Unit,
    fontScale: Float, lineGap: Float, changed: Int, font: LyricFontChoice, color: Color, changed2: Int, changed3: Int, composer: Composer, force: Int,
) = rerun(composer, force) { FullscreenPlainLyrics(lines, listState, background, onSelect, onClick, fontScale, lineGap, font, color) }

internal fun rerunLyricPlaceholder(
    text: String, fontSize: Float, letterSpacing: Float, lineHeight: Float, from: Color, via: Color, weight: FontWeight, family: FontFamily,
    to: Color, glow: Color, plate: Color, changed: Int, changed1: Int, changed2: Int, composer: Composer, force: Int,
) = rerun(composer, force) { LyricPlaceholder(text, fontSize, letterSpacing, lineHeight, from, via, weight, family, to, glow, plate) }

internal fun rerunAmbientBackground(
    title: String, artist: String, analyzer: BeatAnalyzer, speed: Float, background: NowPlayingBackground, motionEnabled: Boolean,
    beatIntensity: Float, playing: Boolean, expanded: Boolean, colors: MutableList<Any?>, changed: Int, changed1: Int, composer: Composer, force: Int,
) = rerun(composer, force) { AmbientBackground(title, artist, analyzer, speed, background, motionEnabled, beatIntensity, playing, expanded, colors) }

internal fun rerunScreensaver(
    title: String, artist: String, analyzer: BeatAnalyzer, speed: Float, background: NowPlayingBackground, keepBackground: Boolean,
    beatIntensity: Float, playing: Boolean, expanded: Boolean, colors: MutableList<Any?>, changed: Int, changed1: Int, composer: Composer, force: Int,
) = rerun(composer, force) { Screensaver(title, artist, analyzer, speed, background, keepBackground, beatIntensity, playing, expanded, colors) }
