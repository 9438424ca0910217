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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.jaltalix.music.data.model.Song

/**
 * Row content of a queue entry: position (or a drag handle while moving),
 * title and artist, and the duration.
 */
@Composable
internal fun BoxScope.QueueItemContent(
    isMoving: Boolean,
    idx: Int,
    isCurrent: Boolean,
    song: Song,
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // idx is zero-based but shown one-based, so index 0 reads "1". While moving, the handle
        // glyph replaces the number.
        val ordinalLabel = if (isMoving) "⠿" else (idx + 1).toString()
        // Fixed width keeps titles aligned whether the ordinal has one or more digits.
        Text(
            text = ordinalLabel,
            fontSize = 11.sp,
            color = if (isMoving || isCurrent) Color(0xFFFA233B) else Color(0xFFAAAAAA),
            modifier = Modifier.width(20.dp),
        )

        // Weight takes the leftover width, which pushes the duration to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            // A single line keeps every row the same height; music videos get a " (MV)" suffix.
            Text(
                text = song.title + if (song.isMusicVideo) " (MV)" else "",
                fontSize = 13.sp,
                color = if (isCurrent || isMoving) Color.White else Color(0xFFDDDDDD),
                fontWeight = if (isCurrent) FontWeight.Medium else FontWeight.Normal,
                maxLines = 1,
            )
            Text(
                text = song.artistName,
                fontSize = 11.sp,
                color = Color(0xFFAAAAAA),
                maxLines = 1,
            )
        }

        Text(
            text = song.durationFormatted,
            fontSize = 11.sp,
            color = Color(0xFFAAAAAA),
        )
    }
}
