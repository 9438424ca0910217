/*
 * Renders one full-screen page of a featured-album carousel: the album at index page is drawn as
 * cropped background artwork, darkened by a vertical black gradient, with a text block anchored
 * bottom-left. The caller supplies the list and index, and this composable holds no state of its
 * own. The overlay column takes 72% of the width, so long titles wrap before the right edge, and a
 * pill-shaped play hint closes the block. No click or focus handling is attached here.
 */
package com.jaltalix.music.ui.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.jaltalix.music.data.model.Album

@Composable
internal fun FeatureFlowPageContent(
    albums: List<Album>,
    page: Int,
) {
    // getOrNull makes an out-of-range page, for example page 5 with three albums or any page on an
    // empty list, emit nothing instead of throwing.
    val album = albums.getOrNull(page) ?: return
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Without artwork no image is requested, so the gradient and text sit directly over
        // whatever lies behind the Box.
        if (album.artworkUrl != null) {
            val context = LocalContext.current
            // Coil is asked to load the image at 1280 by 720 rather than the measured view size,
            // and Crop then scales it to cover the screen, trimming whichever axis overflows.
            val request = ImageRequest.Builder(context)
                .data(album.artworkUrl)
                .size(1280, 720)
                .build()
            AsyncImage(
                model = request, contentDescription = album.title,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
        }
        // 自上而下逐渐加深的黑色渐变遮罩
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colorStops = *arrayOf(
                            0f      to Color(0x33000000),
                            0.45f   to Color(0x66000000),
                            0.78f   to Color(0xD9000000.toInt()),
                            1f      to Color(0xF2000000.toInt()),
                        ),
                    )
                ),
        )
        // 底部叠加信息
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth(0.72f)
                .padding(horizontal = 36.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "精品推荐",
                color = Color(0xFFFA233B),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.6.sp,
            )
            Spacer(Modifier.height(6.dp))
            // Titles longer than two 40sp lines are cut off with an ellipsis.
            Text(
                text = album.title,
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.6).sp,
                lineHeight = 40.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(8.dp))
            // Each part is dropped when empty, and the rest are joined with a middle dot. Artist
            // "A" with songCount 12 gives "A · 12 首", and a blank artist with 12 songs gives "12
            // 首". A blank artist with 0 songs gives an empty string, which the Text below still
            // lays out.
            val meta = listOfNotNull(
                album.artistName.takeIf { it.isNotBlank() },
                album.songCount.takeIf { it > 0 }?.let { "$it 首" },
            ).joinToString(" · ")
            Text(
                text = meta, color = Color(0xFFD1D1D6), fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(16.dp))
            // 单一 CTA 提示语
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color.White)
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The Row carries no click handler, so this pill only displays a play label styled
                // as a button.
                Text(text = "▶", color = Color.Black, fontSize = 10.sp)
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "播放", color = Color.Black,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
