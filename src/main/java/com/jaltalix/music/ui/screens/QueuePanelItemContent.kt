/*
 * Lays out the inside of one queue entry as a single horizontal row built from a Song's fields. It
 * is an extension on BoxScope, so it can only be called from box content such as the Surface body
 * in QueuePanelItems.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.jaltalix.music.data.model.Song

// Content of one queue row: marker, title/artist column and duration.
@Composable
internal fun BoxScope.QueuePanelItemContent(song: Song) {
    // Children sit 12 dp apart and are centred vertically, so the small marker lines up with the
    // middle of the two-line text column.
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 20 dp width keeps every row's title column starting at the same horizontal
        // position, whatever the glyph's own width.
        Text(
            text = "\u25c6",
            modifier = Modifier.width(20.dp),
            color = Color(0xFFFA233B),
            fontSize = 9.sp
        )
        // weight(1f) gives this column all the width left after the marker and duration are
        // measured, so a long title is clipped rather than pushing the duration out.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            // Music videos get a suffix, e.g. "Intro" with isMusicVideo true shows "Intro (MV)".
            // The suffix is on the same single line, so it is clipped first on long titles.
            Text(
                text = song.title + (if (song.isMusicVideo) " (MV)" else ""),
                color = Color(0xFFDDDDDD),
                fontSize = 13.sp,
                maxLines = 1
            )
            Text(
                text = song.artistName,
                color = Color(0xFFAAAAAA),
                fontSize = 11.sp,
                maxLines = 1
            )
        }
        Text(
            text = song.durationFormatted,
            color = Color(0xFFAAAAAA),
            fontSize = 11.sp
        )
    }
}
