/*
 * Holds the twelve arguments of one screensaver call as fields and, when invoked as a `Function2`
 * with a `Composer` and an `Int`, passes all twelve plus those two values on to
 * `rerunScreensaver`.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.runtime.Composer
import com.jaltalix.music.media.BeatAnalyzer
import com.jaltalix.music.ui.viewmodel.NowPlayingBackground

/**
 * Has the same fields as AmbientBackgroundRerun but forwards to rerunScreensaver, so keep
 * both in step.
 */
class ScreensaverRerun(
    val title: String,
    val artist: String,
    val analyzer: BeatAnalyzer,
    val speed: Float,
    val background: NowPlayingBackground,
    val keepBackground: Boolean,
    val beatIntensity: Float,
    val playing: Boolean,
    val expanded: Boolean,
    val colors: MutableList<Any?>,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int): Unit {
        // The argument order must match `rerunScreensaver`'s parameters exactly: the stored fields
        // in declaration order, then `composer` and `force` last.
        return rerunScreensaver(title, artist, analyzer, speed, background, keepBackground, beatIntensity, playing, expanded, colors, changed, changed1, composer, force)
    }
}
