package com.jaltalix.music.source

import android.app.Application
import com.jaltalix.music.data.VeilPreferences
import com.jaltalix.music.data.lx.LxIds
import com.jaltalix.music.data.model.Quality
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.data.model.Track
import com.jaltalix.music.data.playback.PlaybackResolver
import com.jaltalix.music.data.store.ScriptStore
import com.jaltalix.music.di.SourceModule
import com.jaltalix.music.standin.StandInServer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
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

/** Script sources as SourceModule wires them, against the stand-in server and stubs/scripts/sample-source.js. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScriptSourcesTest {

    private val context = RuntimeEnvironment.getApplication()
    private val sample = File("stubs/scripts/sample-source.js").readText().replace("__STANDIN__", base)

    /** A fresh start of the app's script parts over the same files dir. */
    private class Wiring(context: Application) {
        // One OkHttp client is shared by the script HTTP, the catalog HTTP and the built-in
        // resolver of a single Wiring.
        private val client = SourceModule.provideOkHttp()
        val manager = SourceModule.provideSourceManager(
            SourceModule.providePreloadScript(context),
            SourceModule.provideScriptHttp(client),
            SourceModule.provideOtherSourceFinder(SourceModule.provideCatalogs(SourceModule.provideCatalogHttp(client))),
            SourceModule.provideBuiltInResolver(client),
        )
        // The store controls what the manager loads: disabling a script below empties
        // manager.loaded.
        val store = SourceModule.provideScriptStore(context, manager)
        val prefs = VeilPreferences(context)
        // The resolver combines the manager with the prefs, so the toggle-source and built-in
        // fallback settings affect the outcome here but not direct manager calls.
        val resolver = PlaybackResolver(manager, prefs)
    }

    private fun track(src: SourceID, no: Int, name: String, singer: String): Track {
        val mid = "${src.key}${1000 + no}"
        return Track(LxIds.track(src, mid), name, singer, null, null, src, mid, null, null)
    }

    /**
     * Same title and singer on KW and TX, so either platform's copy can be resolved.
     */
    private val kwSong = track(SourceID.KW, 1, "晚风信笺", "林知夏")
    private val txSong = track(SourceID.TX, 1, "晚风信笺", "林知夏")
    private val kgOnly = track(SourceID.KG, 7, "落日车站", "顾北辰") // also on tx, which the sample declares

    private fun audio(src: String, mid: String, q: String) = "$base/audio/$src/$mid.wav?q=$q"

    /**
     * Returns the message of whatever the block throws. If the block succeeds, or throws without a
     * message, error() fails the test instead.
     */
    private fun failure(block: suspend () -> Any): String =
        runCatching { runBlocking { block() } }.exceptionOrNull()?.message ?: error("no failure")

    @Test
    fun `import lists, toggles, deletes, keeps load errors and loads again after a restart`() = runBlocking {
        val app = Wiring(context)
        // On a fresh start the only script listed is the built-in one, and it is disabled.
        app.store.loadAll()
        val builtIn = app.store.scripts.value.single()
        assertTrue(builtIn.builtin && !builtIn.enabled)

        val imported = app.store.import(sample).getOrThrow()
        assertEquals("已导入脚本「示例音源」v1.0.0", imported.message)
        val script = app.store.scripts.value.first { it.id == imported.script.id }
        assertEquals(listOf("示例音源", "1.0.0", "Veil Music"), listOf(script.name, script.version, script.author))
        assertTrue(script.enabled && script.loadError == null)
        // The supported sources follow the sample's inited declaration in order: kw, tx, wy.
        assertEquals(listOf(SourceID.KW, SourceID.TX, SourceID.WY), app.manager.supportedSources())

        // A header with @name and then truncated code still imports successfully, but the message
        // reports the load failure. The loadError names the file, which is saved under the
        // script's @name.
        val broken = app.store.import("/**\n * @name 坏脚本\n */\nlx.on(").getOrThrow()
        assertTrue(broken.message, broken.message.contains("加载失败"))
        assertTrue(app.store.scripts.value.first { it.name == "坏脚本" }.loadError!!.contains("坏脚本.js"))

        app.store.setEnabled(script.id, false)
        // With the sample disabled nothing stays loaded, because the broken script never loaded.
        assertTrue(app.manager.loaded.value.isEmpty())
        assertTrue(!app.store.scripts.value.first { it.id == script.id }.enabled)
        // Re-enabled so that the restart below finds it enabled on disk.
        app.store.setEnabled(script.id, true)

        val restarted = Wiring(context)
        restarted.store.loadAll()
        // All three scripts persisted: built-in, sample and broken.
        assertEquals(3, restarted.store.scripts.value.size)
        // Only the sample loads again; the built-in is disabled and the broken one fails.
        assertEquals(listOf(script.id), restarted.manager.loaded.value.map { it.script.id })

        restarted.store.remove(builtIn.id)
        restarted.store.remove(broken.script.id)
        assertEquals(listOf(script.id), restarted.store.scripts.value.map { it.id })
        restarted.store.restoreBuiltIns()
        // Restoring gives back a built-in equal to the original one, including its disabled state.
        assertEquals(builtIn, restarted.store.scripts.value.first { it.builtin })
    }

    @Test
    fun `a track resolves through PlaybackResolver and the script gives its lyric`() = runBlocking {
        val app = Wiring(context)
        app.store.import(sample).getOrThrow()
        val resolved = app.resolver.resolve(kwSong, Quality.K320)
        assertEquals(ResolvedTrack(audio("kw", "kw1001", "320k"), Quality.K320, null), resolved)
        assertTrue(app.manager.requestLyric(kwSong)!!.getString("lyric").contains("晚风把信笺吹到窗前"))
    }

    @Test
    fun `quality falls back to the lower qualities the script declares`() = runBlocking {
        val app = Wiring(context)
        app.store.import(sample).getOrThrow()
        assertEquals(listOf(Quality.K320, Quality.K128), app.manager.availableQualities(SourceID.TX))
        // FLAC24 is not declared for tx, so the resolve steps down to the highest declared
        // quality, 320K. The warning names both the requested quality and the one used.
        val down = app.manager.resolveMusicURL(txSong, Quality.FLAC24, toggleSource = false)
        assertEquals(audio("tx", "tx1001", "320k"), down.url)
        assertEquals(Quality.K320, down.quality)
        assertEquals("Hi-Res 24bit无损 不可用，已降为 320K 高品质", down.warning)
        // K128 is declared, so no downgrade happens and there is no warning.
        assertNull(app.manager.resolveMusicURL(txSong, Quality.K128, false).warning)
    }

    @Test
    fun `toggle source finds the song on a declared platform, or the failure says why`() = runBlocking {
        val app = Wiring(context)
        app.store.import(sample).getOrThrow()
        // The sample does not declare kg, so with toggling on the same song is looked up on a
        // declared platform and found as tx1007.
        val moved = app.manager.resolveMusicURL(kgOnly, Quality.K320, toggleSource = true)
        assertEquals(audio("tx", "tx1007", "320k"), moved.url)
        assertEquals("已换源至QQ音乐", moved.warning)
        // With toggling off, the message gives the reason (no enabled script supports kg) and
        // notes that switching is off.
        val off = failure { app.manager.resolveMusicURL(kgOnly, Quality.K320, toggleSource = false) }
        assertEquals("无法获取播放地址：没有已启用的音源脚本支持酷狗；自动换源已关闭", off)
    }

    @Test
    fun `the built-in fallback and the restored built-in script resolve only when switched on`() = runBlocking {
        val app = Wiring(context)
        app.prefs.setToggleSource(false)
        app.prefs.setBuiltinFallback(false)
        // Nothing is imported and the built-in is disabled, so with both prefs off no path can
        // resolve kg.
        assertTrue(failure { app.resolver.resolve(kgOnly, Quality.K128) }.contains("没有已启用的音源脚本支持酷狗"))
        app.prefs.setBuiltinFallback(true)
        // The built-in direct resolver fetches kg1007 itself and flags this in the warning.
        val fallback = app.resolver.resolve(kgOnly, Quality.K128)
        assertEquals(audio("kg", "kg1007", "128k"), fallback.url)
        assertEquals("音源脚本未能解析，已使用内置直连", fallback.warning)

        app.prefs.setBuiltinFallback(false)
        app.store.restoreBuiltIns()
        // After the restore, the built-in is the only script, so single() finds it. Once enabled,
        // it resolves kg at FLAC with no warning.
        app.store.setEnabled(app.store.scripts.value.single().id, true)
        val viaScript = app.manager.resolveMusicURL(kgOnly, Quality.FLAC, false)
        assertEquals(ResolvedTrack(audio("kg", "kg1007", "flac"), Quality.FLAC, null), viaScript)
    }

    @Test
    fun `PlaybackResolver caches for its TTL and runs concurrent resolves once`() = runBlocking {
        val app = Wiring(context)
        // The script counts its own calls and appends &n=<count> to the URL, so n() shows how many
        // times the script actually ran.
        app.store.import(
            """
            /** @name 计数 */
            let calls = 0
            lx.on('request', () => new Promise(resolve => lx.request('$base/kw/url?songmid=kw1001&quality=128k', {}, (err, resp) => resolve(resp.body.url + '&n=' + (++calls)))))
            lx.send('inited', { sources: { kw: { actions: ['musicUrl'], qualitys: ['128k'] } } })
            """.trimIndent(),
        ).getOrThrow()
        val n = { r: ResolvedTrack -> r.url.substringAfter("&n=") }
        // Three concurrent resolves on Default all see call 1, which means they shared one script
        // run.
        val together = (1..3).map { async(Dispatchers.Default) { app.resolver.resolve(kwSong, Quality.K128) } }.awaitAll()
        assertEquals(listOf("1", "1", "1"), together.map(n))
        // Served from the cache, so the script is not called again.
        assertEquals("1", n(app.resolver.resolve(kwSong, Quality.K128)))
        // refresh = true bypasses the cache, so the script runs a second time.
        assertEquals("2", n(app.resolver.resolve(kwSong, Quality.K128, refresh = true)))

        // Age the cached entry past the 10 minute TTL.
        val cache = PlaybackResolver::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(app.resolver) as Map<*, *>
        // Setting each entry's at field to 0 makes it older than any TTL, so the next resolve runs
        // the script again and gets count 3.
        cache.values.forEach { e -> e!!.javaClass.getDeclaredField("at").apply { isAccessible = true }.setLong(e, 0L) }
        assertEquals("3", n(app.resolver.resolve(kwSong, Quality.K128)))
    }

    @Test
    fun `a resolve that others wait on still reaches them when the caller that started it is cancelled`() = runBlocking {
        val app = Wiring(context)
        app.store.import(
            """
            /** @name 慢速 */
            lx.on('request', () => new Promise(resolve => {
              const end = Date.now() + 400; while (Date.now() < end) {}
              lx.request('$base/kw/url?songmid=kw1001&quality=128k', {}, (err, resp) => resolve(resp.body.url))
            }))
            lx.send('inited', { sources: { kw: { actions: ['musicUrl'], qualitys: ['128k'] } } })
            """.trimIndent(),
        ).getOrThrow()
        // A skipped track's play job starts the resolve; the prefetch of the same track waits on it.
        val started = launch(Dispatchers.Default) { app.resolver.resolve(kwSong, Quality.K128) }
        // Gives the launched job time to start the resolve before the second caller arrives.
        delay(100)
        val waiting = async(Dispatchers.Default) { app.resolver.resolve(kwSong, Quality.K128) }
        delay(100)
        // Cancelling the caller that started the resolve must not cancel the shared work that
        // waiting depends on.
        started.cancel()
        assertEquals(audio("kw", "kw1001", "128k"), waiting.await().url)
    }

    @Test
    fun `a script that throws fails the resolve with its message`() = runBlocking {
        val app = Wiring(context)
        app.store.import(
            """
            /** @name 会抛错 */
            lx.on(lx.EVENT_NAMES.request, () => { throw new Error('接口已失效') })
            lx.send(lx.EVENT_NAMES.inited, { sources: { wy: { actions: ['musicUrl'], qualitys: ['320k', '128k'] } } })
            """.trimIndent(),
        ).getOrThrow()
        val wySong = track(SourceID.WY, 1, "晚风信笺", "林知夏")
        // Each declared quality is tried from the requested one downward. Each failure is listed
        // with the script name, the quality and the thrown message, followed by the note that
        // switching is off.
        assertEquals(
            "无法获取播放地址：「会抛错」320K 高品质：接口已失效；「会抛错」128K 标准：接口已失效；自动换源已关闭",
            failure { app.manager.resolveMusicURL(wySong, Quality.K320, false) },
        )
    }

    companion object {
        private lateinit var server: StandInServer
        /**
         * A getter rather than a stored value, so it reads the live server each time and throws if
         * the server has not started.
         */
        private val base get() = server.baseUrl

        @BeforeClass @JvmStatic
        fun startStandIn() {
            server = StandInServer.start()
            System.setProperty("veil.platform.base", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopStandIn() {
            // Cleared before the server stops, so later test classes do not pick up a URL for a
            // stopped server.
            System.clearProperty("veil.platform.base")
            server.stop()
        }
    }
}
