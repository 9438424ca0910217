package com.jaltalix.music.data.model

/** A platform leaderboard (排行榜). */
data class BoardInfo(
    val bangid: String,
    val source: SourceID,
    val name: String,
    val picURL: String?,
)
