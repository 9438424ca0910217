package com.jaltalix.music.util

/** A release newer than the installed app: its version, release notes and APK asset. */
data class UpdateInfo(
    val version: String,
    val notes: String,
    val apkUrl: String,
    val sizeBytes: Long,
)
