/*
 * Immutable snapshot of the player screen: current song, playback progress, the queue and its
 * pre-shuffle order, lyrics with timing offsets, audio/video sync, and display and power
 * preferences. Preferences are stored as integers (sizes, percentages, hundredths) and converted
 * by the derived getters into the floats that rendering uses. Per-style settings live in a map
 * keyed by FsStyle, and fsPrefs reads them with a fallback to defaults.
 */
package com.jaltalix.music.ui.viewmodel

import com.jaltalix.music.data.model.LyricLine
import com.jaltalix.music.data.model.Song

/** UI state for playback, lyrics and the queue. */
data class PlayerState(
    val currentSong: Song? = null,
    val song: Song? = null,
    val isPlaying: Boolean = false,
    val progressMs: Long = 0L,
    val durationMs: Long = 0L,
    val queue: List<Song> = emptyList(),
    val queueIndex: Int = 0,
    val lyrics: List<LyricLine> = emptyList(),
    val lyricsSource: String? = null,
    val isFullStream: Boolean = true,
    val motionUrl: String? = null,
    val lyricsOffsetMs: Long = 0L,
    val avSyncAuto: Boolean = true,
    val avOnBluetooth: Boolean = false,
    val avLyricsMs: Long = 200L,
    val avOutputLabel: String = "HDMI / TV",
    val isShuffled: Boolean = false,
    val originalQueue: List<Song> = emptyList(),
    val repeatMode: RepeatMode = RepeatMode.Off,
    val sleepTimerEndsAt: Long? = null,
    val sleepAfterSong: Boolean = false,
    val mutExpired: Boolean = false,
    val beatIntensity: Float = 1f,
    val userQueue: List<Song> = emptyList(),
    val crossfadeEnabled: Boolean = true,
    val screensaverTimeoutMin: Int = 10,
    val nowPlayingBackground: NowPlayingBackground = NowPlayingBackground.DYNAMIC,
    val screensaverKeepBackground: Boolean = false,
    val showNowPlayingInfo: Boolean = true,
    val motionArtworkEnabled: Boolean = false,
    val orbSpeed: Float = DEFAULT_ORB_SPEED,
    val lyricFontSp: Int = DEFAULT_LYRIC_FONT_SP,          // base lyric size
    val lyricLineGapPct: Int = DEFAULT_LYRIC_GAP_PCT,     // line spacing %
    val lyricTracking: Int = DEFAULT_LYRIC_TRACKING,         // letter spacing, 1/100 em
    val fsStyles: Map<FsStyle, FsStylePrefs> =
        FsStyle.values().associateWith { FsStylePrefs.default(it) },
    val useSoftwareDecoder: Boolean = DEFAULT_SOFTWARE_DECODER,
    val artworkRounded: Boolean = true,
    val reduceMotion: Boolean = false,
    val lowPowerMode: Boolean = false,
    val volumeLeveling: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null,
    val standaloneActive: Boolean = false,
    val isLiveRadio: Boolean = false,
    val radioStationArt: String? = null,
    val backgroundPlayEnabled: Boolean = true,
    val isInPip: Boolean = false,
    val resolveHint: String? = null,
    val qualityLabel: String? = null,
    val qualityFormat: String? = null,
) {
    // Ratio against the default font size, so the default gives a scale of 1.0 and a font set to
    // twice the default gives 2.0.
    val lyricsScale: Float get() = lyricFontSp.toFloat() / DEFAULT_LYRIC_FONT_SP
    // Percentage stored as an integer and turned into a multiplier, e.g. 150 becomes 1.5.
    val lyricLineGap: Float get() = lyricLineGapPct.toFloat() / 100f
    // Stored in hundredths of an em, so a value of 5 gives 0.05 em.
    val lyricTrackingEm: Float get() = lyricTracking.toFloat() / 100f
    // The default map has an entry for every FsStyle, but a copy can pass a map with missing keys.
    // The lookup then falls back to FsStylePrefs.default, so callers always get a non-null value.
    fun fsPrefs(style: FsStyle): FsStylePrefs =
        fsStyles[style] ?: FsStylePrefs.default(style)
}
