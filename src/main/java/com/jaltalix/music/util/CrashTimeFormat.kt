package com.jaltalix.music.util

import java.time.format.DateTimeFormatter
import java.util.Locale

/** Timestamp format of crash reports. */
internal val CRASH_TIME_FMT =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
