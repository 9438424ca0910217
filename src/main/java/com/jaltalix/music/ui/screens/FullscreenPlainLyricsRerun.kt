package com.jaltalix.music.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.jaltalix.music.data.model.LyricLine
import com.jaltalix.music.ui.viewmodel.LyricFontChoice

/**
 * Captures arguments for rerunFullscreenPlainLyrics. Same-typed fields such as size and size1 are matched
 * only by position, and a swap still compiles.
 */
class FullscreenPlainLyricsRerun(
    val items : List<LyricLine>,
    val state : State<LazyListState>,
    val color : Color,
    val onSelect : Function1<LyricLine, Unit>,
    val onClick : () -> Unit,
    val size : Float,
    val size1 : Float,
    val `$changed` : Int,
    val choice : LyricFontChoice,
    val color1 : Color,
    val `$changed2` : Int,
    val `$changed3` : Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int): Unit {
        return rerunFullscreenPlainLyrics(
            items, state, color, onSelect, onClick, size, size1, `$changed`, choice, color1, `$changed2`, `$changed3`, p1, p2
        )
    }
}
