/*
 * Shows a dialog that adds one song to one of the library's user lists or to a newly created list.
 * AddToDialog reads userLists from the PlayerViewModel's library state and draws one ListRow per
 * list, followed by a create row. Each click is forwarded to addSongToList or createListWithSong
 * and then to onDismiss. ListRow is the shared focusable row for both kinds of entry. One
 * FocusRequester is attached to a single row, either the first list or, when there are no lists,
 * the create row, and focus is requested once after the dialog appears.
 */
package com.jaltalix.music.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import com.jaltalix.music.data.model.Song
import com.jaltalix.music.ui.viewmodel.PlayerViewModel

/**
 * "添加到歌单" dialog listing the user's own lists:
 *   - Clicking a list adds the current song to it (unless it is already there,
 *     which is marked with a check) and closes the dialog.
 *   - The "新建歌单" row at the bottom creates a new list named "歌单 N"
 *     containing the current song and closes the dialog.
 * The first row receives focus when the dialog opens.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun AddToDialog(
    playerVm: PlayerViewModel,
    song: Song,
    onDismiss: () -> Unit,
) {
    // collectAsState recomposes the dialog whenever the library state changes, so song counts and
    // check marks follow the view model.
    val libState by playerVm.libraryState.collectAsState()
    val lists = libState.userLists
    // remember keeps one requester across recompositions, so the LaunchedEffect and the row it is
    // attached to share the same object.
    val firstFocus = remember { FocusRequester() }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .width(420.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF1B1B1E))
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("添加到歌单", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(
                song.title,
                color = Color(0xFF8E8E93),
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // An empty library only adds this hint; the create row below is still shown and takes
            // the initial focus.
            if (lists.isEmpty()) {
                Text(
                    "还没有自建歌单。点下面的「新建歌单」直接建一个。",
                    color = Color(0xFF8E8E93),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
            }

            lists.forEachIndexed { idx, l ->
                val alreadyHas = l.songs.any { it.id == song.id }
                ListRow(
                    label = l.name,
                    hint = if (alreadyHas) "已在其中" else "${l.songs.size} 首",
                    onClick = {
                        if (!alreadyHas) playerVm.addSongToList(l.id, song)
                        onDismiss()
                    },
                    modifier = if (idx == 0) Modifier.focusRequester(firstFocus) else Modifier,
                    checked = alreadyHas,
                )
            }

            ListRow(
                label = "新建歌单",
                hint = "「歌单 ${lists.size + 1}」",
                icon = Glyph.ADD_TO,
                onClick = {
                    val base = "歌单 ${lists.size + 1}"
                    playerVm.createListWithSong(song, base)
                    onDismiss()
                },
                modifier = if (lists.isEmpty()) Modifier.focusRequester(firstFocus) else Modifier,
            )

            // Keyed on Unit, this runs once when the content enters composition. runCatching
            // swallows an exception from requestFocus, such as when no row has attached the
            // requester yet.
            LaunchedEffect(Unit) {
                runCatching { firstFocus.requestFocus() }
            }
        }
    }
}

/**
 * A full-width clickable row. A null hint hides the trailing text, a non-null icon adds a 24dp
 * leading slot, and checked adds a trailing check mark.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun ListRow(
    label: String,
    hint: String?,
    modifier: Modifier = Modifier,
    icon: Glyph? = null,
    checked: Boolean = false,
    onClick: () -> Unit,
) {
    // The container is transparent until focused and then turns dark grey, which is the row's only
    // selection cue under D-pad navigation.
    Surface(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = Color.White,
            focusedContainerColor = Color(0xFF303034),
            focusedContentColor = Color.White,
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Box(modifier = Modifier.width(24.dp), contentAlignment = Alignment.CenterStart) {
                    Icon(icon, size = 15.dp, tint = Color(0xFFC0C0C4))
                }
            }
            // weight(1f) gives the label all remaining width so a long name ellipsizes and the
            // hint and check stay at the right edge.
            Text(
                label,
                color = Color.White,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (hint != null) {
                Text(hint, color = Color(0xFF8E8E93), fontSize = 12.sp)
            }
            if (checked) {
                Spacer(Modifier.width(8.dp))
                Icon(Glyph.CHECK, size = 14.dp, tint = Color(0xFFFA233B))
            }
        }
    }
}
