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
    val color1 : Long,
    val color2 : Long,
    val weight : FontWeight?,
    val family : FontFamily?,
    val size1 : Long,
    val size : Long,
    val size2 : Long,
    val `$changed` : Int,
    val `$changed1` : Int,
    val `$changed2` : Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int): Unit {
        return rerunMetaTags(
            items,
            count,
            color,
            visible,
            color1,
            color2,
            weight,
            family,
            size1,
            size,
            size2,
            `$changed`,
            `$changed1`,
            `$changed2`,
            p1,
            p2
        )
    }
}
