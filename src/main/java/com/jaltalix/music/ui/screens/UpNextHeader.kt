/*
 * Provides a fixed Chinese section label as a composable lambda that runs in a LazyItemScope, so a
 * lazy list can use it as item content for a header row.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Sized and padded like fromQueueLambda, but 0xFFFA233B is an opaque red instead of gray, which
 * sets this header apart.
 */
internal val upNextLambda: @Composable LazyItemScope.() -> Unit = {
  Text(
    text = "即将播放",
    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
    color = Color(0xFFFA233B),
    fontSize = 10.sp,
    fontWeight = FontWeight.SemiBold,
  )
  }
