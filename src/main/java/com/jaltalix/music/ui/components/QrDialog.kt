/*
 * Shows a modal dialog that offers a URL both as a scannable QR code and as plain text, with one
 * close button. When the dialog first enters composition, a coroutine keeps trying to move focus
 * to that button, so a D-pad or remote user lands on it. Both the button and the dialog's own
 * dismiss request call onDismiss, and the caller closes the dialog by removing it from
 * composition. The title and subtitle are supplied by the caller, with defaults about managing
 * sources from a phone.
 */
package com.jaltalix.music.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

/**
 * 通用二维码弹窗。title + subtitle 用于说明二维码场景。
 * 默认文案是"手机管理音源"。
 */
@Composable
fun QrDialog(
    url: String,
    title: String = "手机管理音源",
    subtitle: String = "用手机相机 / 微信扫一下，在浏览器里导入、启停或删除音源脚本",
    onDismiss: () -> Unit,
) {
    // 弹窗出现后把焦点拉到底部关闭按钮。
    val close = remember { FocusRequester() }
    // Keyed on Unit, this effect runs once each time the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // 最多尝试 20 次，失败则等 50ms 再试。
        repeat(20) {
            // The requester may not be attached to the button yet, because the Dialog content
            // composes in its own window, and requestFocus then throws. runCatching turns that
            // into a failure so the loop retries instead of crashing. The worst case is 20 tries
            // with 50 ms waits, about one second, after which it gives up silently.
            val ok = runCatching { close.requestFocus() }.isSuccess
            // The labelled return ends the whole effect, not just the current repeat iteration.
            if (ok) return@LaunchedEffect
            delay(50)
        }
    }
    // A back press or a tap outside calls onDismiss. The dialog stays visible until the caller
    // stops composing it.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .width(360.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF1B1B1F))
                .padding(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                title,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                subtitle,
                color = Color(0xFF8E8E93),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )
            Spacer(Modifier.height(14.dp))
            // The same url string feeds both the QR code and the text box below, so the two always
            // match.
            QrCodeImage(text = url, size = 212.dp)
            Spacer(Modifier.height(12.dp))
            Text("或在手机浏览器里直接打开：", color = Color(0xFF6E6E73), fontSize = 11.sp)
            Spacer(Modifier.height(5.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF0E0E10))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // No maxLines is set, so a long URL wraps inside the box rather than being cut
                // off.
                Text(
                    url,
                    color = Color(0xFF30D158),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Modifier.focusRequester(close) attaches the requester that the retry loop is
                // waiting on. When focused, the colours swap to a white container with black text
                // so the button stands out.
                Surface(
                    onClick = onDismiss,
                    modifier = Modifier.focusRequester(close),
                    shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = Color(0xFF2C2C32),
                        contentColor = Color.White,
                        focusedContainerColor = Color.White,
                        focusedContentColor = Color.Black,
                    ),
                ) {
                    Text(
                        "关闭",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = 26.dp, vertical = 10.dp),
                    )
                }
            }
        }
    }
}
