/*
 * Supplies two composable lambdas for the discover screen. One takes a nullable artwork URL and
 * draws nothing when it is null. The other renders a white padded label and needs a BoxScope
 * receiver.
 */
package com.jaltalix.music.ui.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest

/*
 * Shared pieces of the discover screen: the album-art backdrop (low-alpha artwork
 * under a dark vertical gradient) and the retry button label.
 */

internal val albumBackdrop: @Composable (String?) -> Unit = { artworkUrl ->
    if (artworkUrl != null) {
        // Box draws its children in order, so the gradient Box declared after the image is painted
        // over it.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            val context = LocalContext.current
            // Sizing the request to 960x540 caps the decoded bitmap at that size; Crop then fills
            // the box without distortion, and alpha 0.20 keeps the art at a fifth of its opacity.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(artworkUrl)
                    .size(960, 540)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(0.20f),
                contentScale = ContentScale.Crop,
            )
            // Alpha stops run about 90% at the top, 80% at 30%, 95% at 62% and fully opaque at the
            // bottom.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0f to Color(0xE6000000),
                        0.3f to Color(0xCC000000),
                        0.62f to Color(0xF2000000),
                        1f to Color(0xFF000000),
                    ),
                ),
            )
        }
    }
}

/**
 * The 24dp and 10dp padding set the label's footprint inside whatever Box hosts it.
 */
internal val retryLabel: @Composable BoxScope.() -> Unit = {
    Text(
        text = "重试",
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp),
        color = Color.White,
    )
}
