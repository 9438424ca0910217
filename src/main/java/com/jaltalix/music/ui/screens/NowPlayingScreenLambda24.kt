package com.jaltalix.music.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.jaltalix.music.data.model.Song
import com.jaltalix.music.ui.viewmodel.FullscreenLyricMode
import com.jaltalix.music.ui.viewmodel.LyricFontChoice

/**
 * Captures arguments for lyricsPanelLambda24. The State may hold a null LazyListState and song may
 * be null; both are passed on unchanged.
 */
class NowPlayingScreenLambda24(
    val mode : FullscreenLyricMode,
    val items : List<Any>,
    val state : State<LazyListState?>,
    val color : Color,
    val song : Song?,
    val choice : LyricFontChoice,
    val `$changed` : Int,
    val `$changed1` : Int,
    val `$changed2` : Int,
    val visible : Boolean,
    val onClick : () -> Unit,
    val `$changed3` : Int,
    val `$changed4` : Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, `changed`: Int): Unit {
        // This is returned directly without let, so lyricsPanelLambda24 must itself return Unit.
        return lyricsPanelLambda24(
            mode, items, state, color, song, choice,
            `$changed`, `$changed1`, `$changed2`,
            visible, onClick, `$changed3`, `$changed4`,
            composer, `changed`)
    }
}
