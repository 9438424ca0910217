/*
 * Keeps the arguments of one FullscreenPlainLyrics call so that it can be run again as a
 * (Composer, Int) function through rerunFullscreenPlainLyrics.
 */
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
    val lines : List<LyricLine>,
    val listState : State<LazyListState>,
    val background : Color,
    val onSelect : Function1<LyricLine, Unit>,
    val onClick : () -> Unit,
    val fontScale : Float,
    val lineGap : Float,
    val changed : Int,
    val font : LyricFontChoice,
    val color : Color,
    val changed2 : Int,
    val changed3 : Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The fields are forwarded in declaration order, then composer and force. changed sits between
     * lineGap and font both here and in rerunFullscreenPlainLyrics, so the two parameter lists
     * must stay aligned.
     */
    override fun invoke(composer: Composer, force: Int): Unit {
        return rerunFullscreenPlainLyrics(
            lines, listState, background, onSelect, onClick, fontScale, lineGap, changed, font, color, changed2, changed3, composer, force
        )
    }
}
