/*
 * Encodes text into a grid of dark/light modules with QrCode.encode and draws it as black squares
 * inside a white, rounded, padded box. The result is remembered per text, so recomposition does
 * not re-encode. When encoding throws, a gray message is shown instead. The Canvas scales cells to
 * the smaller side and centers the grid.
 */
package com.jaltalix.music.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.jaltalix.music.util.QrCode

/**
 * 渲染一个二维码。白底黑模块，留 [quietZone] 模块安静区。
 *
 * [text] 无法编码时生成会失败，此时显示提示文字。
 */
@Composable
fun QrCodeImage(
    text: String,
    size: Dp,
    modifier: Modifier = Modifier,
    quietZone: Int = 2,
) {
    val matrix = remember(text) {
        // Any exception from encoding becomes null, which selects the text fallback below.
        runCatching { QrCode.encode(text) }.getOrNull()
    }

    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        if (matrix == null) {
            Text("无法生成二维码", color = Color(0xFF6E6E73), fontSize = 12.sp)
        } else {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val n = matrix.size
                val total = n + quietZone * 2
                // Both axes use the same cell so modules stay square. Example: n = 21 and
                // quietZone = 2 give total = 25; on a 200×180 canvas, cell = 180 / 25 = 7.2 and
                // the grid is 180 wide.
                val cell = this.size.minDimension / total
                // 居中：把二维码栅格（含安静区）定位到 Canvas 中
                val originX = (this.size.width - total * cell) / 2f
                // In that example, originX = (200 − 180) / 2 = 10 and originY = 0.
                val originY = (this.size.height - total * cell) / 2f
                for (r in 0 until n) {
                    for (c in 0 until n) {
                        // Only true cells are painted. The quiet zone is never drawn, so it shows
                        // the white background.
                        if (matrix[r][c]) {
                            drawRect(
                                color = Color.Black,
                                topLeft = Offset(originX + (c + quietZone) * cell, originY + (r + quietZone) * cell),
                                size = Size(cell + 0.6f, cell + 0.6f) // +0.6f 弥合单元格间隙
                            )
                        }
                    }
                }
            }
        }
    }
}
