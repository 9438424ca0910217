/*
 * Drives music playback for the UI: one lazily built ExoPlayer, a song queue plus a separate
 * up-next list, lyrics, a sleep timer and many display settings, all published through a single
 * PlayerState flow. Picking a queue item updates state at once, then a coroutine finds the song's
 * Track, starts lyrics loading and resolves a stream URL before handing it to the player. A
 * playback error retries once with a freshly resolved URL and then skips. A 200 ms polling loop
 * pushes progress, advances when a track ends and fades volume for the sleep timer. Settings are
 * read from shared preferences in init and written back on each change, and the queue snapshot
 * from saveState is replayed by restoreState once sources load.
 */
package com.jaltalix.music.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import com.jaltalix.music.data.CrossfadePreferences
import com.jaltalix.music.data.LyricsOffsetPreferences
import com.jaltalix.music.data.VeilPreferences
import com.jaltalix.music.data.lx.LxMapper
import com.jaltalix.music.data.lx.TrackRegistry
import com.jaltalix.music.data.model.LyricLine
import com.jaltalix.music.data.model.Song
import com.jaltalix.music.data.model.Track
import com.jaltalix.music.data.playback.PlaybackResolver
import com.jaltalix.music.data.repository.LxRepository
import com.jaltalix.music.data.store.LibraryState
import com.jaltalix.music.data.store.LibraryStore
import com.jaltalix.music.media.BeatAnalyzer
import com.jaltalix.music.media.BeatAwareRenderersFactory
import com.jaltalix.music.media.DecoderSelectors
import com.jaltalix.music.media.GainProcessor
import com.jaltalix.music.media.InAppWebServer
import com.jaltalix.music.source.SourceManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import kotlin.text.substringAfterLast
import kotlin.text.substringBefore

/**
 * Defaults, bounds and step sizes for the adjustable display settings; every setter and reader
 * here clamps into the matching MIN..MAX pair.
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
/**
 * Tick of the polling loop; progress is pushed at most once per 900 ms, so roughly every fifth
 * tick.
 */
private const val POLL_MS = 200L
/**
 * Upper bound restoreState waits for at least one source to load before it decides whether to
 * resume.
 */
private const val RESUME_SOURCE_WAIT_MS = 12000L
/**
 * Length of the sleep-timer volume fade; with 2,500 ms left the volume is 2500 / 5000 = 0.5.
 */
private const val SLEEP_FADE_MS = 5000L

