package com.jaltalix.music.data.lx

import com.jaltalix.music.data.model.SourceID

/**
 * Veil id scheme for songs that come from the LX source plugins. Format:
 *
 *   "<source>:<songmid>"          -> single song / track            (kind = "t")
 *   "<source>:pl:<platformId>"    -> songlist (playlist)            (kind = "pl")
 *   "<source>:bd:<bangid>"        -> leaderboard / top list         (kind = "bd")
 *
 * Ids are split into at most three parts, so the platform id itself may contain ':'.
 */
object LxIds {
    const val KIND_TRACK = "t"
    const val KIND_SONGLIST = "pl"
    const val KIND_BOARD = "bd"

    data class Parsed(val source: SourceID, val kind: String, val platformId: String)

    fun track(source: SourceID, songmid: String): String = "${source.key}:$songmid"

    fun songlist(source: SourceID, id: String): String = "${source.key}:pl:$id"

    fun board(source: SourceID, bangid: String): String = "${source.key}:bd:$bangid"

    fun parse(id: String?): Parsed? {
        if (id.isNullOrBlank()) return null
        // limit = 3 keeps any later ':' inside the platform id, so "<source>:pl:a:b" yields
        // platformId "a:b".
        val parts = id.split(':', limit = 3)
        if (parts.size < 2) return null
        val source = SourceID.fromKey(parts[0]) ?: return null
        return when {
            // Two parts always mean a track, even "<source>:pl", whose songmid is "pl". A songmid
            // holding ':' gives three parts and is rejected below unless its first segment is pl
            // or bd.
            parts.size == 2 -> Parsed(source, KIND_TRACK, parts[1])
            parts[1] == KIND_SONGLIST || parts[1] == KIND_BOARD ->
                Parsed(source, parts[1], parts[2])
            else -> null
        }
    }

    fun isSonglist(id: String?): Boolean = parse(id)?.kind == KIND_SONGLIST

    fun isBoard(id: String?): Boolean = parse(id)?.kind == KIND_BOARD

    fun isCollection(id: String?): Boolean = isSonglist(id) || isBoard(id)
}
