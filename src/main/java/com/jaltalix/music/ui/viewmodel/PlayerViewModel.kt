package com.jaltalix.music.ui.viewmodel

import java.util.Locale

import kotlin.text.substringAfterLast
import kotlin.text.substringBefore

/**
 * Each default sits inside its MIN..MAX range and on its STEP grid, e.g. 40 = 20 + 10 × 2.
 */
const val DEFAULT_FS_FONT_SP = 40
const val DEFAULT_FS_GAP_PCT = 100
const val DEFAULT_FS_TRACKING = 10
const val DEFAULT_LYRIC_FONT_SP = 24
const val DEFAULT_LYRIC_GAP_PCT = 100
const val DEFAULT_LYRIC_TRACKING = 0
const val DEFAULT_ORB_SPEED = 1.0F
const val DEFAULT_SOFTWARE_DECODER = true
const val FS_FONT_MAX_SP = 80
const val FS_FONT_MIN_SP = 20
const val FS_FONT_STEP_SP = 2
const val FS_GAP_MAX_PCT = 300
const val FS_GAP_MIN_PCT = 40
const val FS_GAP_STEP_PCT = 10
const val FS_TRACKING_MAX = 100
const val FS_TRACKING_MIN = -100
const val FS_TRACKING_STEP = 5
private const val LYRICS_BASELINE_MS = 200L
const val LYRIC_FONT_MAX_SP = 80
const val LYRIC_FONT_MIN_SP = 20
const val LYRIC_FONT_STEP_SP = 2
const val LYRIC_GAP_MAX_PCT = 300
const val LYRIC_GAP_MIN_PCT = 40
const val LYRIC_GAP_STEP_PCT = 10
const val LYRIC_TRACKING_MAX = 100
const val LYRIC_TRACKING_MIN = -100
const val LYRIC_TRACKING_STEP = 5
const val ORB_SPEED_MAX = 2.0F
const val ORB_SPEED_MIN = 0.1F
const val ORB_SPEED_STEP = 0.1F
private const val POLL_MS = 200L
private const val RESUME_SOURCE_WAIT_MS = 12000L
private const val SLEEP_FADE_MS = 5000L

/** Guesses a display format label from the file extension in [url]; null when unknown. */
private fun audioFormatOf(url: String): String? {
    // Query and fragment are cut before taking the last path segment, so dots there are ignored:
    // "a/song.FLAC?t=1#x" gives "flac".
    val ext = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
        .substringAfterLast('.', "").lowercase(Locale.ROOT)
    // No dot in the segment yields "", and over five characters is not taken as an extension.
    if (ext.isEmpty() || ext.length > 5) return null
    return when (ext) {
        "aac" -> "AAC"
        "ape" -> "APE"
        "dsf" -> "DSF"
        "m4a", "mp4" -> "M4A"
        "mp3" -> "MP3"
        "ogg" -> "OGG"
        "wav" -> "WAV"
        "flac" -> "FLAC"
        "opus" -> "OPUS"
        else -> null
    }
}
