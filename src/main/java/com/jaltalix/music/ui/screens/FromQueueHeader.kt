/*
 * Provides a fixed Chinese section label as a composable lambda that runs in a LazyItemScope, so a
 * lazy list can pass it straight in as item content for a header row.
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
 * Uses the same padding, size and weight as upNextLambda, so the two headers line up; 0xFF666666
 * has alpha FF, so it is an opaque gray.
 */
internal val fromQueueLambda: @Composable LazyItemScope.() -> Unit = {
  Text(
    text = "来自队列",
    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
    color = Color(0xFF666666),
    fontSize = 10.sp,
    fontWeight = FontWeight.SemiBold,
  )
  }
