package com.jaltalix.music.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.jaltalix.music.MainActivity
import com.jaltalix.music.RealTimeAudioTrack
import com.jaltalix.music.VeilMusicApp
import com.jaltalix.music.data.lx.LxIds
import com.jaltalix.music.data.model.LyricLine
import com.jaltalix.music.data.model.LyricWord
import com.jaltalix.music.data.model.Song
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.standin.StandInServer
import com.jaltalix.music.ui.collection.CollectionScreen
import com.jaltalix.music.ui.player.fullscreen.InkScrollFx
import com.jaltalix.music.ui.player.fullscreen.InkSlide
import com.jaltalix.music.ui.player.fullscreen.TrackBedFx
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** Playback as the app wires it: MainActivity's Hilt PlayerViewModel, the sample script, the stand-in's WAVs played in real time. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = [RealTimeAudioTrack::class])
class PlayerViewModelTest {
    companion object {
        private lateinit var server: StandInServer

        @BeforeClass @JvmStatic
        fun startStandIn() {
            server = StandInServer.start(port = 0)
            System.setProperty("veil.platform.base", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopStandIn() = server.stop()
    }

    private val app = ApplicationProvider.getApplicationContext<VeilMusicApp>()

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /**
     * Clearing the view models releases their players, and the looper runs the cancelled compositions down, so neither
     * keeps the next test's looper busy.
     */
    @After
    fun closeActivities() {
        launched.filterNot { it.get().isDestroyed }.forEach { it.destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val toasts = mutableListOf<String>()

    /** MainActivity and its Hilt PlayerViewModel; without [ui] only created (no frames), toasts collected here. */
    private fun launch(ui: Boolean = false): Pair<ActivityController<MainActivity>, PlayerViewModel> {
        // Frames wait for their vsync time: by default each frame moves the clock on and runs the next at once, so
        // endless animations would keep the looper busy forever.
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).let { if (ui) it.setup() else it.create() }.also { launched += it }
        val vm = ViewModelProvider(controller.get())[PlayerViewModel::class.java]
        if (!ui) vm.viewModelScope.launch { vm.toasts.collect { toasts += it } }
        return controller to vm
    }

    private fun importSample() = runBlocking {
        app.scripts.import(File("stubs/scripts/sample-source.js").readText().replace("__STANDIN__", server.baseUrl)).getOrThrow()
    }

    /** kw track [no] of the stand-in (no 99 has no audio there). */
    private fun song(no: Int) = Song(LxIds.track(SourceID.KW, "kw${1000 + no}"), "曲$no", "歌手", "", 5_000, null)

    /** Runs the main looper in step with real time until [done], for 20 s of looper time at most. */
    private fun PlayerViewModel.until(what: String, done: () -> Boolean) {
        repeat(2_000) {
            if (done()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        error("$what not reached: ${s.copy(lyrics = emptyList())}, player ${player.playbackState} at ${player.currentPosition}, ${player.playerError}")
    }

    private val PlayerViewModel.s get() = state.value

    /** Every text on the activity's Compose screen, none before its first frame. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun ActivityController<MainActivity>.texts(): List<String> {
        val content = get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        fun walk(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::walk)
        // The Compose view joins the window on the first frame; later layouts (lazy rows) wait for a draw, so they
        // are run here, as Compose's own test rule does.
        val root = content.getChildAt(0) as? ViewRootForTest ?: return emptyList()
        root.measureAndLayoutForTest()
        return walk(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    @Test
    fun playsAListWithProgressAndTheBeatTapThenFollowsNext() {
        val (_, vm) = launch()
        importSample()
        vm.playAlbum((1..3).map { song(it) }, 0)
        vm.openPlayer()
        vm.until("playing with progress") { vm.s.isPlaying && vm.s.progressMs > 1_000 }
        assertEquals("WAV", vm.s.qualityFormat)
        assertTrue(vm.s.qualityLabel!!.startsWith("320K"))
        vm.until("beat data") { vm.beatAnalyzer.energy.value > 0f && vm.beatAnalyzer.peekBeatPulse() != null }
        vm.next()
        vm.until("second track") { vm.s.queueIndex == 1 && vm.s.isPlaying }
    }

    @Test
    fun nowPlayingShowsTheSongAndTogglesTheQueuePanel() {
        val (activity, vm) = launch(ui = true)
        val nav = ViewModelProvider(activity.get())[NavigationViewModel::class.java]
        nav.navigateToNowPlaying()
        vm.until("Now Playing") { "未在播放" in activity.texts() && "发现" !in activity.texts() }
        val songs = (1..4).map { song(it) }
        vm._state.update { it.copy(currentSong = songs[0], queue = songs.take(3), userQueue = songs.drop(3)) }
        vm.until("the song") { activity.texts().containsAll(listOf("曲1", "歌手", "暂无歌词")) }
        nav.toggleQueuePanel()
        vm.until("the queue panel") { activity.texts().containsAll(listOf("即将播放", "曲4", "来自队列", "曲2", "曲3")) }
    }

    @Test
    fun aTrackWhoseAudioIs404IsResolvedAgainOnceThenSkippedWithAToast() {
        val (_, vm) = launch()
        importSample()
        val bad = song(99)
        var resolves = 0
        vm.viewModelScope.launch {
            var resolved = false
            vm.state.collect { s ->
                val now = s.currentSong?.id == bad.id && s.qualityLabel != null
                if (now && !resolved) resolves++
                resolved = now
            }
        }
        vm.playAlbum(listOf(bad, song(2)), 0)
        vm.until("skip to the next track") { vm.s.queueIndex == 1 && vm.s.isPlaying }
        assertEquals(2, resolves)
        assertTrue(toasts.toString(), toasts.single().startsWith("播放失败"))
    }

    @Test
    fun sleepTimerFadesTheLastSecondsThenPauses() {
        val (_, vm) = launch()
        importSample()
        vm.playAlbum((1..3).map { song(it) }, 0)
        vm.until("playing") { vm.s.isPlaying }
        vm.setSleepTimer(1)
        assertTrue(vm.s.sleepTimerEndsAt!! - System.currentTimeMillis() in 59_000..60_000)
        vm._state.update { it.copy(sleepTimerEndsAt = System.currentTimeMillis() + 2_500) }
        vm.until("fading") { vm.player.volume in 0.05f..0.95f }
        vm.until("paused") { !vm.s.isPlaying && vm.s.sleepTimerEndsAt == null }
        assertEquals(1f, vm.player.volume)
        assertEquals("睡眠定时已结束", toasts.last())
    }

    @Test
    fun transportAndQueueRules() {
        val (_, vm) = launch()
        importSample() // resolving then waits on the network, so each step below is synchronous
        val songs = (1..5).map { song(it) }
        vm.playAlbum(songs.take(3), 1)
        // prev: past 3 s restarts the song, before it goes back, from the first to the last.
        vm._state.update { it.copy(progressMs = 3_500) }; vm.prev()
        assertEquals(1 to 0L, vm.s.queueIndex to vm.s.progressMs)
        vm._state.update { it.copy(progressMs = 2_000) }; vm.prev()
        assertEquals(0, vm.s.queueIndex)
        vm.prev(); assertEquals(2, vm.s.queueIndex)
        // Repeat One: prev always goes back.
        vm.toggleRepeat(); vm._state.update { it.copy(progressMs = 3_500) }; vm.prev()
        assertEquals(RepeatMode.One to 1, vm.s.repeatMode to vm.s.queueIndex)
        // End of the queue: repeat off stops there, repeat all wraps.
        vm.toggleRepeat(); vm.toggleRepeat(); vm.playFromQueue(2)
        vm.next()
        assertEquals(Triple(2, false, 0L), Triple(vm.s.queueIndex, vm.s.isPlaying, vm.s.progressMs))
        vm.toggleRepeat(); vm.toggleRepeat(); vm.next()
        assertEquals(RepeatMode.All to 0, vm.s.repeatMode to vm.s.queueIndex)

        // Shuffle keeps the current song current; turning it off restores the order.
        vm.playAlbum(songs, 3)
        vm.toggleShuffle()
        assertEquals(songs[3], vm.s.queue[vm.s.queueIndex])
        assertEquals(songs.toSet(), vm.s.queue.toSet())
        vm.toggleShuffle()
        assertEquals(songs to 3, vm.s.queue to vm.s.queueIndex)

        // Up next: play next goes right after the current song; moves stay inside the user queue.
        vm.playNext(songs[0])
        assertEquals(songs[0], vm.s.queue[4])
        songs.take(3).forEach(vm::addToQueue)
        vm.moveQueueItem(0, 2)
        assertEquals(listOf(songs[1], songs[2], songs[0]), vm.s.userQueue)
        vm.moveQueueItem(2, 3); vm.moveQueueItem(-1, 0)
        assertEquals(listOf(songs[1], songs[2], songs[0]), vm.s.userQueue)
        vm.playFromUserQueue(1)
        assertEquals(songs[2] to 4, vm.s.currentSong to vm.s.queueIndex)
        assertEquals(listOf(songs[1], songs[0]), vm.s.userQueue)
    }

    @Test
    fun queueAndPositionComeBackAtTheNextStartAndAStaleIndexIsClamped() {
        val (first, vm) = launch()
        importSample()
        val songs = (1..3).map { song(it) }
        vm.playAlbum(songs, 1)
        vm.until("playing past 1.5 s") { vm.s.isPlaying && vm.s.progressMs > 1_500 }
        val saved = vm.player.currentPosition
        first.destroy() // clears the view model, which saves the snapshot

        val (second, again) = launch()
        again.restoreState() // as AppShell does at start
        assertEquals(songs to 1, again.s.queue to again.s.queueIndex)
        again.until("resumed at the saved position") { again.s.isPlaying && again.s.progressMs >= saved }
        second.destroy()

        val prefs = app.getSharedPreferences("player_state", Context.MODE_PRIVATE)
        val snapshot = JSONObject(prefs.getString("snapshot", null)!!).put("index", 9)
        prefs.edit().putString("snapshot", snapshot.toString()).commit()
        val (_, third) = launch()
        third.restoreState()
        assertEquals(songs[2] to 2, third.s.currentSong to third.s.queueIndex)
        assertFalse(third.s.queue.isEmpty())
    }

    @Test
    fun aCollectionMarksThePlayingSongOnItsOwnRowWhateverQueueItCameFrom() {
        ShadowChoreographer.setPaused(true)
        // The collection route's argument, as the navigation entry hands it to CollectionViewModel.
        val intent = Intent(app, MainActivity::class.java).putExtra("collectionId", LxIds.songlist(SourceID.KW, "kwl1"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }
        val vm = ViewModelProvider(activity.get())[PlayerViewModel::class.java]
        activity.get().setContent { CollectionScreen("深夜电台：晚风与信", "", vm) }
        // Another queue plays 萤火书 (song 8, the third row here) at its index 0.
        vm._state.update { it.copy(currentSong = song(8), queue = listOf(song(8)), queueIndex = 0, isPlaying = true) }
        vm.until("the marked row") { "  ▮" in activity.texts() }
        val texts = activity.texts()
        assertEquals("3", texts[texts.indexOf("  ▮") - 4])
    }

    @Test
    fun fullscreenInkAndTrackStylesDrawInABoxTooSmallForTheirLayoutAndTheInkSlideEasesBack() {
        val (activity, vm) = launch(ui = true)
        val lines = listOf(LyricLine(0, 2_000, "墨", listOf(LyricWord(0, 2_000, "墨"))))
        activity.get().setContent {
            Column {
                Box(Modifier.height(20.dp)) { InkScrollFx(lines, { 1_000L }, 24, null, trackName = "墨卷曲", artist = "甲", light = false) }
                Box(Modifier.height(20.dp)) { TrackBedFx(lines, { 1_000L }, 24, FontFamily.Default, trackName = "声轨曲", artist = "乙", light = true) }
            }
        }
        vm.until("both styles laid out") { activity.texts().containsAll(listOf("墨卷曲", "声轨曲")) }

        // 墨卷: the next line slides in from its width back to its place.
        val slide = InkSlide().apply { update(0, 0f, 0f); update(1, 1f, 300f) }
        assertEquals(listOf(300f, 0f), listOf(slide.offset(1f), slide.offset(2f)))
    }
}
