package com.jaltalix.music.source

import com.jaltalix.music.data.model.Quality
import com.jaltalix.music.data.model.ScriptCapabilities
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.data.model.Track
import com.jaltalix.music.data.model.UserScript
import com.jaltalix.music.source.builtin.BuiltInResolver
import com.jaltalix.music.source.js.ScriptHttpClient
import com.whl.quickjs.wrapper.QuickJSContext
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * Runs the enabled lx custom source scripts, each in its own QuickJS context after [preload], and
 * resolves tracks through them: the asked quality, then the lower qualities the script declares
 * for the platform; then, with toggle source, the same song on another platform ([finder]); then,
 * when the fallback is on, [builtIn]. A failure throws with the reasons, in Chinese, for the user.
 */
class SourceManager(
    private val preload: String,
    private val http: ScriptHttpClient,
    private val finder: OtherSourceFinder,
    private val builtIn: BuiltInResolver,
) {
    /** A script that is running, with what its `inited` event declared. */
    data class LoadedScript(val script: UserScript, val capabilities: ScriptCapabilities)

    private val _loaded = MutableStateFlow<List<LoadedScript>>(emptyList())
    val loaded: StateFlow<List<LoadedScript>> = _loaded.asStateFlow()

    private val runtimes = ConcurrentHashMap<String, ScriptRuntime>()

    @Volatile private var fallbackEnabled = false

    /**
     * Runs [code] as [script] (replacing a running one with the same id) and returns what it
     * declared; throws with the reason when it fails to evaluate or sends no `inited` event.
     */
    suspend fun load(script: UserScript, code: String): ScriptCapabilities {
        unload(script.id)
        val runtime = ScriptRuntime(script)
        try {
            val caps = runtime.start(code)
            runtimes[script.id] = runtime
            _loaded.update { it + LoadedScript(script, caps) }
            return caps
        } catch (e: Throwable) {
            runtime.close()
            throw e
        }
    }

    /** Stops the script [id] if it runs. */
    fun unload(id: String) {
        runtimes.remove(id)?.close()
        _loaded.update { list -> list.filterNot { it.script.id == id } }
    }

    /** Platforms that a loaded script resolves (`musicUrl`), in [SourceID] order. */
    fun supportedSources(): List<SourceID> = SourceID.entries.filter { scriptsFor(it, MUSIC_URL).isNotEmpty() }

    /** Qualities the loaded scripts declare for [source], high to low. */
    fun availableQualities(source: SourceID): List<Quality> {
        val declared = scriptsFor(source, MUSIC_URL).flatMap { it.capabilities.sources.getValue(source).qualities }
        return Quality.orderedHighToLow.filter { it in declared }
    }

    /** `{lyric, tlyric}` from the first script offering lyrics for the track's platform; null when none does. */
    suspend fun requestLyric(track: Track): JSONObject? {
        val script = scriptsFor(track.source, LYRIC).firstOrNull() ?: return null
        return JSONObject(call(script, track, LYRIC, JSONObject().put("musicInfo", musicInfo(track))))
    }

    /** Whether [resolveMusicURL] ends with the built-in resolver. */
    fun setFallbackEnabled(enabled: Boolean) {
        fallbackEnabled = enabled
    }

    suspend fun resolveMusicURL(track: Track, quality: Quality, toggleSource: Boolean): ResolvedTrack {
        val reasons = mutableListOf<String>()
        resolveByScripts(track, quality, reasons)?.let { return it }
        if (toggleSource) {
            val other = finder.find(track, supportedSources())
            if (other == null) reasons += "其它平台未找到同名歌曲"
            else resolveByScripts(other, quality, reasons)?.let { r ->
                return r.copy(warning = listOfNotNull("已换源至${other.source.displayName}", r.warning).joinToString("，"))
            }
        } else {
            reasons += "自动换源已关闭"
        }
        if (fallbackEnabled) {
            try {
                return ResolvedTrack(builtIn.resolve(track, quality), quality, "音源脚本未能解析，已使用内置直连")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reasons += "内置直连：${e.message}"
            }
        }
        throw IllegalStateException("无法获取播放地址：" + reasons.joinToString("；"))
    }

    /** Tries each script declaring [track]'s platform at the asked quality, then its lower declared ones. */
    private suspend fun resolveByScripts(track: Track, quality: Quality, reasons: MutableList<String>): ResolvedTrack? {
        val scripts = scriptsFor(track.source, MUSIC_URL)
        if (scripts.isEmpty()) reasons += "没有已启用的音源脚本支持${track.source.displayName}"
        for (script in scripts) {
            val declared = script.capabilities.sources.getValue(track.source).qualities
            val candidates = Quality.orderedHighToLow.dropWhile { it != quality }.filter { it in declared }
            if (candidates.isEmpty()) reasons += "「${script.script.name}」没有${quality.displayName}及以下的音质"
            for (q in candidates) {
                try {
                    val info = JSONObject().put("type", q.key).put("musicInfo", musicInfo(track))
                    val url = call(script, track, MUSIC_URL, info)
                    check(url.startsWith("http")) { "返回的不是播放地址" }
                    val warning = if (q == quality) null else "${quality.displayName} 不可用，已降为 ${q.displayName}"
                    return ResolvedTrack(url, q, warning)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    reasons += "「${script.script.name}」${q.displayName}：${e.message}"
                }
            }
        }
        return null
    }

    private fun scriptsFor(source: SourceID, action: String) =
        _loaded.value.filter { it.capabilities.sources[source]?.actions?.contains(action) == true }

    private suspend fun call(script: LoadedScript, track: Track, action: String, info: JSONObject): String {
        val runtime = runtimes[script.script.id] ?: throw IllegalStateException("脚本已停用")
        return runtime.request(JSONObject().put("source", track.source.key).put("action", action).put("info", info))
    }

    /** The lx `musicInfo` of [track]. */
    private fun musicInfo(track: Track) = JSONObject(track.ext).put("songmid", track.songmid).put("name", track.name)
        .put("singer", track.singer).put("albumName", track.albumName.orEmpty()).put("albumId", track.albumId.orEmpty())
        .put("source", track.source.key).put("img", track.picURL.orEmpty())

    /**
     * One script's context and the thread it lives on (a QuickJS context is bound to its thread).
     * The preload reaches it through the natives set here; it calls back `__veil_response` and
     * `__veil_dispatch`, which the preload defines.
     */
    private inner class ScriptRuntime(private val script: UserScript) {
        private val executor = Executors.newSingleThreadExecutor { Thread(it, "script-${script.id}").apply { isDaemon = true } }
        private val dispatcher = executor.asCoroutineDispatcher()
        private lateinit var context: QuickJSContext
        private val inited = CompletableDeferred<ScriptCapabilities>()
        private val pending = ConcurrentHashMap<Int, CompletableDeferred<String>>()
        private val ids = AtomicInteger()

        suspend fun start(code: String): ScriptCapabilities {
            withContext(dispatcher) {
                context = QuickJSContext.create()
                val global = context.getGlobalObject()
                global.setProperty("__veil_info") {
                    JSONObject().put("name", script.name).put("description", script.description)
                        .put("version", script.version).put("author", script.author).toString()
                }
                global.setProperty("__veil_request") { args ->
                    sendRequest((args[0] as Number).toInt(), args[1] as String, JSONObject(args[2] as String))
                }
                global.setProperty("__veil_send") { args -> onSend(args[0] as String, args[1] as String) }
                global.setProperty("__veil_result") { args ->
                    val result = pending[(args[0] as Number).toInt()]
                    val error = args[1] as String?
                    if (error != null) result?.completeExceptionally(IllegalStateException(error))
                    else result?.complete(args[2] as String? ?: "")
                }
                global.setProperty("__veil_md5") { args ->
                    MessageDigest.getInstance("MD5").digest((args[0] as String).toByteArray()).joinToString("") { "%02x".format(it) }
                }
                context.evaluate(preload, "user-api-preload.js")
                context.evaluate(code, "${script.name}.js")
            }
            return withTimeoutOrNull(INIT_TIMEOUT_MS) { inited.await() } ?: throw IllegalStateException("脚本未发送 inited 事件")
        }

        /** Hands a request event to the script's handler and waits for what its Promise gives. */
        suspend fun request(event: JSONObject): String {
            val id = ids.incrementAndGet()
            val result = CompletableDeferred<String>()
            pending[id] = result
            try {
                withContext(dispatcher) { context.getGlobalObject().getJSFunction("__veil_dispatch").call(id, event.toString()) }
                return withTimeoutOrNull(REQUEST_TIMEOUT_MS) { result.await() } ?: throw IllegalStateException("脚本超时未响应")
            } finally {
                pending.remove(id)
            }
        }

        private fun onSend(name: String, data: String) {
            if (name != INITED) return
            try {
                inited.complete(json.decodeFromString(ScriptCapabilities.serializer(), data))
            } catch (e: Exception) {
                inited.completeExceptionally(IllegalStateException("inited 数据无法识别：${e.message}"))
            }
        }

        private fun sendRequest(id: Int, url: String, options: JSONObject) = http.request(url, options) { result ->
            val error = result.exceptionOrNull()?.let { it.message ?: it.toString() }
            runCatching {
                executor.execute {
                    runCatching {
                        context.getGlobalObject().getJSFunction("__veil_response").call(id, error, result.getOrNull()?.toString())
                    }
                }
            }
        }

        fun close() {
            runCatching { executor.execute { if (::context.isInitialized) context.destroy() } }
            executor.shutdown()
        }
    }

    private companion object {
        const val MUSIC_URL = "musicUrl"
        const val LYRIC = "lyric"
        const val INITED = "inited"
        const val INIT_TIMEOUT_MS = 10_000L
        const val REQUEST_TIMEOUT_MS = 20_000L
        val json = Json { ignoreUnknownKeys = true }
    }
}
