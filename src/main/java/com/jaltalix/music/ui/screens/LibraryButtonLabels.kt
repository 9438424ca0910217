/*
 * Holds three private composable lambdas with a BoxScope receiver, each drawing one fixed Chinese
 * text label for use as Box-based button content; being private, only code in this file can pass
 * them.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Styled exactly like playAllLambda, 12sp white text with 18dp by 8dp padding, so the two buttons
 * are the same size.
 */
private val shuffleLambda: @Composable BoxScope.() -> Unit = {
  Text(
    text = "随机",
    modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
    color = Color.White,
    fontSize = 12.sp,
  )
  }

/**
 * A raw string with no line breaks renders just as written, and its gray, larger text uses tighter
 * sideways padding than the other two labels.
 */
private val newPlaylistLambda: @Composable BoxScope.() -> Unit = {
  Text(
    text = """＋ 新建歌单""",
    modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
    color = Color(0xFF8E8E93),
    fontSize = 13.sp,
  )
  }

/**
 * Only its text differs from shuffleLambda.
 */
private val playAllLambda: @Composable BoxScope.() -> Unit = {
  Text(
    text = "播放全部",
    modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
    color = Color.White,
    fontSize = 12.sp,
  )
  }
