/*
 * Shows the current song's artist name inside a Box by handing it to MarqueeText at full width
 * with a little vertical padding.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jaltalix.music.data.model.Song

@Composable
internal fun BoxScope.NowPlayingArtistLabel(song: Song) {
    // Size, weight and color are fixed here, so every caller gets the same artist styling.
    MarqueeText(song.artistName, Modifier.fillMaxWidth().padding(vertical = 2.dp), 15.sp, FontWeight.Medium, Color(0xFFFA233B))
}
