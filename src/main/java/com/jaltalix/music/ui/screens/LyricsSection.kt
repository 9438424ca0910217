/*
 * Builds the lyrics display settings group from the current PlayerState snapshot, as three stepper
 * rows for font size, line gap and letter spacing. Each minus or plus button asks PlayerViewModel
 * to nudge its value by a fixed step constant. The shown numbers change only once the view model
 * publishes a new state.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jaltalix.music.ui.viewmodel.LYRIC_FONT_STEP_SP
import com.jaltalix.music.ui.viewmodel.LYRIC_GAP_STEP_PCT
import com.jaltalix.music.ui.viewmodel.LYRIC_TRACKING_STEP
import com.jaltalix.music.ui.viewmodel.PlayerState
import com.jaltalix.music.ui.viewmodel.PlayerViewModel

/** 歌词显示：字号 / 行距 / 字间距。 */
class LyricsSection(
    private val playerVm: PlayerViewModel,
    private val playerState: State<PlayerState>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading playerState.value here ties this item to recomposition whenever the player state
        // changes.
        val p = playerState.value
        IOSGroup(
            header = "歌词",
            footer = "字号 20–80 sp，行距 40–300%，字间距 -1.0–1.0 em。行距只拉开行与行，不改字号；字间距是负数时字会收紧。",
        ) {
            StepperRow(
                "字号",
                "${p.lyricFontSp} sp",
                onDec = { playerVm.nudgeLyricFontSp(-LYRIC_FONT_STEP_SP) },
                onInc = { playerVm.nudgeLyricFontSp(LYRIC_FONT_STEP_SP) },
            )
            IOSDivider()
            StepperRow(
                "行距",
                "${p.lyricLineGapPct}%",
                onDec = { playerVm.nudgeLyricLineGapPct(-LYRIC_GAP_STEP_PCT) },
                onInc = { playerVm.nudgeLyricLineGapPct(LYRIC_GAP_STEP_PCT) },
            )
            IOSDivider()
            StepperRow(
                "字间距",
                "%.2f em".format(p.lyricTracking / 100f),
                onDec = { playerVm.nudgeLyricTracking(-LYRIC_TRACKING_STEP) },
                onInc = { playerVm.nudgeLyricTracking(LYRIC_TRACKING_STEP) },
            )
        }
    }
}
