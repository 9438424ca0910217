/*
 * Holds one set of AmbientBackground arguments. When invoked as a (Composer, Int) function, it
 * replays them through rerunAmbientBackground.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.runtime.Composer
import com.jaltalix.music.media.BeatAnalyzer
import com.jaltalix.music.ui.viewmodel.NowPlayingBackground

/**
 * Has the same fields as ScreensaverRerun; only the called function differs, so field
 * changes belong in both.
 */
class AmbientBackgroundRerun(
    val title: String,
    val artist: String,
    val analyzer: BeatAnalyzer,
    val speed: Float,
    val background: NowPlayingBackground,
    val motionEnabled: Boolean,
    val beatIntensity: Float,
    val playing: Boolean,
    val expanded: Boolean,
    val colors: MutableList<Any?>,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The fields go out in declaration order, with composer and force appended last.
     */
    override fun invoke(composer: Composer, force: Int): Unit {
        return rerunAmbientBackground(title, artist, analyzer, speed, background, motionEnabled, beatIntensity, playing, expanded, colors, changed, changed1, composer, force)
    }
}
