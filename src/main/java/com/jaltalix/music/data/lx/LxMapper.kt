package com.jaltalix.music.data.lx

import com.jaltalix.music.data.model.Album
import com.jaltalix.music.data.model.BoardInfo
import com.jaltalix.music.data.model.Quality
import com.jaltalix.music.data.model.Song
import com.jaltalix.music.data.model.SonglistInfo
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.data.model.Track

/**
 * Converts plugin-shaped values (Track, SonglistInfo, BoardInfo) into the
 * canonical Veil models.
 *
 * Note: IDs are produced by [LxIds] and encode platform + kind. No stream URL
 * is set on the produced songs.
 */
object LxMapper {

    fun toSong(track: Track): Song {
        return Song(
            id = LxIds.track(track.source, track.songmid),
            title = track.name,
            artistName = track.singer.ifBlank { "未知歌手" },
            albumName = track.albumName ?: "",
            durationMs = (track.duration ?: 0) * 1000L,
            artworkUrl = track.picURL,
            streamURL = null,
            mediaItemId = null,
            isPlayable = true,
            unavailableReason = null,
            genres = emptyList(),
            releaseDate = null,
            trackNumber = null,
            albumID = "songs",
        )
    }

    fun toSongs(tracks: List<Track>): List<Song> = tracks.map(::toSong)

    fun songlistToAlbum(info: SonglistInfo): Album = Album(
        id = LxIds.songlist(info.source, info.id),
        title = info.name,
        artistName = info.author,
        artworkUrl = info.picURL,
        albumID = "playlists",
        songCount = info.trackCount ?: 0,
        songs = emptyList(),
        playCount = info.playCount,
    )

    fun boardToAlbum(info: BoardInfo): Album = Album(
        id = LxIds.board(info.source, info.bangid),
        title = info.name,
        artistName = info.source.displayName,
        artworkUrl = info.picURL,
        albumID = "boards",
        songCount = 0,
        songs = emptyList(),
        playCount = "排行榜",
    )

    // Re-build a LX Track object from a Song; only track ids are accepted.
    // A blank album name is passed back as null.
    fun rebuildTrack(song: Song): Track? {
        val parsed = LxIds.parse(song.id) ?: return null
        // Songlist and board ids parse but are refused here. The songmid comes from the id, not
        // from any Song field.
        if (parsed.kind != LxIds.KIND_TRACK) return null
        return Track(
            id = song.id,
            name = song.title,
            singer = song.artistName,
            albumName = song.albumName.ifBlank { null },
            albumId = null,
            source = parsed.source,
            songmid = parsed.platformId,
            duration = (song.durationMs / 1000).toInt().takeIf { it > 0 },
            picURL = song.artworkUrl,
            qualities = listOf(Quality.K128, Quality.K320),
            ext = emptyMap(),
        )
    }

    fun sourceOf(id: String?): SourceID? = LxIds.parse(id)?.source
}
