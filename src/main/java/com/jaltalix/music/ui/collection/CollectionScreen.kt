/*
 * Shows a collection as one lazy list: a header item with artwork, title, song count and Play All
 * / Shuffle buttons, then one row per song from the collection view model's state. Every playback
 * action calls playerVm.playAlbum with a song list and a start index, then openPlayer. Two
 * FocusRequesters and the shared list state move focus between Play All and the first track row:
 * DOWN from Play All focuses row 0 and scrolls to list item 1, and UP from row 0 scrolls back to
 * item 0 and refocuses Play All. PillButton wraps a TV Surface and can intercept the DOWN key.
 */
package com.jaltalix.music.ui.collection

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.jaltalix.music.ui.theme.VeilColors
import com.jaltalix.music.ui.viewmodel.PlayerViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Collection (album / playlist) screen as a LazyColumn: header, then one row per track. */
@Composable
fun CollectionScreen(
    title: String,
    artworkUrl: String,
    playerVm: PlayerViewModel,
    modifier: Modifier = Modifier,
    vm: CollectionViewModel = hiltViewModel(),
) {
    val state by vm.state.collectAsState()
    // Player state is read only to mark the row of the song that is currently playing.
    val playerState by playerVm.stableState.collectAsState()
    // Calling requestFocus on a FocusRequester that is not attached to a composed node throws, so
    // every focus request in this file is wrapped in runCatching and fails silently instead.
    val playAllFocus = remember { FocusRequester() }
    // Shared by the LazyColumn and the scroll calls, where index 0 is the header item and song i
    // sits at index i + 1.
    val listState = rememberLazyListState()
    // Coroutines launched here are cancelled when this composable leaves the composition.
    val scope = rememberCoroutineScope()
    val firstTrackFocus = remember { FocusRequester() }

    // Scrolls back to the top of the list, then hands focus to Play All.
    fun focusPlayAll() {
        // The list is scrolled first because the header may have been scrolled off and disposed,
        // which leaves playAllFocus unattached until it is composed again.
        scope.launch {
            runCatching { listState.animateScrollToItem(0) }
            delay(60)
            runCatching { playAllFocus.requestFocus() }
        }
    }

    // Park the initial focus on Play All once the songs are loaded.
    val hasSongs = state.songs.isNotEmpty()
    // Keyed on the boolean rather than the list, so the effect runs again only when the list
    // switches between empty and non-empty; growing from 10 to 12 songs does not steal focus back
    // to Play All.
    LaunchedEffect(hasSongs) {
        if (state.songs.isNotEmpty()) {
            delay(50)
            runCatching { playAllFocus.requestFocus() }
        }
    }

    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 48.dp, end = 48.dp, top = 24.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Header — artwork + title + meta.
        item(key = "header") {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(160.dp)
                        .clip(MaterialTheme.shapes.medium)
                        .background(VeilColors.BgCard),
                    contentAlignment = Alignment.Center,
                ) {
                    // An empty URL shows a note glyph in place of the artwork.
                    if (artworkUrl.isNotEmpty()) {
                        AsyncImage(artworkUrl, contentDescription = null, modifier = Modifier.fillMaxSize())
                    } else {
                        Text("♪", color = VeilColors.TextTertiary, fontSize = 64.sp)
                    }
                }
                Column(modifier = Modifier.padding(start = 28.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("COLLECTION", style = MaterialTheme.typography.labelSmall, color = VeilColors.TextTertiary, fontWeight = FontWeight.Bold)
                    Text(title, style = MaterialTheme.typography.displaySmall, color = VeilColors.TextPrimary, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    Text(
                        buildString {
                            // An empty list leaves the string empty, and 12 songs give "12 songs".
                            if (state.songs.isNotEmpty()) append("${state.songs.size} songs")
                        },
                        style = MaterialTheme.typography.labelMedium,
                        color = VeilColors.TextTertiary,
                    )
                    Spacer(Modifier.height(4.dp))
                    // Play All DOWN moves focus onto the first track row and scrolls it into view.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The click reads state.songs at click time and always starts at index 0.
                        PillButton(
                            "Play All",
                            filled = true,
                            onClick = { playerVm.playAlbum(state.songs, 0); playerVm.openPlayer() },
                            focusRequester = playAllFocus,
                            onDown = {
                                scope.launch {
                                    // Focus is requested before the scroll, so if row 0 is not
                                    // composed yet the request fails inside runCatching while the
                                    // scroll still runs.
                                    runCatching { firstTrackFocus.requestFocus() }
                                    runCatching { listState.animateScrollToItem(1) }
                                }
                            },
                        )
                        // shuffled() returns a new list, so the order in the view model's state
                        // stays the same and the shuffled copy starts at its own index 0.
                        PillButton("Shuffle", filled = false, onClick = { playerVm.playAlbum(state.songs.shuffled(), 0); playerVm.openPlayer() })
                    }
                }
            }
        }
        // Lazy list keys must be unique, so two entries with the same song id would fail at
        // runtime.
        itemsIndexed(state.songs, key = { _, song -> song.id }) { index, song ->
            val isCurrent = playerState.currentSong?.id == song.id && playerState.isPlaying
            Row(
                modifier = Modifier.height(52.dp).fillMaxWidth().padding(start = 8.dp, end = 8.dp)
                    .then(
                        if (index == 0) Modifier.focusRequester(firstTrackFocus) else Modifier,
                    )
                    .rowFocusable(
                        onSelect = { playerVm.playAlbum(state.songs, index); playerVm.openPlayer() },
                        // Up from the first track goes back to Play All.
                        onUp = if (index == 0) { { focusPlayAll() } } else null,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "${index + 1}",
                    modifier = Modifier.padding(end = 18.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = VeilColors.TextTertiary,
                )
                // Title and artist each take weight 1f and split the leftover width equally, while
                // the duration keeps its natural width.
                Text(song.title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = VeilColors.TextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(song.artistName, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = VeilColors.GrayMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(song.durationFormatted, style = MaterialTheme.typography.bodyMedium, color = VeilColors.TextTertiary)
                if (isCurrent) Text("  ▮", color = VeilColors.BluePrimary, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Collection "pill" button (fully rounded surface).
 *
 * An optional [onDown] is invoked on a D-pad DOWN key press, which is then consumed.
 */
@Composable
private fun PillButton(
    label: String,
    filled: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
    onDown: (() -> Unit)? = null,
) {
    // Without a requester an empty Modifier is used, so the Surface can still take focus through
    // normal D-pad search.
    val requestModifier = if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier
    val downModifier = if (onDown == null) Modifier else {
        // Only a KeyDown of DirectionDown calls onDown and returns true, which consumes the event
        // so the default focus search does not move focus as well. Key-up events and other keys
        // return false and pass through. The handler is rebuilt only when the onDown instance
        // changes.
        val handler: (androidx.compose.ui.input.key.KeyEvent) -> Boolean = remember(onDown) {
            { ev -> if (ev.type == KeyEventType.KeyDown && ev.key == Key.DirectionDown) { onDown(); true } else false }
        }
        Modifier.onKeyEvent(handler)
    }
    // The 50 is a percentage of the smaller side, so both ends become half circles at any height.
    val pillShape = RoundedCornerShape(50)
    // The filled flag chooses the normal and focused container colours, and an unfilled pill
    // switches to a white container with black text when focused.
    Surface(
        onClick = onClick,
        modifier = requestModifier.then(downModifier),
        shape = ClickableSurfaceDefaults.shape(pillShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color(if (filled) 0xFFFA233B else 0xFF2C2C2E),
            contentColor = Color.White,
            focusedContainerColor = if (filled) Color(0xFFFF3B30) else Color.White,
            focusedContentColor = if (filled) Color.White else Color.Black,
        ),
    ) {
        // The text padding alone sets the pill's size, since the Surface has no size modifier.
        Text(
            label,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 9.dp), // compact pills
        )
    }
}
