package com.jaltalix.music.data.repository

import android.app.Application
import com.jaltalix.music.data.lx.LxIds
import com.jaltalix.music.data.lx.TrackRegistry
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.data.model.Track
import com.jaltalix.music.di.SourceModule
import com.jaltalix.music.standin.StandInServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** LxRepository.lyrics as SourceModule wires it, with the sample script, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LyricsChainTest {

    private val context = RuntimeEnvironment.getApplication()
    private val paths = CopyOnWriteArrayList<String>()
    private val client = SourceModule.provideOkHttp().newBuilder()
        .addInterceptor { chain -> paths += chain.request().url.encodedPath; chain.proceed(chain.request()) }.build()
    private val http = SourceModule.provideCatalogHttp(client)
    private val catalogs = SourceModule.provideCatalogs(http)
    private val manager = SourceModule.provideSourceManager(
        SourceModule.providePreloadScript(context), SourceModule.provideScriptHttp(client),
        SourceModule.provideOtherSourceFinder(catalogs), SourceModule.provideBuiltInResolver(client),
    )
    private val store = SourceModule.provideScriptStore(context, manager)
    private val repo = LxRepository(
        catalogs, SourceModule.provideSonglists(http), SourceModule.provideBoards(http), SourceModule.provideHotSearch(http),
        manager, SourceModule.provideBuiltInLyrics(http), TrackRegistry(context),
    )

    private fun track(src: SourceID, no: Int, name: String, singer: String): Track {
        val mid = "${src.key}${1000 + no}"
        return Track(LxIds.track(src, mid), name, singer, null, null, src, mid, null, null)
    }

    /** Fetches [track]'s lyrics and returns (source, first line, the request paths it took). */
    private fun lyrics(track: Track) = runBlocking {
        paths.clear()
        val p = repo.lyrics(track)
        Triple(p.source, p.lines.firstOrNull(), paths.toList())
    }

    @Test
    fun `script first, then the track's own platform, then a search by name on the others, else none`() = runBlocking {
        store.loadAll()
        val script = store.import(File("stubs/scripts/sample-source.js").readText().replace("__STANDIN__", base)).getOrThrow().script
        val fog = track(SourceID.KW, 2, "雾港", "林知夏")            // QRC on kw, which the script serves

        val (bySrc, byLine, byPaths) = lyrics(fog)
        assertEquals("脚本", bySrc)
        assertEquals(listOf("/lxapi/lyric"), byPaths)
        assertEquals("雾里的港口没有灯", byLine!!.text)
        assertEquals(500L to 1500L, byLine.startMs to byLine.endMs)
        assertEquals("雾", byLine.words.first().text)

        // kg is not among the script's sources: the own platform answers without a script call.
        val (kgSrc, kgLine, kgPaths) = lyrics(track(SourceID.KG, 7, "落日车站", "顾北辰"))
        assertEquals("酷狗" to listOf("/kg/lyric"), kgSrc to kgPaths)
        assertEquals("落日停在最后一站", kgLine!!.text)

        // None on kw, for the script nor the platform: the name search finds it on wy (first in the home order).
        val (crossSrc, crossLine, crossPaths) = lyrics(track(SourceID.KW, 3, "纸飞机的航线", "周屿"))
        assertEquals("跨平台", crossSrc)
        assertEquals("折一只纸飞机向南", crossLine!!.text)
        assertEquals(listOf("/lxapi/lyric", "/kw/lyric", "/wy/search", "/wy/lyric"), crossPaths)

        // Lyrics nowhere: every step is tried and the payload is empty.
        val (noneSrc, noneLine, nonePaths) = lyrics(track(SourceID.KW, 6, "旧城南", "沈未晞"))
        assertNull(noneSrc)
        assertNull(noneLine)
        assertEquals(listOf("/lxapi/lyric", "/kw/lyric", "/wy/search", "/tx/search", "/kg/search", "/kg/lyric", "/kw/search"), nonePaths)

        // With the script off, the same kw track comes from its own platform, word-timed.
        store.setEnabled(script.id, false)
        val (ownSrc, ownLine, ownPaths) = lyrics(fog)
        assertEquals("酷我" to listOf("/kw/lyric"), ownSrc to ownPaths)
        assertTrue(ownLine!!.words.size == ownLine.text.length && ownLine.words.last().endMs <= ownLine.endMs)
    }

    companion object {
        private lateinit var server: StandInServer
        private val base get() = server.baseUrl

        @BeforeClass @JvmStatic
        fun startStandIn() {
            server = StandInServer.start()
            System.setProperty("veil.platform.base", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopStandIn() {
            System.clearProperty("veil.platform.base")
            server.stop()
        }
    }
}
