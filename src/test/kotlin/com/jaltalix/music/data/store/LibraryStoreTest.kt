/*
 * Checks LibraryStore's saved lists and TrackRegistry's tracks file in the Robolectric app's files
 * directory. One test works through a real MainActivity with its LibraryViewModel and
 * PlayerViewModel, then reads a freshly loaded store to prove the changes reached disk; the other
 * tests call the store directly. reload() stands for an app restart: it builds and loads a new
 * store from the same file. Some tests write library.json or tracks.json by hand, to pin down how
 * loading normalises a file, how a malformed file is handled and how an earlier save is merged.
 */
package com.jaltalix.music.data.store

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.jaltalix.music.MainActivity
import com.jaltalix.music.data.lx.TrackRegistry
import com.jaltalix.music.data.model.Song
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.data.model.Track
import com.jaltalix.music.ui.viewmodel.LibraryViewModel
import com.jaltalix.music.ui.viewmodel.PlayerViewModel
import com.jaltalix.music.util.pumpUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Ids take the form "kw_" plus n, so the assertions match on "kw_1", "kw_2" and so on; the
     * duration is a fixed 1000 ms.
     */
    private fun song(n: Int) = Song("kw_$n", "歌 $n", "歌手", "专辑", 1000L, null)
    /**
     * A separate store loaded from disk, so its state shows only what has been written, not the
     * activity's in-memory state.
     */
    private fun reload() = LibraryStore(ctx).also { runBlocking { it.load() } }.state.value

    @Test
    fun libraryJobThroughTheViewModelsSurvivesARestart() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = ViewModelProvider(activity)[LibraryViewModel::class.java]
        val player = ViewModelProvider(activity)[PlayerViewModel::class.java]
        // The first load must finish before the lists are read.
        pumpUntil { !vm.state.value.isLoading }
        // A new library holds just the two system lists, in this order.
        assertEquals(listOf("我喜欢", "播放历史"), vm.state.value.lists.map { it.name })

        vm.createList("夜车")
        pumpUntil { vm.state.value.selected?.name == "夜车" }
        val id = vm.state.value.selectedId
        player.addSongToList(id, song(1))            // what AddToDialog does
        player.addSongToList(id, song(2))
        pumpUntil { vm.state.value.songs.size == 2 }
        vm.removeFromSelected("kw_1")
        vm.toggleLove(song(2))
        player.playAlbum(listOf(song(3)), 0)          // a played song lands in 播放历史
        // Polls a fresh store until all the writes are on disk: loved holds song 2, history holds
        // song 3, and the new list holds only kw_2 after kw_1 was removed.
        pumpUntil { reload().let { it.loved?.songs?.size == 1 && it.history?.songs?.size == 1 &&
            it.lists.first { l -> l.id == id }.songs.map { s -> s.id } == listOf("kw_2") } }
        assertEquals("kw_3", reload().history!!.songs.single().id)

        vm.deleteList(id)
        // Both the disk and the view model must drop the deleted list.
        pumpUntil { reload().lists.size == 2 && vm.state.value.lists.size == 2 }
    }

    @Test
    fun loadNormalisesTheFileAndAddToSkipsDuplicates() = runBlocking {
        File(ctx.filesDir, "library.json").writeText(
            """[{"id":"a","name":"旧"},{"id":"history","name":"播放历史","system":true},{"id":"a","name":"新"}]""")
        // The file has id a twice and a history entry, but no love entry.
        val store = LibraryStore(ctx).apply { load() }
        // System lists come first (love rebuilt), then own lists; a repeated id keeps the last one.
        assertEquals(listOf("love", "history", "a"), store.state.value.lists.map { it.id })
        assertEquals("新", store.state.value.lists[2].name)

        store.addTo("a", listOf(song(1), song(2)))
        // kw_2 is already in the list, so only kw_3 is appended and first-seen order is kept.
        store.addTo("a", listOf(song(2), song(3)))
        assertEquals(listOf("kw_1", "kw_2", "kw_3"), store.state.value.lists[2].songs.map { it.id })

        // A file that is not valid JSON loads as just the two system lists instead of throwing.
        File(ctx.filesDir, "library.json").writeText("{not json")
        assertEquals(listOf("love", "history"), LibraryStore(ctx).apply { load() }.state.value.lists.map { it.id })
    }

    @Test
    fun systemListsRefuseRenameAndDelete() = runBlocking {
        val store = LibraryStore(ctx).apply { load() }
        for (id in listOf(LibraryStore.LOVE, LibraryStore.HISTORY)) {
            // Both calls are ignored for system lists; the names asserted below stay unchanged.
            store.renameList(id, "别的名字")
            store.deleteList(id)
        }
        assertEquals(listOf("我喜欢", "播放历史"), store.state.value.lists.map { it.name })
        // A blank name still creates a list and returns its id.
        val own = store.createList("  ")
        store.renameList(own, "周末")
        assertEquals("周末", store.state.value.lists.last().name)
        store.deleteList(own)
        assertEquals(2, store.state.value.lists.size)
    }

    @Test
    fun historyKeepsTheNewest300AndMovesAReplayToTheFront() = runBlocking {
        val store = LibraryStore(ctx).apply { load() }
        // After 305 adds, newest first, the 300 kept run from kw_305 down to kw_6. Replaying
        // kw_100 then moves it to the front without adding a second copy, so the size stays 300
        // and kw_6 stays last.
        for (n in 1..305) store.addHistory(song(n))
        store.addHistory(song(100))
        val ids = store.state.value.history!!.songs.map { it.id }
        assertEquals(300, ids.size)
        assertEquals(listOf("kw_100", "kw_305"), ids.take(2))
        assertEquals(1, ids.count { it == "kw_100" })
        assertEquals("kw_6", ids.last())
    }

    @Test
    fun tracksSavedAtAnEarlierStartSurviveATrackAddedBeforeAnyLookup() {
        fun track(mid: String) = Track("kw:$mid", mid, "歌手", null, null, SourceID.KW, mid, 200, null)
        val file = File(ctx.filesDir, "tracks.json")
        // The wait is needed because the file is not reliably complete when persistNow returns.
        TrackRegistry(ctx).apply { put(track("old")); persistNow() }
        pumpUntil { file.exists() && "\"old\"" in file.readText() }
        // The next start registers catalogue tracks (Discover, Search) before any lookup loads the file.
        TrackRegistry(ctx).apply { put(track("new")); persistNow() }
        // The closing "]" shows the JSON array was fully written, not caught part way.
        pumpUntil { file.readText().let { "\"new\"" in it && it.endsWith("]") } }
        // The earlier track must survive the second save; the file text serves as the failure
        // message.
        assertTrue(file.readText(), "\"old\"" in file.readText())
    }
}
