/*
 * Maps each glyph to a Material filled icon vector, and Icon draws one as a plain Image that is
 * sized to a square and tinted one color. The image has no content description, so accessibility
 * services skip it.
 */
package com.jaltalix.music.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/** Small line glyphs used in rows and dialogs. */
enum class Glyph(val vector: ImageVector) {
    ADD_TO(Icons.Filled.Add),
    CHECK(Icons.Filled.Check),
}

/** Draws [glyph] in a [size] square, tinted with [tint]. */
@Composable
fun Icon(glyph: Glyph, size: Dp, tint: Color, modifier: Modifier = Modifier) {
    // ColorFilter.tint replaces the vector's own fill with tint, so only the given color shows.
    Image(glyph.vector, contentDescription = null, modifier = modifier.size(size), colorFilter = ColorFilter.tint(tint))
}
