package com.jaltalix.music.media

import java.time.format.DateTimeFormatter
import java.util.Locale

private val LOG_TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US)
/**
 * No colons or spaces, so the output fits in file names.
 */
private val FILE_TIME_FMT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.US)
private val REPORT_TIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
