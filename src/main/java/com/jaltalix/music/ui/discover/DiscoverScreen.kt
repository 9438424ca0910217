/*
 * Builds the discover page from DiscoverViewModel's state flow: a header, then either a loading
 * hint or an error with a retry, then an optional hero card and one horizontal shelf per section.
 * The backdrop from DiscoverPieces draws behind everything, using the hero's artwork. The hero and
 * every card call onOpenAlbum with their Album. Both the header button and the retry call
 * vm.refresh, so all loading stays in the view model.
 */
package com.jaltalix.music.ui.discover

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.jaltalix.music.data.model.Album

/**
 * 发现页: the home source's first songlist as the hero over its own artwork, then one shelf of
 * songlists and one of leaderboards. A card opens its collection through [onOpenAlbum]; the header
 * names the source and refreshes; loading and error show as text (the error with a retry).
 */
@Composable
fun DiscoverScreen(
    onOpenAlbum: (Album) -> Unit,
    vm: DiscoverViewModel = hiltViewModel(),
) {
    // Collected as Compose state, so each new value from vm.state recomposes the screen.
    val state by vm.state.collectAsState()
    Box(Modifier.fillMaxSize()) {
        // Placed first in the Box so the list draws above it. A null hero gives a null URL, and
        // the backdrop then draws nothing.
        albumBackdrop(state.hero?.artworkUrl)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 18.dp, bottom = 60.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Fixed keys let the LazyColumn keep item identity as the loading, error and hero
            // items come and go.
            item(key = "header") {
                Row(Modifier.fillMaxWidth().padding(horizontal = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("发现", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(14.dp))
                    Text(state.source.displayName, color = Color(0xFF8E8E93), fontSize = 14.sp, modifier = Modifier.weight(1f))
                    PillButton("刷新", onClick = vm::refresh)
                }
            }
            when {
                // Loading takes precedence: when both loading and error are set, only the hint
                // shows. Neither branch stops the hero and sections below, so whatever the state
                // still holds is listed under the message.
                state.loading -> item(key = "loading") { Hint("正在加载…") }
                state.error != null -> item(key = "error") {
                    Column(Modifier.padding(horizontal = 48.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // orEmpty only satisfies the nullable type, since this branch is reached
                        // with a non-null error.
                        Text(state.error.orEmpty(), color = Color(0xFFFF453A), fontSize = 14.sp)
                        // retryLabel needs a BoxScope receiver, which this Surface's content slot
                        // supplies.
                        Surface(
                            onClick = vm::refresh,
                            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
                            colors = ClickableSurfaceDefaults.colors(containerColor = Color(0xFF2C2C2E), focusedContainerColor = Color(0xFFFA233B)),
                            content = retryLabel,
                        )
                    }
                }
            }
            // The hero item exists only while state.hero is non-null. Its key stays fixed, so
            // replacing the hero album reuses the same item.
            state.hero?.let { hero ->
                item(key = "hero") {
                    // The horizontal padding sits inside the fixed 300dp height, so the card lines
                    // up with the header's 48dp inset. Focus enlarges it by 2%.
                    Surface(
                        onClick = { onOpenAlbum(hero) },
                        modifier = Modifier.fillMaxWidth().height(300.dp).padding(horizontal = 48.dp),
                        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(16.dp)),
                        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
                    ) {
                        // The hero is passed as a single-element list with index 0.
                        FeatureFlowPageContent(listOf(hero), 0)
                    }
                }
            }
            // Each section becomes one item keyed by its title. Two sections with the same title
            // would give duplicate keys, which LazyColumn rejects at runtime.
            state.sections.forEach { section ->
                item(key = "section-" + section.title) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            section.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 48.dp),
                        )
                        // The nested LazyRow scrolls on its own. Its 48dp content padding aligns
                        // the first card with the section title while still letting cards scroll
                        // to the screen edge.
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 48.dp),
                            horizontalArrangement = Arrangement.spacedBy(18.dp),
                        ) {
                            // Cards are keyed by album id, so one id appearing twice in a section
                            // would also be rejected as a duplicate key.
                            items(section.albums, key = { it.id }) { album ->
                                AlbumCard(album, onClick = { onOpenAlbum(album) })
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A square cover with the title and caption (play count, or "排行榜") below it. */
@Composable
private fun AlbumCard(album: Album, onClick: () -> Unit) {
    // The width is fixed to the 150dp cover, so the title wraps to at most two lines under it
    // instead of widening the shelf.
    Column(Modifier.width(150.dp)) {
        Surface(
            onClick = onClick,
            modifier = Modifier.size(150.dp),
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
            colors = ClickableSurfaceDefaults.colors(containerColor = Color(0xFF1C1C22), focusedContainerColor = Color(0xFF2C2C33)),
        ) {
            // Without artwork, a note glyph is centred in the cover through the Surface's
            // BoxScope.
            if (album.artworkUrl != null) {
                AsyncImage(
                    model = album.artworkUrl, contentDescription = album.title,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                )
            } else {
                Text("♪", color = Color(0xFF6E6E73), fontSize = 48.sp, modifier = Modifier.align(Alignment.Center))
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(album.title, color = Color.White, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The caption line is left out when playCount is null, so cards in one row can differ in
        // height.
        album.playCount?.let { Text(it, color = Color(0xFF8E8E93), fontSize = 11.sp, maxLines = 1) }
    }
}

/**
 * A rounded pill with the same dark-to-red focus colours as the retry surface. It backs the
 * header's refresh button.
 */
@Composable
private fun PillButton(label: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(containerColor = Color(0xFF2C2C2E), focusedContainerColor = Color(0xFFFA233B)),
    ) {
        Text(label, color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
    }
}

/**
 * Grey message text with the header's 48dp inset, used for the loading state.
 */
@Composable
private fun Hint(text: String) {
    Text(text, color = Color(0xFF8E8E93), fontSize = 14.sp, modifier = Modifier.padding(horizontal = 48.dp))
}