/** Guesses a display format label from the file extension in [url]; null when unknown. */
private fun audioFormatOf(url: String): String? {
    // Strips the query and fragment, keeps the last path segment, then takes the text after its
    // last dot; for example …/song.FLAC?t=1 gives "flac", mapped to "FLAC". A name with no dot
    // yields an empty extension.
    val ext = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
        .substringAfterLast('.', "").lowercase(Locale.ROOT)
    // Empty, or longer than five characters, means no recognisable extension, so no label is
    // shown.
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

/**
 * Hilt supplies every constructor dependency; the class holds at most one ExoPlayer at a time and
 * releases it in onCleared.
 */
@HiltViewModel
class PlayerViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repo: LxRepository,
    private val registry: TrackRegistry,
    private val resolver: PlaybackResolver,
    private val veilPrefs: VeilPreferences,
    private val lyricsOffsetPrefs: LyricsOffsetPreferences,
    private val crossfadePrefs: CrossfadePreferences,
    private val webServer: InAppWebServer,
    private val library: LibraryStore,
    internal val sourceManager: SourceManager,
    val beatAnalyzer: BeatAnalyzer,
) : ViewModel() {

    /**
     * Single source of truth for playback and settings; each change goes through update with copy,
     * so readers see a whole PlayerState. Internal visibility lets classes in this module, such as
     * PositionCollector, write to it directly.
     */
    internal val _state = MutableStateFlow(PlayerState())
    /**
     * Read-only view that emits on every update, including the progress writes the polling loop
     * makes about once a second.
     */
    val state: StateFlow<PlayerState> = _state.asStateFlow()

    // Ignores changes that only touch progress/duration.
    val stableState: StateFlow<PlayerState> = _state
        .distinctUntilChanged { a, b -> a.copy(progressMs = 0, durationMs = 0) == b.copy(progressMs = 0, durationMs = 0) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), _state.value)

    /**
     * extraBufferCapacity lets tryEmit succeed without suspending while up to eight messages wait
     * for a slow collector; with no collector the message is dropped, and with a full buffer
     * tryEmit returns false and the toast is lost.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val toasts = _toasts.asSharedFlow()

    /**
     * Holds settings; the separate player_state file holds only the queue snapshot written by
     * saveState.
     */
    private val prefs = context.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
    private val statePrefs = context.getSharedPreferences("player_state", Context.MODE_PRIVATE)
    /**
     * Passed into every player ensurePlayer builds; its on/off switch is the class-wide
     * GainProcessor.enabled, not this instance.
     */
    private val gain = GainProcessor()
    /**
     * Makes restoreState one-shot, even when the stored snapshot is missing or unreadable.
     */
    private var restoredOnce = false
    private var resumeJob: Job? = null
    /**
     * Remembers which song's STATE_ENDED was already handled, since the player stays ENDED across
     * many 200 ms polls.
     */
    private var lastEndedSongId: String? = null
    /**
     * Current resolve-and-start coroutine; playQueueItem cancels it so that only the latest pick
     * reaches the player.
     */
    private var playJob: Job? = null
    private var lyricsJob: Job? = null
    /**
     * Lyrics per song id, kept for the life of the view model; only non-empty results are stored,
     * so a song with none is fetched again next time.
     */
    private val lyricsCache = ConcurrentHashMap<String, List<LyricLine>>()
    /**
     * Song id whose first playback error already triggered a forced re-resolve; a second error on
     * the same id skips instead.
     */
    private var retriedSongId: String? = null
    // Seek/pause deferred until the (re)built player reaches STATE_READY;
    // onPlaybackStateChanged applies them.
    private var pendingSeekMs: Long = -1L  // negative = none
    /**
     * True means pause right after READY instead of playing on; rebuildPlayer sets it so that a
     * paused song stays paused.
     */
    private var pendingPause: Boolean = false

    // Internal, lazily built on first use
    private var exo: ExoPlayer? = null
    /**
     * Reading this property builds the player if needed, so even a plain getter call can create it
     * and activate a beat processor.
     */
    val player: ExoPlayer get() = ensurePlayer()

    val libraryState: StateFlow<LibraryState> get() = library.state

    /**
     * Returns the existing player or builds one from a fresh beat processor, the decoder selector
     * picked from the current useSoftwareDecoder flag, and the shared gain processor. The decoder
     * choice is fixed for the instance's life, which is why setUseSoftwareDecoder rebuilds.
     */
    private fun ensurePlayer(): ExoPlayer {
        exo?.let { return it }
        // Each build makes a new processor and hands it to beatAnalyzer.activate before the player
        // exists.
        val processor = beatAnalyzer.newProcessor().also { beatAnalyzer.activate(it) }
        val baseSelector = if (_state.value.useSoftwareDecoder)
            DecoderSelectors.softwareFirst else DecoderSelectors.hardwareFirst
        // Route decoded audio through the beat and gain processors.
        val renderersFactory = BeatAwareRenderersFactory(context, processor, gain)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            .setMediaCodecSelector(baseSelector)
        // Besides the 15 s minimum and 60 s maximum buffer, playback starts after 1 s of buffered
        // audio and resumes after 2 s following a rebuffer.
        val p = ExoPlayer.Builder(context, renderersFactory)
            .setLoadControl(
                DefaultLoadControl.Builder()
                    // Buffer 15-60 s ahead.
                    .setBufferDurationsMs(15_000, 60_000, 1_000, 2_000)
                    .build()
            )
            .build()
        // The listener captures p rather than exo, so its callbacks act on the player that raised
        // them.
        p.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                _state.update { it.copy(isPlaying = playing) }
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    // duration is negative while unknown, so it is clamped to 0; READY also clears
                    // the isLoading flag set by playQueueItem.
                    _state.update { it.copy(durationMs = p.duration.coerceAtLeast(0), isLoading = false) }
                    // Apply seek/pause that were deferred while the (re)built
                    // player initialised.
                    if (pendingSeekMs >= 0) {
                        // Cleared before seeking so that a later READY, for example after a
                        // rebuffer, does not repeat the seek.
                        val ms = pendingSeekMs; pendingSeekMs = -1L
                        runCatching { p.seekTo(ms) }
                    }
                    if (pendingPause) {
                        pendingPause = false
                        runCatching { p.pause() }
                    }
                    // Each READY warms the resolver for the following queue entry; this can run
                    // more than once per song, since READY also follows seeks and rebuffers.
                    prefetchNext()
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                handlePlaybackError(error)
            }
        })
        exo = p
        return p
    }

    /**
     * Invalidates the failed song's cached resolution first, so both the retry and any later play
     * must resolve again.
     */
    private fun handlePlaybackError(error: PlaybackException) {
        val song = _state.value.currentSong ?: return
        val track = registry.get(song.id)
        if (track != null) resolver.invalidate(track)

        if (retriedSongId != song.id) {
            // First failure: retry with a freshly resolved URL. Marked after the restart, which
            // clears the mark as every queue item start does.
            _state.update { it.copy(isLoading = true) }
            playQueueItem(_state.value.queueIndex, forceResolve = true)
            retriedSongId = song.id
        } else {
            // Second failure: skip to next song.
            retriedSongId = null
            // The toast carries ExoPlayer's error code name; next() then applies the usual
            // end-of-queue rules.
            _toasts.tryEmit("播放失败（${error.errorCodeName}），已跳过")
            next()
        }
    }

    // --- Transport ---

    fun playAlbum(songs: List<Song>, startIndex: Int = 0, shuffle: Boolean = false) {
        // An empty list changes nothing, and the current queue keeps playing.
        if (songs.isEmpty()) return
        // originalQueue keeps the caller's order so that toggleShuffle can restore it later.
        val q = if (shuffle) songs.shuffled() else songs
        // With shuffle the start index is ignored and play begins at the shuffled head; otherwise
        // it is clamped, so for 5 songs -2 gives 0 and 9 gives 4.
        val idx = if (shuffle) 0 else startIndex.coerceIn(0, q.lastIndex)
        // Starting an album discards the up-next list.
        _state.update {
            it.copy(queue = q, queueIndex = idx, isShuffled = shuffle,
                originalQueue = songs, userQueue = emptyList())
        }
        playQueueItem(idx)
    }

    /** Shuffle-play, mirroring [playAlbum]'s shuffle branch. */
    fun shufflePlayPlaylist(songs: List<Song>) = playAlbum(songs, 0, shuffle = true)

    /**
     * Wraps the song in a one-item queue, replacing the current queue and the up-next list.
     */
    fun playSong(song: Song, useFullStream: Boolean = true) {
        playAlbum(listOf(song), 0, shuffle = false)
    }

    fun playFromQueue(index: Int) = playQueueItem(index)

    /** Builds the player (and activates its beat tap) now rather than when the first URL resolves. */
    fun openPlayer() { ensurePlayer() }

    /** Plays the user-queue entry at [index], moving it into the main queue after the current track. */
    fun playFromUserQueue(index: Int) {
        val s = _state.value
        val song = s.userQueue.getOrNull(index) ?: return
        // Insert it after the current track in the main queue, then start it
        val insertAt = (s.queueIndex + 1).coerceAtMost(s.queue.size)
        val newQueue = s.queue.toMutableList().apply { add(insertAt, song) }
        val newUserQueue = s.userQueue.toMutableList().apply { removeAt(index) }
        _state.update { it.copy(queue = newQueue, userQueue = newUserQueue) }
        playQueueItem(insertAt)
    }

    /**
     * Core start path: shows the song at once, then in playJob maps it to a Track, starts lyrics,
     * resolves a URL and feeds it to the player. An index outside the queue does nothing.
     * forceResolve is passed to the resolver as refresh.
     */
    fun playQueueItem(index: Int, forceResolve: Boolean = false) {
        val s = _state.value
        val song = s.queue.getOrNull(index) ?: return
        // Optimistic update: artist / album / title appear instantly in the UI.
        _state.update {
            // Both currentSong and song are set; cached lyrics show at once, the previous
            // resolve's hint, quality and error are cleared, and progress and duration reset to 0.
            it.copy(currentSong = song, song = song, progressMs = 0, durationMs = 0, queueIndex = index,
                lyrics = lyricsCache[song.id] ?: emptyList(), lyricsSource = null, error = null, isLoading = true,
                resolveHint = null, qualityLabel = null, qualityFormat = null)
        }
        // Every new start clears the retry mark, which is why handlePlaybackError sets it again
        // after calling this.
        retriedSongId = null
        // History is written on its own coroutine, so it is recorded even when resolution later
        // fails or playJob is cancelled.
        viewModelScope.launch { library.addHistory(song) } // record in play history
        // Cancels the previous pick's job so that a slow resolve cannot start an older song after
        // this one.
        playJob?.cancel()
        playJob = viewModelScope.launch {
            // Without a Track nothing can be resolved, so the song is skipped with a toast.
            val track = resolveTrack(song) ?: run {
                _toasts.tryEmit("无法识别该曲目的来源"); next(); return@launch
            }
            // Start loading lyrics immediately after we have the track —
            // in parallel with URL resolution, so lyrics are ready by the
            // time the song starts.
            loadLyricsAsync(track, song.id)
            // runCatching also captures the CancellationException thrown when this job is
            // cancelled, hence the isActive check below.
            val result = runCatching { resolver.resolve(track, refresh = forceResolve) }
            // Cancelled by a newer pick: its failure is no song failure, and that pick plays.
            if (!isActive) return@launch
            result.onSuccess { resolved ->
                _state.update { it.copy(isLoading = true, resolveHint = resolved.warning,
                    qualityLabel = resolved.quality.displayName, qualityFormat = audioFormatOf(resolved.url)) }
                resolved.warning?.let { _toasts.tryEmit(it) }
                // The player is built here at the latest; its media item is replaced and
                // playWhenReady starts it once buffered.
                val p = ensurePlayer()
                p.setMediaItem(MediaItem.fromUri(resolved.url))
                p.prepare()
                p.playWhenReady = true
                // Saved right after starting so the snapshot points at this song.
                saveState()
            }.onFailure { e ->
                _state.update { it.copy(isLoading = false) }
                _toasts.tryEmit(e.message ?: "无法获取播放地址")
                next()
            }
        }
    }

    // Uses the registered Track for the song; if none is registered (e.g. after
    // process death), rebuilds one from the Song and registers it.
    private fun resolveTrack(song: Song): Track? {
        registry.get(song.id)?.let { return it }
        val fallback = LxMapper.rebuildTrack(song) ?: return null
        // Registering the rebuilt Track lets later lookups, prefetch and error invalidation find
        // it.
        registry.put(fallback)
        return fallback
    }

    /**
     * Advances one step and wraps to the start after the last item; with repeat Off on the last
     * item and an empty up-next list it rewinds and stops instead. Only RepeatMode.Off is checked
     * here.
     */
    fun next() {
        val s = _state.value
        if (s.queue.isEmpty()) return
        if (s.repeatMode == RepeatMode.Off && s.queueIndex == s.queue.lastIndex && s.userQueue.isEmpty()) {
            exo?.pause(); exo?.seekTo(0); _state.update { it.copy(isPlaying = false, progressMs = 0) }
            return
        }
        // In a queue of 4, index 3 goes to 0 and index 1 goes to 2.
        val ni = if (s.queueIndex < s.queue.lastIndex) s.queueIndex + 1 else 0
        playQueueItem(ni)
    }

    /**
     * Past 3 s into a song, prev rewinds it instead of moving back, except under RepeatMode.One.
     * progressMs comes from the throttled poll, so it can lag the player by about a second.
     */
    fun prev() {
        val s = _state.value
        if (s.queue.isEmpty()) return
        if (s.progressMs > 3000 && s.repeatMode != RepeatMode.One) {
            exo?.seekTo(0); _state.update { it.copy(progressMs = 0) }; return
        }
        // Index 0 wraps to the last item.
        playQueueItem(if (s.queueIndex > 0) s.queueIndex - 1 else s.queue.lastIndex)
    }

    /**
     * Builds the player if none exists; with no media item loaded, play has nothing to start.
     */
    fun togglePlayPause() {
        val p = ensurePlayer()
        if (p.isPlaying) p.pause() else p.play()
    }

    /**
     * Does nothing before the player exists.
     */
    fun pause() { exo?.pause() }

    /**
     * stop leaves the player instance in place; progress is zeroed in state at once.
     */
    fun stopPlayback() {
        exo?.stop()
        _state.update { it.copy(isPlaying = false, progressMs = 0) }
    }

    // --- Up Next queue (play after current track) ---

    fun addToQueue(song: Song) {
        // Appends to the up-next list; the same song may appear more than once.
        _state.update { it.copy(userQueue = it.userQueue + song) }
        _toasts.tryEmit("已加入播放队列")
    }

    /** Inserts [song] immediately after the current track in the main queue. */
    fun playNext(song: Song) {
        val s = _state.value
        // Unlike addToQueue this edits the main queue directly and leaves originalQueue as it is.
        val newQueue = s.queue.toMutableList().apply { add((s.queueIndex + 1).coerceAtMost(size), song) }
        _state.update { it.copy(queue = newQueue) }
        _toasts.tryEmit("下一首播放：${song.title}")
    }

    /** Reorder the user queue. */
    fun moveQueueItem(from: Int, to: Int) {
        val s = _state.value
        if (from !in s.userQueue.indices || to !in s.userQueue.indices) return
        // Removing first and then inserting at to moves the item: [a, b, c] with from 0 and to 2
        // becomes [b, c, a].
        val newQ = s.userQueue.toMutableList().also { it.add(to, it.removeAt(from)) }
        _state.update { it.copy(userQueue = newQ) }
    }

    // --- Modes ---

    fun toggleShuffle() {
        // Rebuilds the queue from originalQueue, shuffled or in order, and points queueIndex at
        // the current song's new position, or 0 when it isn't found; playback is not restarted.
        val s = _state.value
        val newShuffled = !s.isShuffled
        val currentId = s.currentSong?.id
        val newQueue = if (newShuffled) s.originalQueue.shuffled() else s.originalQueue
        val newIdx = newQueue.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
        _state.update {
            it.copy(queue = newQueue, queueIndex = newIdx, isShuffled = newShuffled)
        }
    }

    fun toggleRepeat() {
        // Cycles Off → One → All → Off.
        val next = when (_state.value.repeatMode) {
            RepeatMode.Off -> RepeatMode.One
            RepeatMode.One -> RepeatMode.All
            RepeatMode.All -> RepeatMode.Off
        }
        _state.update { it.copy(repeatMode = next) }
        // The toast shows the enum name.
        _toasts.tryEmit("循环：${next.name}")
    }

    // --- Progress polling & sleep timer fade ---

    private var pollJob: Job? = null
    /**
     * Public var; setNowPlayingVisible is its writer under a distinct JVM name.
     */
    var nowPlayingVisible = false

    /** Called by the Now Playing screen as it enters (true) and leaves (false) composition. */
    @JvmName("updateNowPlayingVisible") // the property's own setter holds the plain JVM name
    fun setNowPlayingVisible(visible: Boolean) { nowPlayingVisible = visible }

    // Declared after every property so all initialisers have run.
    init {
        // Leveling and its logger live on GainProcessor itself and are set before any player
        // exists, so the first build already honours them.
        GainProcessor.enabled = prefs.getBoolean("volume_leveling", false)
        GainProcessor.logger = { tag, msg -> webServer.addLog(tag, msg) }
        // Each stored setting is loaded once here and clamped where a range exists; missing keys
        // fall back to the defaults given inline.
        _state.update {
            it.copy(
                lyricsOffsetMs = lyricsOffsetPrefs.offset,
                lyricFontSp = readLyricFontSp(),
                lyricLineGapPct = readLyricLineGapPct(),
                lyricTracking = readLyricTracking(),
                fsStyles = readFsStyles(),
                useSoftwareDecoder = prefs.getBoolean("software_decoder", DEFAULT_SOFTWARE_DECODER),
                orbSpeed = prefs.getFloat("orb_speed", DEFAULT_ORB_SPEED).coerceIn(ORB_SPEED_MIN, ORB_SPEED_MAX),
                artworkRounded = prefs.getBoolean("artwork_rounded", true),
                reduceMotion = prefs.getBoolean("reduce_motion", false),
                lowPowerMode = prefs.getBoolean("low_power", false),
                volumeLeveling = GainProcessor.enabled,
                motionArtworkEnabled = prefs.getBoolean("motion_artwork", false),
                backgroundPlayEnabled = prefs.getBoolean("background_play", true),
                screensaverTimeoutMin = prefs.getInt("screensaver_timeout", 10),
                screensaverKeepBackground = prefs.getBoolean("screensaver_keep_bg", false),
                showNowPlayingInfo = prefs.getBoolean("show_np_info", true),
                nowPlayingBackground = NowPlayingBackground.fromName(prefs.getString("np_background", null)),
                beatIntensity = prefs.getFloat("beat_intensity", 1.0f),
            )
        }
        // Keeps lyricsOffsetMs in step with the offset preference for the view model's whole life.
        viewModelScope.launch {
            lyricsOffsetPrefs.offsetMs.collect { ms -> _state.update { it.copy(lyricsOffsetMs = ms) } }
        }
        // Polling starts at construction and idles until a player and a current song exist.
        startPolling()
    }

    private fun startPolling() {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // Starting at 0 forces a progress push on the first tick that has a player and a song.
            var lastProgressPush = 0L
            while (isActive) {
                delay(POLL_MS)
                // With no player or no song the tick is skipped but the loop keeps running.
                val p = exo ?: continue
                val s = _state.value
                val song = s.currentSong ?: continue
                // Negative positions are clamped to 0.
                val pos = p.currentPosition.coerceAtLeast(0)
                val now = System.currentTimeMillis()

                // Throttle progress emissions to ~1/sec
                if (now - lastProgressPush > 900) {
                    lastProgressPush = now
                    _state.update { it.copy(progressMs = pos, durationMs = p.duration.coerceAtLeast(0)) }
                }

                // Auto-advance on ended
                if (p.playbackState == Player.STATE_ENDED && lastEndedSongId != song.id) {
                    // Marked before acting so that later ticks still in STATE_ENDED do not advance
                    // again.
                    lastEndedSongId = song.id
                    // Stop-after-song mode: pause instead of advancing and clear the timer state.
                    if (s.sleepAfterSong) {
                        cancelSleepTimer()
                        p.pause()
                        _toasts.tryEmit("已播完当前歌曲，停止播放")
                    } else {
                        next()
                    }
                }

                // Sleep timer: fade volume over the last 5 s
                val end = s.sleepTimerEndsAt
                if (end != null) {
                    val remaining = end - now
                    when {
                        // Linear fade: with 1,250 ms left the volume is 0.25, reaching near
                        // silence just before the end.
                        remaining in 1 until SLEEP_FADE_MS -> p.volume = (remaining / SLEEP_FADE_MS.toFloat()).coerceIn(0f, 1f)
                        // At or past the end: pause, restore full volume for the next play, clear
                        // the timer and announce it; clearing sleepTimerEndsAt keeps this branch
                        // from running twice.
                        remaining <= 0 -> { p.pause(); p.volume = 1f; _state.update { it.copy(sleepTimerEndsAt = null) }; _toasts.tryEmit("睡眠定时已结束") }
                    }
                }
            }
        }
    }

    // --- Lyrics async load ---

    private fun loadLyricsAsync(track: Track, songId: String) {
        // A cache hit is applied directly without cancelling an in-flight fetch for another song;
        // that fetch then only fills the cache, since its song is no longer current.
        lyricsCache[songId]?.let { cached ->
            _state.update { it.copy(lyrics = cached) }
            return
        }
        // Only one fetch runs at a time; starting a new song's fetch cancels the old one.
        lyricsJob?.cancel()
        lyricsJob = viewModelScope.launch {
            // Errors and null payloads are swallowed; the song keeps empty lyrics.
            val payload = runCatching { repo.lyrics(track) }.getOrNull() ?: return@launch
            if (payload.lines.isEmpty()) return@launch
            lyricsCache[songId] = payload.lines
            // The current song may have changed during the fetch; the result still lands in the
            // cache but not in state.
            if (_state.value.currentSong?.id == songId) {
                _state.update { it.copy(lyrics = payload.lines, lyricsSource = payload.source) }
            }
        }
    }

    // --- Audio URL prefetch ---

    private fun prefetchNext() {
        // Picks the item after the current one, wrapping to 0, without checking repeat mode.
        val s = _state.value
        val nextIdx = if (s.queueIndex < s.queue.lastIndex) s.queueIndex + 1 else 0
        val nextSong = s.queue.getOrNull(nextIdx) ?: return
        // A one-song queue wraps to itself, so nothing is prefetched.
        if (nextSong.id == s.currentSong?.id) return
        viewModelScope.launch {
            // Only songs already registered are warmed; unlike playQueueItem, no Track is rebuilt.
            val track = registry.get(nextSong.id) ?: return@launch
            runCatching { resolver.resolve(track) }  // warms the cache; result discarded
        }
    }

    /** Pre-warm the resolver cache for [song]. */
    fun prefetchAudio(song: Song) {
        // Fire-and-forget; failures are ignored.
        viewModelScope.launch {
            val track = registry.get(song.id) ?: return@launch
            runCatching { resolver.resolve(track) }
        }
    }

    // --- Persistence ---

    fun saveState() {
        // Without a current song nothing is written and the previous snapshot stays.
        val s = _state.value
        if (s.currentSong == null) return
        runCatching {
            // Snapshot shape is {queue: [song…], index, position}; only the fields songToJson
            // writes survive a restore.
            val arr = JSONArray()
            s.queue.forEach { arr.put(songToJson(it)) }
            val obj = JSONObject()
                .put("queue", arr)
                .put("index", s.queueIndex)
                .put("position", exo?.currentPosition ?: 0L)
            // apply writes asynchronously, which keeps this cheap on each new song and in
            // onCleared.
            statePrefs.edit().putString("snapshot", obj.toString()).apply()
        }
        // Runs even when building the JSON failed.
        registry.persistNow()
    }

    /**
     * A null artworkUrl is written as an empty string, which songFromJson turns back into null.
     */
    private fun songToJson(s: Song) = JSONObject()
        .put("id", s.id).put("title", s.title).put("artistName", s.artistName)
        .put("albumName", s.albumName).put("durationMs", s.durationMs)
        .put("artworkUrl", s.artworkUrl ?: "")

    /**
     * Missing keys read as empty strings or 0 rather than failing.
     */
    private fun songFromJson(o: JSONObject) = Song(
        id = o.optString("id"),
        title = o.optString("title"),
        artistName = o.optString("artistName"),
        albumName = o.optString("albumName"),
        durationMs = o.optLong("durationMs"),
        artworkUrl = o.optString("artworkUrl").takeIf { it.isNotBlank() }
    )

    /**
     * One-shot: puts the saved queue into state at once, then waits for sources before replaying
     * the saved song at the saved position.
     */
    fun restoreState() {
        if (restoredOnce) return
        // Set before parsing, so a corrupt snapshot is not retried.
        restoredOnce = true
        val raw = statePrefs.getString("snapshot", null) ?: return
        // The bare returns inside runCatching leave restoreState itself, since runCatching is
        // inline; a thrown parse error yields null instead.
        val parsed = runCatching {
            val o = JSONObject(raw)
            val arr = o.optJSONArray("queue") ?: return
            // Entries that are not JSON objects are dropped.
            val queue = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::songFromJson) }
            if (queue.isEmpty()) return
            // A stored index past the end is clamped: index 7 with a 3-song queue becomes 2.
            val idx = o.optInt("index", 0).coerceIn(0, queue.lastIndex)
            val pos = o.optLong("position", 0).coerceAtLeast(0)
            // The UI shows the restored song and position before any audio loads; originalQueue
            // takes the saved order, shuffled or not.
            _state.update {
                it.copy(currentSong = queue[idx], song = queue[idx], progressMs = pos,
                    queue = queue, queueIndex = idx, originalQueue = queue)
            }
            idx to pos
        }.getOrNull() ?: return

        val (idx, pos) = parsed
        // Resume the saved song once sources have loaded (waiting up to 12 s),
        // unless something is already playing or loading.
        resumeJob?.cancel()
        resumeJob = viewModelScope.launch {
            // A timeout only ends the wait; the next line decides from what has loaded.
            withTimeoutOrNull(RESUME_SOURCE_WAIT_MS) { sourceManager.loaded.first { it.isNotEmpty() } }
            if (sourceManager.loaded.value.isEmpty()) return@launch // no sources loaded
            // A song the user started meanwhile takes precedence.
            if (_state.value.isPlaying || _state.value.isLoading) return@launch
            // The seek is deferred until READY, since the player may not exist yet.
            pendingSeekMs = pos
            playQueueItem(idx)
        }
    }

    /**
     * Saves first, while the player can still report its position, then stops all jobs and
     * releases the player.
     */
    override fun onCleared() {
        saveState()
        pollJob?.cancel(); playJob?.cancel(); lyricsJob?.cancel(); resumeJob?.cancel()
        exo?.release(); exo = null
        super.onCleared()
    }

    private fun putBool(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    // --- Settings: visual flags ---

    fun stepBeatIntensity() {
        // Steps 1.0 → 2.0 → 3.5 → 1.0; any other stored value snaps to the next step, so 1.7
        // becomes 3.5.
        val current = _state.value.beatIntensity
        val next = when {
            current < 1.5f -> 2.0f
            current < 2.5f -> 3.5f
            else -> 1.0f
        }
        _state.update { it.copy(beatIntensity = next) }
        prefs.edit().putFloat("beat_intensity", next).apply()
    }

    /**
     * Stored by enum name and read back with NowPlayingBackground.fromName in init.
     */
    fun setNowPlayingBackground(mode: NowPlayingBackground) {
        _state.update { it.copy(nowPlayingBackground = mode) }
        prefs.edit().putString("np_background", mode.name).apply()
    }

    fun setOrbSpeed(speed: Float) {
        // Keep slider values on the 0.1 grid.
        val clamped = ((speed.coerceIn(ORB_SPEED_MIN, ORB_SPEED_MAX) * 10f).roundToInt()) / 10f
        _state.update { it.copy(orbSpeed = clamped) }
        prefs.edit().putFloat("orb_speed", clamped).apply()
    }

    /**
     * Nudges pass through the same clamp and rounding.
     */
    fun nudgeOrbSpeed(delta: Float) = setOrbSpeed(_state.value.orbSpeed + delta)

    fun setLyricFontSp(sp: Int) {
        // Values outside 20..80 sp are clamped before storing.
        val c = sp.coerceIn(LYRIC_FONT_MIN_SP, LYRIC_FONT_MAX_SP)
        _state.update { it.copy(lyricFontSp = c) }
        prefs.edit().putInt("lyric_font_sp", c).apply()
    }

    fun nudgeLyricFontSp(delta: Int) = setLyricFontSp(_state.value.lyricFontSp + delta)

    fun setLyricLineGapPct(pct: Int) {
        // Clamped to 40..300 percent before storing.
        val c = pct.coerceIn(LYRIC_GAP_MIN_PCT, LYRIC_GAP_MAX_PCT)
        _state.update { it.copy(lyricLineGapPct = c) }
        prefs.edit().putInt("lyric_line_gap_pct", c).apply()
    }

    fun nudgeLyricLineGapPct(delta: Int) = setLyricLineGapPct(_state.value.lyricLineGapPct + delta)

    fun setLyricTracking(v: Int) {
        // Clamped to -100..100 before storing.
        val c = v.coerceIn(LYRIC_TRACKING_MIN, LYRIC_TRACKING_MAX)
        _state.update { it.copy(lyricTracking = c) }
        prefs.edit().putInt("lyric_tracking", c).apply()
    }

    fun nudgeLyricTracking(delta: Int) = setLyricTracking(_state.value.lyricTracking + delta)

    /**
     * Applies [block] to [style]'s [FsStylePrefs] clamped to sane ranges,
     * then writes every field back to its own per-style pref keys.
     */
    fun updateFsStyle(style: FsStyle, block: (FsStylePrefs) -> FsStylePrefs) {
        // block sees this style's current prefs and its output is clamped: fontSp 78 nudged by +4
        // gives 82, stored as 80.
        val current = block(_state.value.fsPrefs(style))
        val clamped = current.copy(
            fontSp = current.fontSp.coerceIn(FS_FONT_MIN_SP, FS_FONT_MAX_SP),
            lineGapPct = current.lineGapPct.coerceIn(FS_GAP_MIN_PCT, FS_GAP_MAX_PCT),
            letterSpacing = current.letterSpacing.coerceIn(FS_TRACKING_MIN, FS_TRACKING_MAX),
        )
        // Replaces only this style's entry in the map.
        _state.update { it.copy(fsStyles = it.fsStyles + (style to clamped)) }
        // font is stored by name and light as a boolean; neither is range-checked.
        prefs.edit()
            .putString(fsKey(style, "font"), clamped.font.name)
            .putInt(fsKey(style, "font_sp"), clamped.fontSp)
            .putInt(fsKey(style, "gap_pct"), clamped.lineGapPct)
            .putInt(fsKey(style, "tracking"), clamped.letterSpacing)
            .putBoolean(fsKey(style, "light"), clamped.light)
            .apply()
    }

    fun setFsFont(style: FsStyle, choice: LyricFontChoice) = updateFsStyle(style) { it.copy(font = choice) }

    fun nudgeFsFontSp(style: FsStyle, delta: Int) =
        updateFsStyle(style) { it.copy(fontSp = it.fontSp + delta) }

    fun nudgeFsLineGapPct(style: FsStyle, delta: Int) =
        updateFsStyle(style) { it.copy(lineGapPct = it.lineGapPct + delta) }

    fun nudgeFsLetterSpacing(style: FsStyle, delta: Int) =
        updateFsStyle(style) { it.copy(letterSpacing = it.letterSpacing + delta) }

    fun setFsLight(style: FsStyle, enabled: Boolean) =
        updateFsStyle(style) { it.copy(light = enabled) }

    /**
     * Style PLAIN with field font_sp gives fs_plain_font_sp.
     */
    private fun fsKey(style: FsStyle, field: String) =
        "fs_${style.name.lowercase()}_$field"

    /**
     * Builds prefs for every FsStyle, preferring per-style keys; where those are missing, values
     * come from the legacy fs_lyric_* keys or the style's defaults, and numbers are clamped.
     */
    private fun readFsStyles(): Map<FsStyle, FsStylePrefs> {
        // Migration fallback: the old single set of keys seeds every style
        // except PLAIN when its per-style keys aren't set yet.
        val legacy = if (prefs.contains("fs_lyric_font") || prefs.contains("fs_lyric_font_sp")) {
            FsStylePrefs(
                font = LyricFontChoice.fromName(prefs.getString("fs_lyric_font", null)),
                fontSp = prefs.getInt("fs_lyric_font_sp", DEFAULT_FS_FONT_SP),
                lineGapPct = prefs.getInt("fs_lyric_gap_pct", DEFAULT_FS_GAP_PCT),
                letterSpacing = prefs.getInt("fs_lyric_tracking", DEFAULT_FS_TRACKING),
                light = prefs.getBoolean("fs_lyric_light", false),
            )
        } else null

        return FsStyle.entries.associateWith { style ->
            val d = FsStylePrefs.default(style)
            // PLAIN never inherits legacy values.
            val base = if (style == FsStyle.PLAIN || legacy == null) d else legacy
            FsStylePrefs(
                font = LyricFontChoice.fromName(prefs.getString(fsKey(style, "font"), base.font.name)),
                fontSp = prefs.getInt(fsKey(style, "font_sp"), base.fontSp).coerceIn(FS_FONT_MIN_SP, FS_FONT_MAX_SP),
                lineGapPct = prefs.getInt(fsKey(style, "gap_pct"), base.lineGapPct).coerceIn(FS_GAP_MIN_PCT, FS_GAP_MAX_PCT),
                letterSpacing = prefs.getInt(fsKey(style, "tracking"), base.letterSpacing).coerceIn(FS_TRACKING_MIN, FS_TRACKING_MAX),
                light = prefs.getBoolean(fsKey(style, "light"), base.light),
            )
        }
    }

    private fun readLyricLineGapPct(): Int =
        prefs.getInt("lyric_line_gap_pct", DEFAULT_LYRIC_GAP_PCT).coerceIn(LYRIC_GAP_MIN_PCT, LYRIC_GAP_MAX_PCT)

    private fun readLyricTracking(): Int =
        prefs.getInt("lyric_tracking", DEFAULT_LYRIC_TRACKING).coerceIn(LYRIC_TRACKING_MIN, LYRIC_TRACKING_MAX)

    /**
     * An unchanged value returns early to avoid a needless rebuild; the flag goes into state
     * before rebuilding because ensurePlayer reads it from there.
     */
    fun setUseSoftwareDecoder(enabled: Boolean) {
        if (_state.value.useSoftwareDecoder == enabled) return
        prefs.edit().putBoolean("software_decoder", enabled).apply()
        _state.update { it.copy(useSoftwareDecoder = enabled) }
        rebuildPlayer()
    }

    // The decoder choice is bound at player build time, so tear the player down
    // and replay the current queue item, resuming from the current position and
    // play state.
    private fun rebuildPlayer() {
        // Snapshot the old instance's position/state and apply them once the
        // replacement reaches READY; with no old instance there's nothing to resume.
        val old = exo
        // Position is taken before release; with no old player there is nothing to seek to.
        pendingSeekMs = if (old != null) old.currentPosition.coerceAtLeast(0L) else -1L
        // Whether to come back paused is taken from state, which onIsPlayingChanged keeps current.
        pendingPause = !_state.value.isPlaying
        // Release errors are ignored; nulling exo makes the next ensurePlayer build with the new
        // selector.
        runCatching { old?.release() }
        exo = null
        // Without a current song the pending values are cleared so they cannot leak into a later
        // READY; the player is rebuilt lazily on next use.
        if (_state.value.currentSong == null) {
            pendingSeekMs = -1L; pendingPause = false
            return
        }
        // Replays the current item from a fresh resolve; READY then applies the pending seek and
        // pause.
        playQueueItem(_state.value.queueIndex)
    }

    private fun readLyricFontSp(): Int {
        // When only the older float scale exists it is converted: 1.5 × 24 gives 36 sp, while 0.5
        // gives 12, clamped up to 20.
        if (!prefs.contains("lyric_font_sp") && prefs.contains("lyrics_scale")) {
            val legacy = prefs.getFloat("lyrics_scale", 1.0f)
            return (DEFAULT_LYRIC_FONT_SP * legacy).toInt().coerceIn(LYRIC_FONT_MIN_SP, LYRIC_FONT_MAX_SP)
        }
        return prefs.getInt("lyric_font_sp", DEFAULT_LYRIC_FONT_SP).coerceIn(LYRIC_FONT_MIN_SP, LYRIC_FONT_MAX_SP)
    }

    /** Cycles 0 (never) → 5 → 10 → 20 → 30 → (back to never). */
    fun stepScreensaverTimeout() {
        val steps = listOf(0, 5, 10, 20, 30)
        val current = steps.indexOf(_state.value.screensaverTimeoutMin)
        // An unknown stored value jumps to index 2 (10 min); 30 wraps to 0 through the modulo.
        val next = steps[((if (current >= 0) current + 1 else 2) % steps.size)]
        _state.update { it.copy(screensaverTimeoutMin = next) }
        prefs.edit().putInt("screensaver_timeout", next).apply()
    }

    /**
     * Each toggle flips a state flag and writes the same value under the key init reads.
     */
    fun toggleArtworkRounded() { val v = !_state.value.artworkRounded;      _state.update { it.copy(artworkRounded = v) };             putBool("artwork_rounded", v) }
    fun toggleMotionArtwork() { val v = !_state.value.motionArtworkEnabled;  _state.update { it.copy(motionArtworkEnabled = v) };      putBool("motion_artwork", v) }
    fun toggleReduceMotion() { val v = !_state.value.reduceMotion;           _state.update { it.copy(reduceMotion = v) };                putBool("reduce_motion", v) }
    fun toggleLowPowerMode() { val v = !_state.value.lowPowerMode;           _state.update { it.copy(lowPowerMode = v) };                putBool("low_power", v) }
    fun toggleBackgroundPlay() { val v = !_state.value.backgroundPlayEnabled; _state.update { it.copy(backgroundPlayEnabled = v) }; putBool("background_play", v) }
    fun toggleScreensaverKeepBackground() { val v = !_state.value.screensaverKeepBackground; _state.update { it.copy(screensaverKeepBackground = v) }; putBool("screensaver_keep_bg", v) }
    fun toggleNowPlayingInfo() { val v = !_state.value.showNowPlayingInfo;   _state.update { it.copy(showNowPlayingInfo = v) };          putBool("show_np_info", v) }
    /**
     * The leveling flag lives on GainProcessor itself, so it reaches the running player without a
     * rebuild.
     */
    fun toggleVolumeLeveling() {
        val v = !_state.value.volumeLeveling
        GainProcessor.enabled = v
        _state.update { it.copy(volumeLeveling = v) }
        putBool("volume_leveling", v)
    }

    // --- Sleep timer ---

    fun setSleepTimer(minutes: Int) {
        // Long arithmetic keeps large minute counts from overflowing Int; 30 minutes ends
        // 1,800,000 ms from now. Setting a timer clears stop-after-song, so only one mode is
        // active.
        _state.update { it.copy(sleepTimerEndsAt = System.currentTimeMillis() + minutes * 60_000L, sleepAfterSong = false) }
        _toasts.tryEmit("$minutes 分钟后停止播放")
    }

    fun setSleepAfterSong() {
        // Clears any timed end; the poll loop pauses when this song ends.
        _state.update { it.copy(sleepTimerEndsAt = null, sleepAfterSong = true) }
        _toasts.tryEmit("播完当前歌曲后停止")
    }

    fun cancelSleepTimer() {
        _state.update { it.copy(sleepTimerEndsAt = null, sleepAfterSong = false) }
        // Restores full volume in case the fade already lowered it.
        exo?.volume = 1f
    }

    // --- A/V offset ---

    fun setLyricsOffset(ms: Long) {
        // Written to both prefs and state; the offset flow collected in init may deliver the same
        // value again.
        lyricsOffsetPrefs.offset = ms
        _state.update { it.copy(lyricsOffsetMs = ms) }
    }

    fun setAvSyncAuto(auto: Boolean) {
        _state.update { it.copy(avSyncAuto = auto) }
        putBool("av_sync_auto", auto)
    }

    // --- Remote overrides ---

    fun remoteOverride(): String = prefs.getString("remote_override", "auto") ?: "auto"
    /**
     * remoteOverride reads this back, falling back to "auto".
     */
    fun setRemoteOverride(choice: String) { prefs.edit().putString("remote_override", choice).apply() }

    // --- PiP state ---

    fun setPipMode(inPip: Boolean) { _state.update { it.copy(isInPip = inPip) } }

    // --- Web Remote ---

    fun webServerEnabled(): Boolean = webServer.isEnabled

    /**
     * Booting is given viewModelScope; disabling only calls applyEnabled.
     */
    fun setWebServerEnabled(enabled: Boolean) {
        webServer.applyEnabled(enabled)
        if (enabled) webServer.boot(viewModelScope)
    }
    /**
     * Drops the cached URL for the current song so the next resolve fetches again; playback is not
     * restarted.
     */
    fun invalidateCurrentUrl() {
        val song = _state.value.currentSong ?: return
        val track = registry.get(song.id) ?: return
        resolver.invalidate(track)
    }

    // --- Playlists ---

    fun addSongToList(listId: String, song: Song) {
        // The toast follows once addTo returns.
        viewModelScope.launch { library.addTo(listId, listOf(song)); _toasts.tryEmit("已添加到歌单") }
    }

    fun createListWithSong(song: Song, name: String) {
        // Creation must finish first, since its returned id is where the song is added.
        viewModelScope.launch {
            val id = library.createList(name)
            library.addTo(id, listOf(song))
            _toasts.tryEmit("已新建「$name」并加入")
        }
    }
}
