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
    val fontSize : Float,
    val letterSpacing: Float,
    val lineHeight : Float,
    val from : Color,
    val via : Color,
    val weight : FontWeight,
    val family : FontFamily,
    val to : Color,
    val glow : Color,
    val plate : Color,
    val changed : Int,
    val changed1 : Int,
    val changed2 : Int,
): Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int): Unit {
        return rerunLyricPlaceholder(text, fontSize, letterSpacing, lineHeight, from, via, weight, family, to, glow, plate, changed, changed1, changed2, composer, force)
    }
}
