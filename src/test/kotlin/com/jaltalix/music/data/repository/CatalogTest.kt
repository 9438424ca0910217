/*
 * Runs the catalog side of the app end to end. Each test builds a fresh Wiring from the
 * SourceModule providers over one OkHttp client, so the repository, track registry and preferences
 * share a single catalog HTTP layer. Tests then check view-model state or repository results
 * against what StandInServer serves. The companion starts that server once per class and sets
 * CatalogHttp.BASE_PROPERTY to its address before any test, so every catalog request the wiring
 * makes reaches it. The client helper adds an interceptor that records URLs and can fail a path
 * prefix, which lets tests check which requests were made and how a down platform is handled.
 */
package com.jaltalix.music.data.repository

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import com.jaltalix.music.data.VeilPreferences
import com.jaltalix.music.data.lx.LxIds
import com.jaltalix.music.data.lx.TrackRegistry
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.di.SourceModule
import com.jaltalix.music.standin.StandInServer
import com.jaltalix.music.source.catalog.CatalogHttp
import com.jaltalix.music.ui.collection.CollectionViewModel
import com.jaltalix.music.ui.discover.DiscoverViewModel
import com.jaltalix.music.ui.discover.HomeStore
import com.jaltalix.music.util.pumpUntil
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Discover, Collection and Search through LxRepository and source.catalog as SourceModule wires them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogTest {

    /**
     * The Robolectric application context; the registry and the preferences in each Wiring are
     * both built on it.
     */
    private val context = RuntimeEnvironment.getApplication()

    /** The app's catalog wiring over [client]. */
    private inner class Wiring(client: OkHttpClient = SourceModule.provideOkHttp()) {
        // One http instance feeds catalogs, songlists, boards, hot search and built-in lyrics, so
        // an interceptor on client sees every catalog request.
        val http = SourceModule.provideCatalogHttp(client)
        val catalogs = SourceModule.provideCatalogs(http)
        // Exposed so a test can check which tracks a collection load registered, as the collection
        // test does with songmid.
        val registry = TrackRegistry(context)
        val prefs = VeilPreferences(context)
        // The source manager gets the same client for script HTTP and the built-in resolver, so
        // those requests also pass through any interceptor on it.
        val repo = LxRepository(
            catalogs, SourceModule.provideSonglists(http), SourceModule.provideBoards(http), SourceModule.provideHotSearch(http),
            SourceModule.provideSourceManager(
                SourceModule.providePreloadScript(context), SourceModule.provideScriptHttp(client),
                SourceModule.provideOtherSourceFinder(catalogs), SourceModule.provideBuiltInResolver(client),
            ),
            SourceModule.provideBuiltInLyrics(http), registry,
        )
    }

    /** A client whose requests are recorded in [urls] and fail for paths starting with [failing]. */
    private fun client(urls: MutableList<String> = CopyOnWriteArrayList(), failing: String? = null) =
        SourceModule.provideOkHttp().newBuilder().addInterceptor { chain ->
            val url = chain.request().url
            // The URL is recorded before the failure check, so a request that is made to fail
            // still appears in urls.
            urls += url.toString()
            // The match is a prefix test on encodedPath: with failing = "/tx/", every request
            // under /tx/ throws IOException and the platform behaves as unreachable, while all
            // other paths proceed normally.
            if (failing != null && url.encodedPath.startsWith(failing)) throw IOException("down: $url")
            chain.proceed(chain.request())
        }.build()

    /**
     * Lets a test body call suspend repository functions; the test returns whatever the block
     * returns, which is Unit when the block ends in an assertion.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking { block() }

    // ── jobs ──────────────────────────────────────────────────────────────────

    @Test
    fun discoverShowsTheHomeSourceCardsWithCoversAndFollowsASourceSwitch() {
        val w = Wiring()
        val vm = DiscoverViewModel(HomeStore(w.repo, w.prefs), w.prefs)
        // Waits on both flags, so the assertions read a finished load that produced a hero card.
        pumpUntil { !vm.state.value.loading && vm.state.value.hero != null }
        var s = vm.state.value
        assertEquals(VeilPreferences.DEFAULT_HOME_SOURCE, s.source)
        assertTrue(s.hero!!.id.startsWith("wy:pl:"))
        // The second section holds the boards read below.
        assertEquals(listOf("推荐歌单", "排行榜"), s.sections.map { it.title })
        val boards = s.sections[1].albums
        // Each board card must carry a board id and the label 排行榜 in its playCount field.
        assertTrue(boards.size >= 2 && boards.all { LxIds.isBoard(it.id) && it.playCount == "排行榜" })
        val cover = s.hero!!.artworkUrl!!
        assertTrue(cover.startsWith("$base/cover/"))
        // A plain OkHttpClient fetches the cover straight from the server; bytes 1 to 3 of a PNG
        // file spell "PNG" in its signature.
        OkHttpClient().newCall(Request.Builder().url(cover).build()).execute().use {
            assertEquals("image/png", it.header("Content-Type"))
            assertEquals("PNG", String(it.body!!.bytes().copyOfRange(1, 4)))
        }

        // Only the preference changes, and the view model is expected to follow it with no further
        // call.
        w.prefs.setHomeSource(SourceID.KW)
        // The source check is needed because the earlier WY state was already not loading and had
        // a hero, so without it the wait would pass at once.
        pumpUntil { vm.state.value.source == SourceID.KW && !vm.state.value.loading && vm.state.value.hero != null }
        s = vm.state.value
        // kw's songlists by play count: kwl1 is the hero, the other two form the shelf.
        assertEquals("kw:pl:kwl1", s.hero!!.id)
        assertEquals(listOf("kw:pl:kwl2", "kw:pl:kwl3"), s.sections[0].albums.map { it.id })
        // Board ids take the form source:bd:id, in the order the server lists them.
        assertEquals(listOf("kw:bd:kwb1", "kw:bd:kwb2"), s.sections[1].albums.map { it.id })
        // The switch must also leave no error from the reload.
        assertNull(s.error)
    }

    @Test
    fun collectionLoadsTheTracksOfASonglistOrBoardCardRegisteredForPlayback() {
        val w = Wiring()
        // The id is URL-encoded as a navigation argument would be, because it contains colons. The
        // helper waits until songs arrive and returns them.
        fun open(id: String) = CollectionViewModel(SavedStateHandle(mapOf("collectionId" to URLEncoder.encode(id, "UTF-8"))), w.repo)
            .also { vm -> pumpUntil { vm.state.value.songs.isNotEmpty() } }.state.value.songs

        val songs = open("kw:pl:kwl1")
        // Track ids are the source key, a colon and the songmid, in the songlist's own order.
        assertEquals(listOf("kw:kw1001", "kw:kw1002", "kw:kw1008", "kw:kw1016", "kw:kw1013"), songs.map { it.id })
        assertEquals("晚风信笺", songs[0].title)
        assertEquals("林知夏", songs[0].artistName)
        assertEquals(215_000L, songs[0].durationMs)
        // 215000 ms is 215 s, which is 3 min 35 s and gives "3:35".
        assertEquals("3:35", songs[0].durationFormatted)
        // Loading a collection registers each track under its id, so playback can later resolve
        // the songmid kw1001 from it.
        assertEquals("kw1001", w.registry.get(songs[0].id)!!.songmid)
        // Board kwb1 holds 8 tracks, so boards open through the same path as songlists.
        assertEquals(8, open("kw:bd:kwb1").size)
    }

    @Test
    fun searchFindsASingerOnEveryPlatformOrOneAndHotWordsComeFromEach() = io {
        val w = Wiring()
        // With no source given, the search covers every source in homePageOrder.
        val all = w.repo.searchTracks("林知夏")
        assertEquals(SourceID.homePageOrder.toSet(), all.map { it.source }.toSet())
        assertTrue(all.all { it.singer == "林知夏" })
        val kg = w.repo.searchTracks("林知夏", SourceID.KG)
        // A single-source search must equal that platform's slice of the all-platform result, in
        // the same order.
        assertEquals(all.filter { it.source == SourceID.KG }, kg)
        // A blank query yields an empty list rather than an error; so does a keyword that matches
        // nothing.
        assertTrue(w.repo.searchTracks("   ").isEmpty())
        assertTrue(w.repo.searchTracks("没有这首歌的关键词").isEmpty())

        val hot = w.repo.hotSearch()
        // One hot-search entry per source, in homePageOrder.
        assertEquals(SourceID.homePageOrder, hot.map { it.source })
        assertTrue(hot.all { it.words.isNotEmpty() })
        assertTrue("林知夏" in hot.first { it.source == SourceID.KW }.words)
    }

    // ── rules ─────────────────────────────────────────────────────────────────

    @Test
    fun songlistOrdersAndTags() = io {
        val repo = Wiring().repo
        suspend fun ids(order: String, tag: String) = repo.songlistsByOrder(SourceID.KW, order, tag, 1).map { it.id }

        // KW offers exactly two orders, hot then new.
        assertEquals(listOf("hot", "new"), repo.songlistOrders(SourceID.KW).map { it.id })
        // An unknown order falls back to the first one (hot); "new" really orders differently.
        assertEquals(ids("hot", ""), ids("no-such-order", ""))
        assertNotEquals(ids("hot", ""), ids("new", ""))
        // With no tag, recommended songlists match the hot order.
        assertEquals(ids("hot", ""), repo.recommendedSonglists(SourceID.KW).map { it.id })
        // An empty tag means every tag: it lists every list that any tag lists.
        val all = ids("hot", "")
        val tags = repo.songlistTags(SourceID.KW).flatMap { g -> g.tags.map { it.id } }
        assertTrue(tags.containsAll(listOf("民谣", "摇滚")))
        // Only kwl1 carries the 民谣 tag.
        assertEquals(listOf("kwl1"), ids("hot", "民谣"))
        assertEquals(all.toSet(), tags.flatMap { ids("hot", it) }.toSet())
        // A platform without a catalog yields nothing rather than failing.
        assertTrue(repo.recommendedSonglists(SourceID.MG).isEmpty())
    }

    @Test
    fun searchAllKeepsServiceOrderAndSurvivesAFailingPlatform() = io {
        val healthy = Wiring().repo.searchTracks("林知夏")
        // Each result is mapped to its platform's index in homePageOrder; if the list is already
        // sorted, the results are grouped in that order.
        val order = healthy.map { SourceID.homePageOrder.indexOf(it.source) }
        assertEquals(order.sorted(), order)

        // Every /tx/ request throws here, as if that platform were down.
        val withoutTx = Wiring(client(failing = "/tx/")).repo.searchTracks("林知夏")
        // The other platforms keep their results and order; the TX failure is absorbed, not
        // thrown.
        assertEquals(healthy.filter { it.source != SourceID.TX }, withoutTx)
        assertTrue(withoutTx.isNotEmpty())
    }

    @Test
    fun boardsAreReFetchedFromPageOne() = io {
        val urls = CopyOnWriteArrayList<String>()
        val repo = Wiring(client(urls)).repo
        val tracks = repo.tracksForCollection(LxIds.board(SourceID.KW, "kwb1"))
        // Opening a board makes exactly one request, for page 1.
        assertEquals(listOf("$base/kw/board/kwb1?page=1"), urls)
        // A direct page-1 call must give the same tracks; it makes its own request after the urls
        // check.
        assertEquals(repo.boardTracks(SourceID.KW, "kwb1", 1), tracks)
    }

    @Test
    fun collectionIdsAreParsed() = io {
        // Only the first two colons split the id, so a:b stays whole as the item id.
        assertEquals(LxIds.Parsed(SourceID.KW, "pl", "a:b"), LxIds.parse("kw:pl:a:b"))
        assertEquals(LxIds.Parsed(SourceID.WY, "bd", "7"), LxIds.parse(LxIds.board(SourceID.WY, "7")))
        // Two parts are always a track, even "<source>:pl".
        assertEquals(LxIds.Parsed(SourceID.KW, "t", "pl"), LxIds.parse("kw:pl"))
        // Each bad input doubles as the assertion message so a failure names it. The cases are
        // null, empty, a single part, an unknown source key and an unknown kind.
        for (bad in listOf(null, "", "kw", "zz:pl:1", "kw:x:y")) assertNull(bad, LxIds.parse(bad))
        assertTrue(LxIds.isCollection("tx:pl:1") && !LxIds.isCollection("tx:tx1001"))
        // Only songlist and board ids open a collection.
        val repo = Wiring().repo
        // A track id, or an id that does not parse, gives an empty list rather than failing.
        assertTrue(repo.tracksForCollection("kw:kw1001").isEmpty())
        assertTrue(repo.tracksForCollection("nonsense").isEmpty())
        // kwl1 gives the same 5 tracks the collection test lists.
        assertEquals(5, repo.tracksForCollection("kw:pl:kwl1").size)
    }

    companion object {
        /**
         * Set in startStandIn before any test runs.
         */
        private lateinit var server: StandInServer
        /**
         * Read at each use, so it is valid only once the server has started.
         */
        private val base get() = server.baseUrl

        @BeforeClass @JvmStatic
        fun startStandIn() {
            server = StandInServer.start()
            // Set before any Wiring exists, so every catalog request in the class goes to this
            // server.
            System.setProperty(CatalogHttp.BASE_PROPERTY, server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopStandIn() {
            // The property is cleared before stopping, so no later class inherits an address that
            // no longer answers.
            System.clearProperty(CatalogHttp.BASE_PROPERTY)
            server.stop()
        }
    }
}
