/*
 * Builds one focusable, clickable queue entry in a lazy list by taking the Song at idx, styling a
 * TV Surface and placing QueuePanelItemContent inside it. Focus wiring comes from the caller:
 * leftFocus redirects left moves from every row, and firstRowFocus is attached to row 0 alone so
 * the caller can focus the top entry. A click reports the index, not the Song, through onSelect.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface

import com.jaltalix.music.data.model.Song

// One clickable queue entry; the first row can take the initial focus.
@Composable
internal fun LazyItemScope.QueuePanelItems(
    idx: Int,
    songs: List<Song>,
    onSelect: (Int) -> Unit,
    leftFocus: FocusRequester?,
    firstRowFocus: FocusRequester?
) {
    // idx must lie within songs, or this throws.
    val song = songs[idx]
    val shape = ClickableSurfaceDefaults.shape(
        shape = RoundedCornerShape(6.dp)
    )
    // The focused colour has a higher alpha than the resting one, so the focused row shows a
    // stronger tint.
    val colors = ClickableSurfaceDefaults.colors(
        containerColor = Color(0x15FA233B),
        focusedContainerColor = Color(0x25FA233B)
    )
    // Focused rows grow by 2 percent, which marks the current row on a TV screen.
    val scale = ClickableSurfaceDefaults.scale(
        focusedScale = 1.02f
    )
    // The modifier is built up in steps: full width first, then optional focus properties, then an
    // optional requester.
    val modifier = Modifier.fillMaxWidth().let {
        var modifier = it
        // When leftFocus is non-null, pressing left from this row moves focus to it instead of to
        // the neighbour the default search would pick.
        if (leftFocus != null) {
            modifier = modifier.focusProperties {
                left = leftFocus
            }
        }
        // Only idx 0 gets the requester. For example, idx 3 with a non-null firstRowFocus returns
        // the modifier unchanged.
        if (idx == 0 && firstRowFocus != null) modifier.focusRequester(firstRowFocus) else modifier
    }
    // onSelect receives idx, so the caller must resolve it against the same songs list it passed
    // in.
    Surface(
        onClick = { onSelect(idx) },
        modifier = modifier,
        shape = shape,
        colors = colors,
        scale = scale
    ) {
        QueuePanelItemContent(song)
    }
}
