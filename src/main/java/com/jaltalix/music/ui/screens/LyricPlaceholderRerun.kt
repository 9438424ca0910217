package com.jaltalix.music.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/**
 * Captures arguments for rerunLyricPlaceholder. Its five Color fields and three sizes are
 * matched only by position, so keep their order.
 */
class LyricPlaceholderRerun(
    val text : String,
    val size : Float,
    val size1: Float,
    val size2 : Float,
    val color : Color,
    val color1 : Color,
    val weight : FontWeight,
    val family : FontFamily,
    val color2 : Color,
    val color3 : Color,
    val color4 : Color,
    val `$changed` : Int,
    val `$changed1` : Int,
    val `$changed2` : Int,
): Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int): Unit {
        return rerunLyricPlaceholder(text, size, size1, size2, color, color1, weight, family, color2, color3, color4, `$changed`, `$changed1`, `$changed2`, p1, p2)
    }
}
