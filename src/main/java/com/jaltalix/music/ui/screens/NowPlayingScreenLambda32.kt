package com.jaltalix.music.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import com.jaltalix.music.data.model.LyricLine

/**
 * Captures arguments for lyricsPanelLambda32. The three colors and two sizes share types, so
 * swapping them would still compile.
 */
class NowPlayingScreenLambda32(
    val items : List<LyricLine>,
    val state : State<LazyListState>,
    val color : Color,
    val onSelect : Function1<LyricLine, Unit>,
    val requester : FocusRequester,
    val size : Float,
    val color1 : Color,
    val size1 : Float,
    val `$changed` : Int,
    val family : FontFamily,
    val color2 : Color,
    val `$changed1` : Int,
    val `$changed2` : Int,
    val `$changed3` : Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, `changed`: Int): Unit {
        // This is returned directly, so lyricsPanelLambda32 must return Unit for this to compile.
        return lyricsPanelLambda32(
            items, state, color, onSelect, requester, size, color1, size1, `$changed`, family, color2, `$changed1`, `$changed2`, `$changed3`, composer, `changed`)
    }
}
