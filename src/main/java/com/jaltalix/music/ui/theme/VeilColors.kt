/*
 * Fixed ARGB colour constants, all fully opaque, shared as plain values across the UI.
 */
package com.jaltalix.music.ui.theme

import androidx.compose.ui.graphics.Color

/** The app's dark palette. */
object VeilColors {
    val BgCard = Color(0xFF1B1B1E)
    val TextPrimary = Color.White
    val TextTertiary = Color(0xFF6E6E73)
    val GrayMedium = Color(0xFF8E8E93)
    val BluePrimary = Color(0xFF0A84FF)
}
