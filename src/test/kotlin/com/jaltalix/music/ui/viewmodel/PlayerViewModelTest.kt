package com.jaltalix.music.ui.viewmodel

import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.jaltalix.music.MainActivity
import com.jaltalix.music.VeilMusicApp
import com.jaltalix.music.data.lx.LxIds
import com.jaltalix.music.data.model.Song
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.standin.StandInServer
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
import org.robolectric.shadows.ShadowToast

/** Playback as the app wires it: MainActivity's Hilt PlayerViewModel, the sample script, the stand-in's WAVs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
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

    @After
    fun stopWebHelper() = app.webServer.stop()

    private fun launch(): Pair<ActivityController<MainActivity>, PlayerViewModel> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller to ViewModelProvider(controller.get())[PlayerViewModel::class.java]
    }

    private fun importSample() = runBlocking {
        app.scripts.import(File("stubs/scripts/sample-source.js").readText().replace("__STANDIN__", server.baseUrl)).getOrThrow()
    }

    /** kw track [no] of the stand-in (no 99 has no audio there). */
    private fun song(no: Int, title: String = "曲$no") = Song(LxIds.track(SourceID.KW, "kw${1000 + no}"), title, "歌手", "", 5_000, null)

    /** Runs the main looper in step with real time until [done]. */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "$what not reached" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    private val PlayerViewModel.s get() = state.value

    /** Every text on the activity's Compose screen. */
    private fun ActivityController<MainActivity>.texts(): List<String> {
        val content = get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        fun walk(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::walk)
        return walk((content.getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode)
    }

    @Test
    fun playsAListWithProgressTitleInTheNavBarAndTheBeatTapThenShowsNowPlaying() {
        val (activity, vm) = launch()
        importSample()
        vm.playAlbum(listOf(song(1, "晚风信笺"), song(2), song(3)), 0)
        vm.openPlayer()
        until("playing with progress") { vm.s.isPlaying && vm.s.progressMs > 1_000 }
        assertEquals("WAV", vm.s.qualityFormat)
        assertTrue(vm.s.qualityLabel!!.startsWith("320K"))
        until("beat data") { vm.beatAnalyzer.energy.value > 0f && vm.beatAnalyzer.peekBeatPulse() != null }
        until("title in the nav bar") { "晚风信笺" in activity.texts() && "发现" in activity.texts() }
        // Now Playing (nav bar hidden) shows the song, then follows next.
        ViewModelProvider(activity.get())[NavigationViewModel::class.java].navigateToNowPlaying()
        until("Now Playing") { "晚风信笺" in activity.texts() && "发现" !in activity.texts() }
        vm.next()
        until("second track") { vm.s.queueIndex == 1 && vm.s.isPlaying && "曲2" in activity.texts() }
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
        until("skip to the next track") { vm.s.queueIndex == 1 && vm.s.isPlaying }
        assertEquals(2, resolves)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("播放失败"))
    }

    @Test
    fun sleepTimerFadesTheLastSecondsThenPauses() {
        val (_, vm) = launch()
        importSample()
        vm.playAlbum((1..3).map { song(it) }, 0)
        until("playing") { vm.s.isPlaying }
        vm.setSleepTimer(1)
        assertTrue(vm.s.sleepTimerEndsAt!! - System.currentTimeMillis() in 59_000..60_000)
        vm._state.update { it.copy(sleepTimerEndsAt = System.currentTimeMillis() + 2_500) }
        until("fading") { vm.player.volume in 0.05f..0.95f }
        until("paused") { !vm.s.isPlaying && vm.s.sleepTimerEndsAt == null }
        assertEquals(1f, vm.player.volume)
        assertEquals("睡眠定时已结束", ShadowToast.getTextOfLatestToast())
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
        until("playing past 1.5 s") { vm.s.isPlaying && vm.s.progressMs > 1_500 }
        val saved = vm.player.currentPosition
        first.pause().stop().destroy() // clears the view model, which saves the snapshot

        val (second, again) = launch()
        until("restored") { again.s.currentSong != null }
        assertEquals(songs to 1, again.s.queue to again.s.queueIndex)
        until("resumed at the saved position") { again.s.isPlaying && again.s.progressMs >= saved }
        second.pause().stop().destroy()

        val prefs = app.getSharedPreferences("player_state", Context.MODE_PRIVATE)
        val snapshot = JSONObject(prefs.getString("snapshot", null)!!).put("index", 9)
        prefs.edit().putString("snapshot", snapshot.toString()).commit()
        val (_, third) = launch()
        until("restored") { third.s.currentSong != null }
        assertEquals(songs[2] to 2, third.s.currentSong to third.s.queueIndex)
        assertFalse(third.s.queue.isEmpty())
    }
}
