/*
 * Draws the library screen as two side-by-side columns, with playlists on the left and the songs
 * of the selected playlist on the right. LibraryViewModel's state supplies the lists, the
 * selection and the songs. PlayerViewModel's stableState supplies the current song and play flag,
 * which only decorate the track rows. Clicks and long presses call back into the two view models,
 * and nothing here changes that state directly. D-pad focus is wired by hand: up from the first
 * playlist goes to the nav bar, down from play-all scrolls to and focuses the first track, and up
 * from that track returns to play-all.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.jaltalix.music.data.store.LocalList
import com.jaltalix.music.ui.navigation.LocalNavBarFocus
import com.jaltalix.music.ui.viewmodel.LibraryViewModel
import com.jaltalix.music.ui.viewmodel.PlayerViewModel
import kotlinx.coroutines.launch

/**
 * Veil-TV · 音乐库页
 *
 * 多歌单 + 选中歌单听歌 + 默认「我喜欢」。
 *   左侧歌单列表 + 右侧选中歌单的歌曲列表。
 */
@Composable
fun LibraryScreen(
    playerVm: PlayerViewModel,
    modifier: Modifier = Modifier,
    vm: LibraryViewModel = hiltViewModel(),
) {
    // Each new emission recomposes the screen, so lists, selectedId, selected and songs below
    // always reflect the latest view model state.
    val state by vm.state.collectAsState()
    // Used only to compare each row's song id with currentSong and to read isPlaying, so player
    // changes restyle rows without touching the list data.
    val playerState by playerVm.stableState.collectAsState()
    val navBarFocus = LocalNavBarFocus.current
    // Both requesters are remembered so the same instances survive recomposition, because the
    // header button and the first track row refer to each other through them.
    val playAllFocus = remember { FocusRequester() }
    val firstTrackFocus = remember { FocusRequester() }
    // Hoisted out of the LazyColumn so the play-all key handler can scroll the track list before
    // moving focus.
    val trackListState = rememberLazyListState()
    // The scope belongs to this composition, so a scroll-then-focus job still running when the
    // screen leaves is cancelled with it.
    val scope = rememberCoroutineScope()   // 播放全部 → 首曲：先滚到顶再聚焦

    Row(
        modifier = modifier.fillMaxSize().padding(top = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // ========= 左侧：歌单列表 =========
        Column(
            Modifier.width(232.dp).fillMaxHeight().padding(start = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("我的", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(14.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Keying by list id keeps focus and item state attached to the same playlist when
                // the list changes order; only the row at index 0 gets an up target, and the
                // others pass null and fall back to default focus search.
                itemsIndexed(state.lists, key = { _, l -> l.id }) { i, l ->
                    ListItem(
                        list = l,
                        selected = state.selectedId == l.id,
                        upFocus = if (i == 0) navBarFocus else null,
                        onClick = { vm.select(l.id) },
                        onLongClick = DeleteListAction(l, vm),
                    )
                }
                // ── 新建歌单（内联输入条） ──
                item(key = "new") {
                    // Plain remember inside a lazy item, so the open flag and the typed name last
                    // only while this item stays composed.
                    var open by remember { mutableStateOf(false) }
                    var name by remember { mutableStateOf("") }
                    if (!open) {
                        // Opening also clears name, so the input always starts empty even if
                        // earlier text was left behind.
                        Surface(
                            onClick = { open = true; name = "" },
                            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
                            colors = ClickableSurfaceDefaults.colors(containerColor = Color.Transparent),
                        ) {
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text("＋", color = Color(0xFFFA233B), fontSize = 13.sp)
                                Spacer(Modifier.width(8.dp))
                                Text("新建歌单", color = Color(0xFFD9DEE8), fontSize = 13.sp)
                            }
                        }
                    } else {
                        // 输入条：回车(Done)提交，「取消」收起。
                        Surface(
                            onClick = { },
                            modifier = Modifier.fillMaxWidth(),
                            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
                            colors = ClickableSurfaceDefaults.colors(
                                containerColor = Color(0xFF1B2030),
                                focusedContainerColor = Color(0xFF2A3240),
                            ),
                        ) {
                            // The surrounding Surface has an empty onClick, so pressing it does
                            // nothing; a playlist is only created through the keyboard's Done
                            // action.
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // On Done, a name that is empty or only whitespace skips
                                // createList but still closes the bar; other names are passed
                                // exactly as typed, e.g. " Rock " is sent with its spaces, and the
                                // placeholder shows only while name is fully empty.
                                BasicTextField(
                                    value = name,
                                    onValueChange = { name = it },
                                    singleLine = true,
                                    textStyle = androidx.compose.ui.text.TextStyle(color = Color.White, fontSize = 13.sp),
                                    cursorBrush = SolidColor(Color(0xFFFA233B)),
                                    keyboardOptions = KeyboardOptions(
                                        keyboardType = KeyboardType.Text,
                                        imeAction = ImeAction.Done,
                                    ),
                                    keyboardActions = KeyboardActions(
                                        onDone = {
                                            if (name.isNotBlank()) vm.createList(name)
                                            name = ""; open = false
                                        },
                                    ),
                                    modifier = Modifier.weight(1f),
                                    decorationBox = { inner ->
                                        if (name.isEmpty()) Text("歌单名…", color = Color(0xFF6E7685), fontSize = 13.sp)
                                        inner()
                                    },
                                )
                                Spacer(Modifier.width(6.dp))
                                // Cancel clears the text as well as closing, so reopening never
                                // shows the abandoned name.
                                Text("取消", color = Color(0xFF6E7685), fontSize = 11.sp,
                                    modifier = Modifier.clickable { name = ""; open = false }.padding(end = 4.dp))
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.width(24.dp))

        // ========= 右侧：歌曲列表（占满剩余空间） =========
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ── 歌单标题栏 ──
            Row(
                Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Falls back to the default title whenever no selected list object is available.
                val name = state.selected?.name ?: "我喜欢"
                Text(name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(12.dp))
                // The count comes from state.songs, the songs actually shown on the right, not
                // from the list object's own song list.
                Text("${state.songs.size} 首", color = Color(0xFF8E8E93), fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                // Both buttons, and so the play-all focus target, exist only when there are songs;
                // with an empty list nothing here is focusable.
                if (state.songs.isNotEmpty()) {
                    Surface(
                        onClick = { playerVm.playAlbum(state.songs, 0) },
                        modifier = Modifier
                            .focusRequester(playAllFocus)
                            .onKeyEvent {
                                // ▼ 跳到第一首：先滚回列表顶部，再把焦点交给首曲
                                if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionDown) {
                                    // Scrolling first matters because only a composed item has its
                                    // requester attached; if the first track had scrolled off
                                    // screen, requestFocus alone would have no target.
                                    scope.launch {
                                        trackListState.scrollToItem(0)
                                        firstTrackFocus.requestFocus()
                                    }
                                    // Consuming the key stops default focus search from also
                                    // moving focus down and racing the launched job.
                                    true
                                } else {
                                    // Key-up events and every other key fall through to normal
                                    // handling, so left, right and select keep working.
                                    false
                                }
                            },
                        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = Color(0xFFFA233B),
                        ),
                    ) {
                        Text(
                            "▶ 播放全部", color = Color.White, fontSize = 13.sp,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // Hands the whole current song list to the player for shuffled playback; the
                    // order shown on screen is not changed here.
                    Surface(
                        onClick = { playerVm.shufflePlayPlaylist(state.songs) },
                        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = Color(0xFF2C2C2E),
                        ),
                    ) {
                        Text(
                            "随机播放", color = Color.White, fontSize = 13.sp,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        )
                    }
                }
                // Keeps the header's right margin equal to the track list's 48dp end padding.
                Spacer(Modifier.width(48.dp))
            }
            Spacer(Modifier.height(10.dp))
            // The hint depends on selectedId: the "love" list gets the like-songs hint, and any
            // other list gets the generic empty message; the empty LazyColumn below is still
            // composed.
            if (state.songs.isEmpty()) {
                Text(
                    text = if (state.selectedId == "love")
                        "还没有喜欢的歌 —— 在播放页按 ··· 收藏"
                    else "这个歌单还是空的",
                    color = Color(0xFF6E6E73), fontSize = 13.sp,
                )
            }

            // The 110dp bottom padding lets the last rows scroll that far above the bottom edge of
            // the list.
            LazyColumn(
                Modifier.fillMaxSize(),
                state = trackListState,
                contentPadding = PaddingValues(start = 0.dp, top = 0.dp, end = 48.dp, bottom = 110.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // isCur matches by song id, so the highlight follows the player's current song
                // whichever playlist started it.
                itemsIndexed(state.songs, key = { _, song -> song.id }) { i, song ->
                    val isCur = playerState.currentSong?.id == song.id
                    // Clicking passes the full list plus the row index, e.g. the third row calls
                    // playAlbum(songs, 2); row 0 also carries firstTrackFocus and sends up presses
                    // back to play-all.
                    Surface(
                        onClick = { playerVm.playAlbum(state.songs, i) },
                        // 长按：从当前歌单移除这首
                        onLongClick = RemoveFromSelectedAction(vm, song),
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(
                                // 首曲：播放全部 ▼ 的落点，向上回到播放全部
                                if (i == 0) Modifier.focusRequester(firstTrackFocus).focusProperties { up = playAllFocus }
                                else Modifier
                            ),
                        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(6.dp)),
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = if (isCur) Color(0xFF203A5A) else Color.Transparent,
                            focusedContainerColor = Color(0xFF2A3242),
                        ),
                    ) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A current but paused song keeps its number and shows only the bold
                            // white styling; the ▶ marker needs both isCur and isPlaying, and
                            // numbers are one-based, so index 0 shows "1".
                            val isMyPlaying = isCur && playerState.isPlaying
                            Text(
                                if (isMyPlaying) "▶" else "${i + 1}",
                                color = if (isCur) Color.White else Color(0xFF6E7685),
                                fontSize = 14.sp,
                                fontWeight = if (isCur) FontWeight.Bold else FontWeight.Normal,
                                modifier = Modifier.width(28.dp),
                            )
                            Spacer(Modifier.width(8.dp))
                            // The weighted column takes whatever width is left after the number,
                            // so long titles and subtitles end with an ellipsis on one line.
                            Column(Modifier.weight(1f)) {
                                Text(song.title, color = Color.White, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                Spacer(Modifier.height(1.dp))
                                Text(song.subtitle, color = Color(0xFF8E8E93), fontSize = 10.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────
//  歌单条目
// ─────────────────────────────────────────────────────────────

@Composable
private fun ListItem(
    list: LocalList,
    selected: Boolean,
    upFocus: FocusRequester? = null,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Each playlist row is a clickable Surface; its fill shows the selected state and its focused
    // color shows D-pad focus, and the two are independent.
    Surface(
        onClick = onClick,
        modifier = Modifier.focusProperties {
            // FocusRequester.Default restores normal focus search, so only a row given an explicit
            // upFocus jumps outside the list.
            up = upFocus ?: FocusRequester.Default
        },
        onLongClick = onLongClick,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Color(0xFF2A2A31) else Color.Transparent,
            focusedContainerColor = Color(0xFF3A3A42),
        ),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The selected list is marked by red semibold text as well as the container fill; the
            // weight lets long names ellipsize before the count.
            Text(
                list.name,
                modifier = Modifier.weight(1f),
                color = if (selected) Color(0xFFFA233B) else Color.White,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // Shows the size of the list object's own songs, which can differ from the header
            // count built from state.songs.
            Text(list.songs.size.toString(), color = Color(0xFF6E6E73), fontSize = 12.sp)
        }
    }
}
