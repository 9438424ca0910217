/*
 * Builds a TV search page that renders SearchViewModel state: a source filter row, a query field,
 * one status line and a list of result rows. Every keystroke goes to vm.setQuery, and the field
 * shows only what state.query holds. The keyboard's search action or a hot-keyword tap triggers
 * vm.search, and the page redraws from the new state. Each result row sends its taps to
 * PlayerViewModel, and that model's state is read only to mark the song now playing. SourceChip
 * serves both as the filter pill and as the pills on each row.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.jaltalix.music.data.model.Song
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.ui.components.AddToDialog
import com.jaltalix.music.ui.viewmodel.PlayerState
import com.jaltalix.music.ui.viewmodel.PlayerViewModel
import com.jaltalix.music.ui.viewmodel.SearchViewModel

/**
 * 搜索页：
 *  - 顶部标题与平台 Chip 横向切换
 *  - 输入框按确认键收起键盘并搜索
 *  - 结果列表垂直滚动
 */
@Composable
fun SearchScreen(
    playerVm: PlayerViewModel,
    modifier: Modifier = Modifier,
    vm: SearchViewModel = hiltViewModel()
) {
    // Collecting as state recomposes the page on every emission. The fields read below are source,
    // query, loading, error, searched, hot and results.
    val state by vm.state.collectAsState()
    // This is passed unchanged to every row, so all rows recompose when the player state changes.
    val playerState by playerVm.stableState.collectAsState()

    // This local flag hides the placeholder while the user is entering text. Clicking or focusing
    // the field sets it to true, and only the keyboard search action sets it back to false. So a
    // focused field left empty keeps the placeholder hidden until a search runs.
    var editing by remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current

    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadHot() }

    Column(
        modifier
            .fillMaxSize()
            .padding(top = 18.dp)
    ) {
        // ── 顶部：标题 + 平台 Chip 行 ──
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 48.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("搜索", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(24.dp))
            // 全部
            SourceChip("全部", state.source == null) { vm.setSource(null) }
            // There is one chip per source, in homePageOrder. A chip is drawn as selected when its
            // source equals state.source, and the "全部" chip stands for null, meaning no source
            // filter.
            SourceID.homePageOrder.forEach { src ->
                Spacer(Modifier.width(8.dp))
                SourceChip(src.displayName, state.source == src) { vm.setSource(src) }
            }
        }

        Spacer(Modifier.height(16.dp))

        // ── 搜索输入框 ──
        Surface(
            onClick = { editing = true },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 48.dp),
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = Color(0xFF1C1C22),
                focusedContainerColor = Color(0xFF2C2C33)
            )
        ) {
            // TopStart alignment stacks the placeholder text and the input at the same corner, so
            // the hint sits where typed text will appear.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // For example, an empty query with editing false shows the hint. Typing one
                // character hides it, because query is no longer empty.
                if (state.query.isEmpty() && !editing) {
                    Text("输入歌名、歌手或专辑", color = Color(0xFF6E6E73), fontSize = 14.sp)
                }
                // The field is fully controlled by the view model. If setQuery leaves state.query
                // unchanged, the keystroke does not appear. In onSearch, editing is cleared and
                // the keyboard hidden before search starts. keyboardController can be null, hence
                // the safe call.
                BasicTextField(
                    value = state.query,
                    onValueChange = vm::setQuery,
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { if (it.isFocused) editing = true },
                    textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(
                        onSearch = {
                            editing = false
                            keyboardController?.hide()
                            vm.search()
                        }
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(Color(0xFFFA233B))
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // ── 状态提示行 ──
        when {
            // Only the first matching branch is shown, so loading wins over error and error wins
            // over hot keywords. For example, with loading true and an error set, only "正在搜索…"
            // appears.
            state.loading -> Text(
                "正在搜索…",
                modifier = Modifier.padding(horizontal = 48.dp),
                color = Color(0xFF8E8E93),
                fontSize = 13.sp
            )
            // The error text is shown as is, in red, in place of the hot keywords.
            state.error != null -> Text(
                state.error!!,
                modifier = Modifier.padding(horizontal = 48.dp),
                color = Color(0xFFFF453A),
                fontSize = 13.sp
            )
            // Hot keywords appear only before any search has been marked done and only when the
            // list is non-empty. Once searched is true, this row is gone.
            !state.searched && state.hot.isNotEmpty() -> {
                Text(
                    "热门搜索",
                    modifier = Modifier.padding(horizontal = 48.dp),
                    color = Color(0xFF8E8E93),
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(8.dp))
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 48.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Each keyword is its own key, so the hot list must not hold duplicates;
                    // Compose rejects repeated keys in a lazy list. A tap first writes the keyword
                    // into the query, then starts the search.
                    items(state.hot, key = { it }) { kw ->
                        Surface(
                            onClick = { vm.setQuery(kw); vm.search() },
                            shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(50)),
                            colors = ClickableSurfaceDefaults.colors(
                                containerColor = Color(0xFF1F2226),
                                focusedContainerColor = Color(0xFFFF375F)
                            )
                        ) {
                            Text(kw, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = Color.White, fontSize = 12.sp)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // The list takes all remaining height and scrolls on its own, below the fixed header,
        // field and status line.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 48.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Rows are keyed by song.id, so each id must appear once in results. The index passed
            // by itemsIndexed is not used.
            itemsIndexed(state.results, key = { _, song -> song.id }) { _, song ->
                SearchSongRow(song, playerVm, playerState)
            }
            // The empty message shows only when a search has been done, returned no songs and is
            // no longer loading. So it does not flash while a search is still running.
            if (state.searched && state.results.isEmpty() && !state.loading) {
                item(key = "empty") {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(40.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("没有匹配的结果", color = Color(0xFF7F828B), fontSize = 14.sp)
                    }
                }
            }
        }
    }
}

/**
 * Draws a pill-shaped clickable label. When selected it switches to a white container with black
 * semibold text; otherwise it has a dark container with gray text. Focus gives the same mid-gray
 * container in both states, so a focused selected chip shows its black text on gray. Row actions
 * pass selected as false, so they always use the unselected look.
 */
@Composable
private fun SourceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Color.White else Color(0xFF1C1C22),
            focusedContainerColor = Color(0xFF3A3A40)
        )
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            color = if (selected) Color.Black else Color(0xFFC7C7CC),
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

/**
 * One search result: the row plays the song (as a one-song queue) and opens the player; the two
 * pills after it add the song to the up-next queue or to one of the user's lists.
 */
@Composable
private fun SearchSongRow(song: Song, playerVm: PlayerViewModel, playerState: PlayerState) {
    // This is kept per row and only decides whether the add-to-list dialog is composed.
    var adding by remember { mutableStateOf(false) }
    // A null current song gives null, which is never equal to a song id, so no row is marked while
    // nothing is playing.
    val isCurrent = playerState.currentSong?.id == song.id
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The container is transparent until focus, and focusedScale 1f keeps the row at its
        // normal size when focused, so only the color changes. Playback starts before the player
        // is opened.
        Surface(
            onClick = { playerVm.playSong(song); playerVm.openPlayer() },
            modifier = Modifier.weight(1f),
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = Color.Transparent,
                focusedContainerColor = Color(0xFF2C2C33)
            ),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1f)
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weighted column takes the width left over after the duration, so the
                // duration stays at the right edge. Title and subtitle each cut to one line with
                // an ellipsis.
                Column(Modifier.weight(1f)) {
                    Text(
                        song.title, color = if (isCurrent) Color(0xFFFA233B) else Color.White,
                        fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    Text(song.subtitle, color = Color(0xFF8E8E93), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Text(song.durationFormatted, color = Color(0xFF8E8E93), fontSize = 12.sp)
            }
        }
        Spacer(Modifier.width(8.dp))
        // This reuses the filter pill as a plain action button. It adds the song to the queue
        // without starting playback.
        SourceChip("加入队列", false) { playerVm.addToQueue(song) }
        Spacer(Modifier.width(8.dp))
        SourceChip("加到歌单", false) { adding = true }
    }
    // The dialog is composed after the Row rather than inside it. onDismiss clears the flag, which
    // removes the dialog on the next recomposition.
    if (adding) AddToDialog(playerVm, song, onDismiss = { adding = false })
}
