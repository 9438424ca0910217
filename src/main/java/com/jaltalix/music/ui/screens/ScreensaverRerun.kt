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
    val size: Float,
    val background: NowPlayingBackground,
    val enabled: Boolean,
    val size1: Float,
    val active: Boolean,
    val expanded: Boolean,
    val items: MutableList<Any?>,
    val `$changed`: Int,
    val `$changed1`: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int): Unit {
        return rerunScreensaver(title, artist, analyzer, size, background, enabled, size1, active, expanded, items, `$changed`, `$changed1`, p1, p2)
    }
}
