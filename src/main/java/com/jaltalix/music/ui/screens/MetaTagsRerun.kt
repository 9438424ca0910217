/*
 * Stores MetaTags arguments in packed form, with colours and text units held as Long bits. It
 * replays them through rerunMetaTags, which unpacks them before calling MetaTags.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/**
 * Captures the arguments for rerunMetaTags. Invoke passes them in declared order, followed by
 * the Composer and the Int it receives.
 */
class MetaTagsRerun(
    val items : List<Any?>,
    val count : Int,
    val color : Long,
    val visible : Boolean,
    val fill : Long,
    val outline : Long,
    val weight : FontWeight?,
    val family : FontFamily?,
    val letterSpacing : Long,
    val fontSize : Long,
    val lineHeight : Long,
    val changed : Int,
    val changed1 : Int,
    val changed2 : Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The Long fields reach rerunMetaTags unchanged. It rebuilds the colours with Color(ULong) and
     * the letter spacing, font size and line height with textUnitOf.
     */
    override fun invoke(composer: Composer, force: Int): Unit {
        return rerunMetaTags(
            items,
            count,
            color,
            visible,
            fill,
            outline,
            weight,
            family,
            letterSpacing,
            fontSize,
            lineHeight,
            changed,
            changed1,
            changed2,
            composer,
            force
        )
    }
}
