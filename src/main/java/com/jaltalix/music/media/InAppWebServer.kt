/*
 * Runs an embedded NanoHTTPD server that a phone on the same network opens in a browser to control
 * the TV app. It serves HTML pages and JSON, and turns form posts into three kinds of action:
 * preference writes, script-store calls, or strings emitted on shared flows for subscribers to
 * collect. start tries each port in PORTS in turn and records the one that binds; serverUrl pairs
 * that port with a LAN IPv4 address. Every request enters serveInternal. Background work runs on
 * the scope passed to boot or start, so until one of them is called, actions that launch on it do
 * nothing.
 */
package com.jaltalix.music.media

import android.content.Context
import com.jaltalix.music.BuildConfig
import com.jaltalix.music.data.VeilPreferences
import com.jaltalix.music.data.model.Quality
import com.jaltalix.music.data.model.SourceID
import com.jaltalix.music.data.repository.LxRepository
import com.jaltalix.music.data.store.ScriptStore
import com.jaltalix.music.source.catalog.HotSearchColumn
import com.jaltalix.music.source.js.GithubMirror
import com.jaltalix.music.util.CrashReporter
import com.jaltalix.music.util.DeviceInfo
import dagger.hilt.android.qualifiers.ApplicationContext
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Prefix for each log line, e.g. a line logged at 14:03:09 starts with "[14:03:09]".
 */
private val LOG_TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US)
/**
 * Has no separators that a filename cannot hold; it is used only in the debug download's name.
 */
private val FILE_TIME_FMT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.US)
/**
 * Used only for the generation-time line at the top of the debug report.
 */
private val REPORT_TIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)

/**
 * TV 内嵌管理页：供手机浏览器访问的 NanoHTTPD 服务，端口被占时回退到后续端口。
 *
 * 所有"动作"通过 SharedFlow 推给订阅方，server 本身不直接改 UI。
 */
@Singleton
class InAppWebServer @Inject constructor(
    @ApplicationContext private val context: Context,
    private val scripts: ScriptStore,
    private val prefs: VeilPreferences,
    internal val repo: LxRepository,
    private val http: OkHttpClient,
) {
    // A separate preferences file holding only the "enabled" flag, so the on/off choice survives
    // restarts.
    private val wsPrefs = context.getSharedPreferences("webserver_prefs", Context.MODE_PRIVATE)
    // Set by boot and start. Every launch and blocking lookup reads it. While it is null, POST
    // actions are silently skipped and lookups return empty or fallback text. It is volatile
    // because NanoHTTPD request threads read it.
    @Volatile private var scope: CoroutineScope? = null
    // Non-null only after an instance bound a port; stop clears it, so the next start binds again.
    private var server: NanoHTTPD? = null

    /** 最近 N 条解析日志，供 /logs 展示，重启进程清空。 */
    private val logBuffer = ArrayDeque<String>(300)

    /** 搜索请求流：手机网页 POST /api/search → emit 关键词。 */
    // The last keyword is replayed, so the Search tab that this keyword opens still receives it.
    private val _searchRequests = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 16)
    val searchRequests: SharedFlow<String> = _searchRequests.asSharedFlow()

    /** 建歌单请求流：手机网页 POST /api/playlist → emit 歌单名。 */
    private val _playlistRequests = MutableSharedFlow<String>(extraBufferCapacity = 8)
    // With no replay, a name emitted while nothing collects is dropped rather than kept for a
    // later subscriber.
    val playlistRequests: SharedFlow<String> = _playlistRequests.asSharedFlow()

    /** 推送歌单链接流：手机网页 POST /api/songlist → emit 链接。 */
    private val _songlistRequests = MutableSharedFlow<String>(extraBufferCapacity = 8)
    // Same delivery rules as playlistRequests: no replay, so a link posted while nothing collects
    // is lost.
    val songlistRequests: SharedFlow<String> = _songlistRequests.asSharedFlow()

    /** 实际绑定的端口（可能因回退而与首选端口不同）。 */
    @Volatile
    var boundPort: Int = PORTS.first()
        // Starts at the first port so serverUrl has a value before any bind; only start changes
        // it.
        private set

    /** 启用状态：默认开。 */
    val isEnabled: Boolean get() = wsPrefs.getBoolean("enabled", true)

    // apply persists in the background, but isEnabled reads the in-memory value and sees the
    // change at once.
    private fun setEnabled(value: Boolean) {
        wsPrefs.edit().putBoolean("enabled", value).apply()
    }

    /** 应用启动调用：若上次开着就起。 */
    fun boot(scope: CoroutineScope) {
        // The scope is kept even when disabled, so a later applyEnabled(true) can start the
        // server.
        this.scope = scope
        // Starts only when the persisted flag is true; a missing flag counts as true.
        if (isEnabled) start(scope)
    }

    /** 切换启用：持久化 + 起停。 */
    fun applyEnabled(value: Boolean) {
        // The flag is persisted first, so the choice holds even if starting fails or no scope
        // exists yet.
        setEnabled(value)
        // With no scope yet (boot not called), enabling only saves the flag, and the server comes
        // up at the next boot.
        if (value) scope?.let { start(it) } else stop()
    }

    // Binds the first free port in PORTS and stores the scope used by all later background work.
    fun start(scope: CoroutineScope) {
        this.scope = scope
        // A second call while running only swaps the stored scope and leaves the bound server
        // alone.
        if (server?.wasStarted() == true) return
        // 端口回退：被占用就试下一个。
        for (port in PORTS) {
            // The port is fixed in the NanoHTTPD constructor, so each attempt needs its own
            // instance delegating to serveInternal.
            val srv = object : NanoHTTPD(port) {
                override fun serve(session: IHTTPSession): Response = serveInternal(session)
            }
            // Any exception from start counts as "port taken". Passing false starts non-daemon
            // server threads, with SOCKET_READ_TIMEOUT as the socket read timeout.
            val ok = runCatching { srv.start(SOCKET_READ_TIMEOUT, false) }.isSuccess
            if (ok) {
                server = srv
                // boundPort is set before logging, so the URL in the log message shows the port
                // actually bound.
                boundPort = port
                addLog("INFO", "管理页已启动：${serverUrl()}")
                return
            }
            // The failed instance is stopped before trying the next port; errors from stopping are
            // ignored.
            runCatching { srv.stop() }
            addLog("WARN", "端口 $port 被占用，尝试下一个")
        }
        // When every port fails, server stays null and boundPort keeps its earlier value.
        addLog("ERROR", "管理页启动失败：${PORTS.joinToString("/")} 全部被占用")
    }

    fun stop() {
        // Errors while stopping are swallowed; server is cleared regardless, so a later start
        // binds again.
        runCatching { server?.stop() }
        server = null
    }

    /** 记一条解析日志（/logs 页展示用；环形缓冲，重启清空）。 */
    fun addLog(level: String, message: String) {
        // E.g. addLog("INFO", "x") at 09:05:00 stores "[09:05:00] INFO x".
        val line = "[" + LocalDateTime.now().format(LOG_TIME_FMT) + "] " + level + " " + message
        // The lock is needed because request threads and IO coroutines both append while pages
        // read.
        synchronized(logBuffer) {
            logBuffer.addLast(line)
            // Keeps at most 300 lines by dropping the oldest; the buffer is only in memory, so a
            // restart clears it.
            while (logBuffer.size > 300) logBuffer.removeFirst()
        }
    }

    // Copies under the lock, so callers iterate a snapshot while logging goes on.
    fun getLogs(): List<String> = synchronized(logBuffer) { logBuffer.toList() }

    fun serverUrl(): String = "http://${lanIp()}:$boundPort"

    // The single entry point for both the anonymous server in start and InAppWebServerCandidate;
    // any Throwable becomes a 500 instead of escaping into NanoHTTPD.
    internal fun serveInternal(session: IHTTPSession): Response {
        // 未知方法返回 404；处理中抛异常时返回 500 纯文本，附前几行堆栈。
        return try {
            when (session.method) {
                Method.GET -> handleGet(session)
                Method.POST -> handlePost(session)
                else -> notFound(session.uri)
            }
        } catch (t: Throwable) {
            // Only the first six lines of the stack trace are kept, so the error page stays short.
            val trace = t.stackTraceToString().lineSequence().take(6).joinToString("\n")
            addLog("ERROR", "请求处理异常 ${session.uri}：${t.message}")
            internalError("500 ${t.javaClass.simpleName}: ${t.message}\n$trace")
        }
    }

    // E.g. "/search/" becomes "/search", and "/" becomes "", which is the index route below.
    private fun routeKey(session: IHTTPSession): String = session.uri.substringBefore('?').trimEnd('/')

    // GET routes render pages or JSON; unknown paths get a 404 naming the URI.
    private fun handleGet(session: IHTTPSession): Response = when (routeKey(session)) {
        "" -> html(pageIndex())
        "/search" -> html(pageSearch())
        "/import" -> html(pageImport())
        "/scripts" -> html(pageScripts())
        "/settings" -> html(pageSettings())      // 首页数据源 + 默认音质 + 自动换源
        "/api/status" -> json(statusJson())
        "/api/hotsearch" -> json(hotSearchJson()) // 首页热搜 JSON，给搜索页拉热词
        "/debug" -> debugDownload()              // 设备/设置/日志汇总下载
        "/playlist" -> html(pagePlaylist())      // 让手机建歌单
        "/lyric" -> {
            // 手机直接搜歌词看。?q=歌名 则立即查；否则给表单。
            val q = (session.parameters["q"]?.firstOrNull() ?: "").trim()
            // A non-blank q blocks this request thread for up to 25 seconds while the lyric lookup
            // runs.
            html(pageLyric(q))
        }
        "/logs" -> html(pageLogs())              // 解析日志查看
        "/songlist" -> html(pageSonglist())      // 推送歌单链接给电视
        else -> notFound(session.uri)
    }

    // Handles form posts; most routes answer at once with a confirmation page while the real work
    // runs on the scope.
    private fun handlePost(session: IHTTPSession): Response {
        val files = HashMap<String, String>()
        // Fills files with temp-file paths for multipart uploads and merges body fields into the
        // parameters. A parse failure is ignored, so the route just sees empty values.
        runCatching { session.parseBody(files) }
        // Read after parseBody, so it holds both body fields and query-string values; the settings
        // page sends its values in the query string.
        val params = session.parameters
        return when (routeKey(session)) {
            "/api/script-file" -> {
                // .js 文件上传：NanoHTTPD 已把 multipart 解析为临时文件，键为 file。
                val tmpPath = files["file"]
                // A missing key or an unreadable temp file gives null, which leads to the "no file
                // received" page.
                val text = tmpPath?.let { runCatching { File(it).readText() }.getOrNull() }
                if (!text.isNullOrBlank()) {
                    // The response does not wait for the import: the import result only reaches
                    // the log.
                    importRaw(text)
                    html(donePage("已上传 ${text.length} 字符的脚本"))
                } else html(donePage("未收到文件"))
            }
            "/api/script-text" -> {
                // A blank or missing text field imports nothing and reports that no content
                // arrived.
                val text = params["text"]?.firstOrNull().orEmpty()
                if (text.isNotBlank()) { importRaw(text); html(donePage("已导入脚本")) }
                else html(donePage("未收到脚本内容"))
            }
            "/api/script-url" -> {
                val url = params["url"]?.firstOrNull()?.trim().orEmpty()
                if (url.isNotEmpty()) {
                    // The download runs on IO, off the request thread; the page replies before the
                    // fetch starts or finishes.
                    scope?.launch(Dispatchers.IO) { fetchAndImport(url) }
                    html(donePage("正在抓取并导入：$url"))
                } else html(donePage("未收到 URL"))
            }
            "/api/search" -> {
                val q = params["q"]?.firstOrNull()?.trim().orEmpty()
                if (q.isNotEmpty()) {
                    // Thanks to replay = 1, a subscriber that starts after this emit still
                    // receives the latest keyword.
                    scope?.launch { _searchRequests.emit(q) }
                    addLog("INFO", "手机推送搜索：$q")
                }
                // The confirmation is sent even for an empty q; in that case nothing is emitted or
                // logged.
                html(donePage("已发送到电视：$q"))
            }
            "/api/playlist" -> {
                val name = params["name"]?.firstOrNull()?.trim().orEmpty()
                if (name.isNotEmpty()) {
                    scope?.launch { _playlistRequests.emit(name) }
                    addLog("INFO", "手机推送建歌单：$name")
                    html(donePage("已让电视创建歌单：$name"))
                } else html(donePage("未收到歌单名"))
            }
            "/api/songlist" -> {
                // 推送一个歌单链接（多平台 / 纯 ID）
                val url = params["url"]?.firstOrNull()?.trim().orEmpty()
                if (url.isNotEmpty()) {
                    // The link is passed on as trimmed text; working out which platform it belongs
                    // to is left to the collector.
                    scope?.launch { _songlistRequests.emit(url) }
                    addLog("INFO", "手机推送歌单链接：$url")
                    html(donePage("已发送歌单链接，电视正在导入"))
                } else html(donePage("未收到歌单链接"))
            }
            "/api/toggle" -> {
                val id = params["id"]?.firstOrNull().orEmpty()
                // A missing enabled field means enable; any value other than "1" means disable.
                val enabled = (params["enabled"]?.firstOrNull() ?: "1") == "1"
                // The id is passed through even when empty, and the reply does not wait for the
                // store update.
                scope?.launch(Dispatchers.IO) { scripts.setEnabled(id, enabled) }
                html(donePage(if (enabled) "已启用" else "已停用"))
            }
            "/api/delete" -> {
                val id = params["id"]?.firstOrNull().orEmpty()
                // Deletion runs in the background, so "deleted" is shown before the store has
                // removed anything.
                scope?.launch(Dispatchers.IO) { scripts.remove(id) }
                html(donePage("已删除"))
            }
            "/api/prefs" -> {
                // Each setting is optional and applied on its own, so a request may change just
                // one; keys that fromKey cannot resolve are ignored.
                params["home"]?.firstOrNull()?.let { key ->
                    SourceID.fromKey(key)?.let { prefs.setHomeSource(it) }
                }
                params["quality"]?.firstOrNull()?.let { key ->
                    Quality.fromKey(key)?.let { prefs.setPlayQuality(it) }
                }
                // Only the exact value "1" turns automatic source switching on.
                params["toggleSource"]?.firstOrNull()?.let { v -> prefs.setToggleSource(v == "1") }
                html(donePage("设置已保存"))
            }
            else -> notFound(session.uri)
        }
    }

    // Blank input, or no scope yet, is dropped silently. Otherwise ScriptStore.import runs on IO,
    // and its success message or failure reason goes to the log.
    private fun importRaw(raw: String) {
        if (raw.isBlank()) return
        val s = scope ?: return
        s.launch(Dispatchers.IO) {
            scripts.import(raw)
                .onSuccess { addLog("INFO", it.message) }
                .onFailure { addLog("ERROR", "脚本导入失败：${it.message}") }
        }
    }

    private suspend fun fetchAndImport(url: String) {
        // GithubMirror.candidates supplies the addresses to try, in order. The loop stops at the
        // first one that returns a non-blank body.
        val candidates = GithubMirror.candidates(url)
        var lastErr: Exception? = null
        for (target in candidates) {
            val req = Request.Builder().url(target)
                .header("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X)")
                .build()
            try {
                // use closes the response on every path: return@use moves on to the next
                // candidate, and return ends the whole function, which skips the final failure
                // log.
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        // A non-2xx status is recorded and the next candidate is tried.
                        lastErr = Exception("HTTP ${resp.code}")
                        return@use
                    }
                    // A missing body is treated like an empty one, and both count as a failure.
                    val body = resp.body?.string().orEmpty()
                    if (body.isBlank()) { lastErr = Exception("空响应"); return@use }
                    // importRaw launches its own coroutine, so the "fetched" line below can be
                    // logged before the import result.
                    importRaw(body)
                    addLog("INFO", "已从 $target 抓取脚本")
                    return
                }
            } catch (e: Exception) {
                // Network exceptions are recorded, and the loop moves on to the next candidate.
                lastErr = e
            }
        }
        // Reached only when every candidate failed; just the last candidate's error is reported.
        addLog("ERROR", "脚本 URL 抓取失败：${lastErr?.message ?: "未知错误"}")
    }

    /** 首页：导航列表。 */
    private fun pageIndex(): String = shell(title = "薄音 · 手机助手", body = """
        <h2>薄音</h2>
        <p>用手机浏览器打开此页，遥控器上做不了的事都能在这里完成。</p>
        <div class="card"><a href="/search"><h3>🔍 搜索歌曲</h3></a><p>搜歌、点热搜词，电视自动跳去搜索页。</p></div>
        <div class="card"><a href="/lyric"><h3>🎤 搜索歌词</h3></a><p>按歌名 / 歌手查歌词，结果直接显示在手机上。</p></div>
        <div class="card"><a href="/playlist"><h3>✏️ 添加歌单</h3></a><p>用手机输入法起名，电视上直接建好。</p></div>
        <div class="card"><a href="/songlist"><h3>🔗 推送歌单链接</h3></a><p>粘平台分享链接，电视自动导入成歌单。</p></div>
        <div class="card"><a href="/import"><h3>📜 提交音源</h3></a><p>粘贴 URL / 文本，或上传 .js 文件。</p></div>
        <div class="card"><a href="/scripts"><h3>🧩 管理已装音源</h3></a><p>启用 / 停用 / 删除已装脚本。</p></div>
        <div class="card"><a href="/settings"><h3>⚙️ 数据源与音质</h3></a><p>切换首页数据源、默认音质。</p></div>
        <div class="card"><a href="/debug"><h3>🐞 下载调试文件</h3></a><p>设备信息 + 设置 + 脚本 + 日志 + 崩溃记录。</p></div>
        <div class="card"><a href="/logs"><h3>📋 解析日志</h3></a><p>看最近音源解析发生了什么。</p></div>
        """)

    // Sends keywords with fetch, so the page stays open for more searches. It renders the
    // /api/hotsearch columns as a two-column grid, coloured per source key, with the first three
    // words of each column highlighted.
    private fun pageSearch(): String = shell(title = "搜索 · 薄音", body = """
        <h2>搜索歌曲</h2>
        <p>输入关键词点发送，电视会自动跳到搜索页开始搜。也可点下方热搜词。</p>
        <div class="card">
          <input id="q" placeholder="歌曲名 / 歌手 / 歌单" autofocus>
          <button onclick="send()">发送到电视</button>
        </div>
        <div id="hot"></div>
        <script>
          var TINT={kw:'#F26D4D',kg:'#1AB0F0',tx:'#33CC8C',wy:'#F24552'};
          function toast(msg){
            var t=document.getElementById('toast');
            t.textContent=msg; t.className='toast show';
            setTimeout(function(){t.className='toast';},1600);
          }
          function send(){
            var q=document.getElementById('q').value.trim();
            if(!q) return;
            var body='q='+encodeURIComponent(q);
            fetch('/api/search',{method:'POST',headers:{'Content-Type':'application/x-www-form-urlencoded'},body:body})
              .then(function(){toast('已发送到电视：'+q);})
              .catch(function(){toast('发送失败，请重试');});
          }
          function pick(w){
            document.getElementById('q').value=w; send();
          }
          document.getElementById('q').addEventListener('keydown',function(e){ if(e.key==='Enter') send(); });
          fetch('/api/hotsearch').then(function(r){return r.json();}).then(function(cols){
            var wrap=document.getElementById('hot');
            if(!cols||!cols.length) return;
            var h='<div class="card"><h3 style="margin-bottom:6px">热门搜索</h3><div class="hotgrid">';
            cols.forEach(function(c){
              if(!c.words||!c.words.length) return;
              var tint=TINT[c.source]||'#4ADE80';
              h+='<div class="hotgrp"><div class="hottitle" style="color:'+tint+'">'+c.name+'</div>';
              c.words.forEach(function(w,i){
                var rankStyle=i<3?'color:'+tint:'';
                h+='<div class="hotword" onclick="pick(this.dataset.w)" data-w="'+w.replace(/"/g,'&quot;')+'">'
                  +'<span class="rank'+(i<3?' top':'')+'" style="'+rankStyle+'">'+(i+1)+'</span>'
                  +'<span class="w">'+w+'</span></div>';
              });
              h+='</div>';
            });
            h+='</div></div>';
            wrap.innerHTML=h;
          });
        </script>
        """)

    /** 搜歌词页：服务端同步查歌词（最多等 25s），结果直接嵌进 HTML。 */
    private fun pageLyric(keyword: String): String {
        // A blank keyword only renders the prompt and triggers no lookup.
        val result = if (keyword.isBlank()) {
            "<p class=muted>输入歌名或歌手后点查询。</p>"
        } else {
            // Blocks the request thread until lyricHtml finishes or 25 seconds pass; a timeout
            // shows the "query timed out" text.
            runBlockingText(timeoutSec = 25) { lyricHtml(keyword) }
        }
        // The keyword is escaped into the input's value, so the search box is refilled after
        // submitting.
        return shell(title = "搜索歌词 · 薄音", body = """
            <h2>搜索歌词</h2>
            <p>输入歌名（或「歌名 歌手」），直接在这里看歌词。</p>
            <form class="card" method="GET" action="/lyric">
              <input name="q" value="${escape(keyword)}" placeholder="例如：晴天 周杰伦" autofocus>
              <button>查询歌词</button>
            </form>
            <div class="card">$result</div>
            """)
    }

    /** 搜歌 → 拿歌词 → 渲染成可滚动的歌词行 HTML（第一首命中）。 */
    private suspend fun lyricHtml(keyword: String): String {
        // Any search failure counts as no results; only the first hit is used afterwards.
        val tracks = runCatching { repo.searchTracks(keyword, null, 1) }.getOrNull().orEmpty()
        val track = tracks.firstOrNull()
            ?: return "<p class=muted>没搜到《" + escape(keyword) + "》，换个关键词或先在设置里换个数据源。</p>"
        // A thrown error and an empty lyric both give the "found the song but no lyrics" message.
        val payload = runCatching { repo.lyrics(track) }.getOrNull()
        if (payload == null || payload.lines.isEmpty()) {
            return "<p class=muted>找到「" + escape(track.name) + " - " + escape(track.singer) +
                "」，但没拿到歌词。</p>"
        }
        // Blank lines become a non-breaking space, so empty lyric lines still take up a row.
        val body = payload.lines.joinToString("") { line ->
            if (line.text.isBlank()) "<div class=lrc>&nbsp;</div>"
            else "<div class=lrc>" + escape(line.text) + "</div>"
        }
        // All track and source text is escaped, because it comes from remote search results.
        return """
        <div class="meta" style="margin-bottom:10px;color:#4ADE80;font-weight:700">
          ${escape(track.name)} - ${escape(track.singer)}
        </div>
        <div class=hint>来源：${escape(payload.source ?: "未知")} · ${payload.lines.size} 行</div>
        <div class=lrcbox>$body</div>
        """.trimIndent()
    }

    /** 添加歌单页：手机输入歌单名，电视上直接创建。 */
    private fun pagePlaylist(): String = shell(title = "添加歌单 · 薄音", body = """
        <h2>给歌单起个名字</h2>
        <p>用手机输入法（中英文都行），提交后电视上会直接建好这个歌单。</p>
        <form class="card" method="POST" action="/api/playlist">
          <input name="name" placeholder="例如：开车听的歌" maxlength="24" autofocus>
          <button>在电视上创建</button>
        </form>
        """)

    /** 推送歌单链接页：电视侧识别平台并导入。 */
    private fun pageSonglist(): String = shell(title = "推送歌单 · 薄音", body = """
        <h2>推送歌单链接</h2>
        <p>从酷我 / 酷狗 / QQ 音乐 / 网易云分享一个歌单链接（或纯数字 ID），粘进来发送，
           电视会自动识别平台并导入成一个本地歌单。</p>
        <form class="card" method="POST" action="/api/songlist">
          <textarea name="url" placeholder="例如 https://music.163.com/playlist?id=2034742057" rows="3" autofocus></textarea>
          <button>发送到电视</button>
        </form>
        """)

    /** 调试文件：汇总设备 / 设置 / 已装脚本快照 / 日志 / 上次崩溃为纯文本下载。 */
    private fun debugDownload(): Response {
        // If building the report throws, the user gets a 500 with the message instead of a partial
        // file.
        val text = runCatching { buildDebugReport() }.getOrElse {
            return internalError("调试信息生成失败：" + it.message)
        }
        // The length comes from the UTF-8 bytes, not the string, because Chinese characters take
        // several bytes each.
        val bytes = text.toByteArray(Charsets.UTF_8)
        // Produces a name such as veil-debug-<yyyyMMdd-HHmmss>.txt.
        val name = "veil-debug-" + LocalDateTime.now().format(FILE_TIME_FMT) + ".txt"
        val res = newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", ByteArrayInputStream(bytes), bytes.size.toLong())
        // Content-Disposition as attachment makes the browser save the file rather than display
        // it.
        res.addHeader("Content-Disposition", "attachment; filename=\"$name\"")
        res.addHeader("Cache-Control", "no-store")
        return res
    }

    private fun buildDebugReport(): String {
        // If device collection fails, the report notes it and carries on instead of failing.
        val device = runCatching { DeviceInfo.collect(context) }.getOrNull()
        // A snapshot of the store's current list, read once so the count and entries match.
        val scriptsNow = scripts.scripts.value
        return buildString {
            appendLine("薄音 · 调试信息")
            appendLine("生成时间：" + LocalDateTime.now().format(REPORT_TIME_FMT))
            appendLine("版本：${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            appendLine("提交：${BuildConfig.GIT_SHA}")
            appendLine("管理页：" + serverUrl())
            appendLine()
            appendLine("── 设备 ──")
            if (device == null) appendLine("(采集失败)") else {
                appendLine("型号：" + device.model)
                appendLine("Android：" + device.android)
                appendLine("ABI：" + device.abi)
                appendLine("屏幕：" + device.screen)
                appendLine("内存：" + device.ram)
                appendLine("音频输出：" + device.output)
                appendLine("直通：" + device.passthrough)
                appendLine("解码器：" + device.decoders)
            }
            appendLine()
            appendLine("── 设置 ──")
            // Shows both the display name and the key of the home source.
            appendLine("首页数据源：" + prefs.homeSource.value.displayName + " (" + prefs.homeSource.value.key + ")")
            appendLine("默认音质：" + prefs.playQuality.value.displayName)
            appendLine("自动换源：" + prefs.toggleSource.value)
            appendLine("内置直连兜底：" + prefs.builtinFallback.value)
            appendLine()
            appendLine("── 已装音源（${scriptsNow.size}）──")
            if (scriptsNow.isEmpty()) appendLine("(无)")
            scriptsNow.forEachIndexed { i, s ->
                appendLine("${i + 1}. ${s.name} ${s.version.ifBlank { "-" }} / ${s.author.ifBlank { "未知" }}")
                appendLine("   内置=${s.builtin} 启用=${s.enabled} 加载=${s.loadError ?: "正常"}")
            }
            appendLine()
            // The count is the full buffer (up to 300 lines), but only the last 200 lines are
            // written below.
            appendLine("── 最近日志（${getLogs().size} 条）──")
            for (line in getLogs().takeLast(200)) appendLine(line)
            appendLine()
            appendLine("── 最近一次崩溃 ──")
            // A failing crash lookup and the absence of a crash both print "(无)".
            appendLine(runCatching { CrashReporter.lastCrash(context) }.getOrNull() ?: "(无)")
        }
    }

    private fun pageScripts(): String {
        // Reads the store's current value when the page is requested, so a reload shows toggles
        // and deletions made since.
        val list = scripts.scripts.value
        val rows = if (list.isEmpty()) "<p class=muted>还没有导入任何音源脚本。</p>" else list.joinToString("") { s ->
            val tag = if (s.builtin) "<span class=tag>内置</span>" else "<span class=tag alt>导入</span>"
            val status = if (s.enabled) "已启用" else "已停用"
            // Load errors are escaped, because their text comes from the script.
            val err = s.loadError?.let { "<span class=err>加载失败：${escape(it)}</span>" }.orEmpty()
            """
                <div class=row>
                  <div class=meta><b>${escape(s.name)}</b> $tag
                    <span class=muted>v${escape(s.version.ifBlank { "-" })} · ${escape(s.author.ifBlank { "未知作者" })} · $status</span>$err
                  </div>
                  <form method=post action=/api/toggle><input type=hidden name=id value="${s.id}"><input type=hidden name=enabled value=${if (s.enabled) 0 else 1}><button>${if (s.enabled) "停用" else "启用"}</button></form>
                  <form method=post action=/api/delete><input type=hidden name=id value="${s.id}"><button class=danger>删除</button></form>
                </div>
                """.trimIndent()
        }
        // The count in the heading comes from the same list used to build the rows.
        return shell(title = "音源管理 · 薄音", body = """
            <h2>已装音源（${list.size}）</h2>
            <p>启用 / 停用 / 删除已装脚本，<a href="/import">导入新音源 →</a></p>
            <div class="card">$rows</div>
            """)
    }

    /** 提交音源：URL / 文本粘贴 / .js 文件上传 三种入口。 */
    private fun pageImport(): String = shell(title = "导入音源 · 薄音", body = """
        <h2>导入自定义音源</h2>
        <p>三种方式任选：粘贴脚本 URL、直接粘贴脚本文本、上传 .js 文件。提交后电视自动加载。</p>
        <div class="card">
          <h3>方式一：脚本 URL</h3>
          <form method="POST" action="/api/script-url">
            <input name="url" placeholder="脚本 URL（例如 https://.../source.js）">
            <button>发送 URL</button>
          </form>
        </div>
        <div class="card">
          <h3>方式二：粘贴脚本文本</h3>
          <form method="POST" action="/api/script-text">
            <textarea name="text" placeholder="把 lx-music v4 自定义源脚本整段粘贴到这里"></textarea>
            <button>导入文本</button>
          </form>
        </div>
        <div class="card">
          <h3>方式三：上传 .js 文件</h3>
          <form method="POST" action="/api/script-file" enctype="multipart/form-data">
            <input type="file" name="file" accept=".js,text/javascript,application/javascript">
            <button>上传脚本文件</button>
          </form>
        </div>
        """)

    /** 设置页：首页数据源 + 默认音质 + 自动换源。 */
    private fun pageSettings(): String {
        // Radios follow SourceID.homePageOrder, and the current home source is pre-checked; each
        // change calls save(), which posts immediately.
        val sources = SourceID.homePageOrder.joinToString("") { src ->
            val checked = if (prefs.homeSource.value == src) " checked" else ""
            "<label class=chip><input type=radio name=home value=${src.key}$checked onchange=\"save()\">${src.displayName}</label>"
        }
        // Lists every Quality entry, with the current play quality preselected.
        val qualities = Quality.entries.joinToString("") { q ->
            val sel = if (prefs.playQuality.value == q) " selected" else ""
            "<option value=${q.key}$sel>${q.displayName}</option>"
        }
        // Pre-checks the box when automatic source switching is on.
        val toggle = if (prefs.toggleSource.value) " checked" else ""
        // Every control posts its single value as a query string on a POST to /api/prefs, which
        // handlePost reads through session.parameters.
        return shell(title = "设置 · 薄音", body = """
            <h2>首页数据源</h2>
            <p>选一个平台，发现页的歌单与榜单都来自它。</p>
            <div class="card">
              $sources
              <div class="hint">切换后立即生效。</div>
            </div>
            <h2>默认音质</h2>
            <div class="card">
              <select onchange="fetch('/api/prefs?quality='+encodeURIComponent(this.value),{method:'POST'}).then(function(){toast('已保存');})">$qualities</select>
              <div class="hint">解析时会优先取这个音质，取不到再逐级降级。</div>
            </div>
            <h2>自动换源</h2>
            <div class="card">
              <label class=chip><input type=checkbox name=toggleSource value=1$toggle onchange="fetch('/api/prefs?toggleSource='+(this.checked?1:0),{method:'POST'}).then(function(){toast('已保存');})">解析失败时按歌名+歌手自动换源</label>
            </div>
            <script>
              function toast(msg){var t=document.getElementById('toast');if(!t){t=document.createElement('div');t.id='toast';t.className='toast';document.body.appendChild(t);}t.textContent=msg;t.className='toast show';setTimeout(function(){t.className='toast';},1600);}
              function save(){var s=document.querySelector('input[name=home]:checked');if(s) fetch('/api/prefs?home='+s.value,{method:'POST'}).then(function(){toast('已保存');});}
            </script>
            """)
    }

    /** 解析日志页：看最近音源解析发生了什么。 */
    private fun pageLogs(): String = shell(title = "日志 · 薄音", body = """
        <h2>解析日志（最近 ${getLogs().size} 条）</h2>
        <div class="card">
          <pre>${escape(getLogs().takeLast(80).joinToString("\n"))}</pre>
        </div>
        <p><a href="/logs" onclick="setTimeout(function(){location.reload()},500)">刷新</a></p>
        """)

    /** 拉首页热搜，序列化成 JSON，给 /api/hotsearch 用。 */
    private fun hotSearchJson(): String {
        // Blocks the request thread for up to 15 seconds; it returns [] when there is no scope, on
        // failure or on timeout.
        val columns = runBlockingFetch()
        val out = JSONArray()
        for (c in columns) {
            val o = JSONObject().apply {
                put("source", c.source.key)
                put("name", c.source.displayName)
                // Each column becomes {source, name, words}; the search page uses source to pick
                // its colour.
                put("words", JSONArray(c.words))
            }
            out.put(o)
        }
        return out.toString()
    }

    /** 同步阻塞拿热搜，最多等 15 秒；没有 scope 时返回空列表。 */
    private fun runBlockingFetch(): List<HotSearchColumn> {
        // Stays empty unless the coroutine finishes before the await below times out.
        var result: List<HotSearchColumn> = emptyList()
        val l = CountDownLatch(1)
        val outerScope = scope ?: return emptyList()
        // The repository call runs on IO, and the latch is released once the result is stored.
        outerScope.launch(Dispatchers.IO) {
            result = runCatching { repo.hotSearch() }.getOrDefault(emptyList())
            l.countDown()
        }
        // Wait at most 15 seconds; an interrupt is swallowed, and whatever result holds at that
        // moment is returned.
        runCatching { l.await(15, TimeUnit.SECONDS) }
        return result
    }

    /** 同步阻塞拿一段页面文本（HTML 片段）。/lyric 搜歌词用：输入 → 搜 → 拿歌词 → 渲染。 */
    private fun runBlockingText(timeoutSec: Long = 20, block: suspend () -> String): String {
        // Without a scope, this returns a "service not ready" paragraph instead of running block.
        val outerScope = scope ?: return "<p class=muted>服务尚未就绪，请稍后重试。</p>"
        val l = CountDownLatch(1)
        // The default is the timeout text, returned when block does not finish within timeoutSec.
        var out = "<p class=muted>查询超时，请重试。</p>"
        outerScope.launch(Dispatchers.IO) {
            // Errors become an escaped paragraph, so the caller always gets displayable HTML.
            out = runCatching { block() }.getOrElse { "<p class=muted>查询出错：" + escape(it.message.orEmpty()) + "</p>" }
            l.countDown()
        }
        // An interrupted wait is swallowed, just like a timeout.
        runCatching { l.await(timeoutSec, TimeUnit.SECONDS) }
        return out
    }

    // Script names go through jsonQuote; enum keys and booleans are inserted without quoting.
    private fun statusJson(): String = """
        {"home":"${prefs.homeSource.value.key}","quality":"${prefs.playQuality.value.key}",
         "scripts":[${scripts.scripts.value.joinToString(",") { """{"name":${jsonQuote(it.name)},"enabled":${it.enabled},"builtin":${it.builtin}}""" }}]}
        """.trimIndent()

    // Wraps every page in the same styles, toast container and back-to-home link. title is
    // inserted without escaping, so callers pass fixed text.
    private fun shell(title: String, body: String): String = """
        <!doctype html><html><head><meta charset="utf-8">
        <meta name="viewport" content="width=device-width,initial-scale=1">
        <title>$title</title>
        <style>
          body{margin:0;padding:24px;font-family:-apple-system,system-ui,sans-serif;
               background:#0A0D14;color:#fff;}
          h2{margin:0 0 8px;font-weight:700;color:#4ADE80;}
          h3{margin:0 0 10px;font-weight:700;color:#e5e5ea;font-size:15px;}
          p{color:#a0a0b0;margin:0 0 18px;line-height:1.5;font-size:14px;}
          .card{background:#14171F;border-radius:12px;padding:18px;margin-bottom:14px;}
          .card a{color:#fff;text-decoration:none;}
          input,textarea,select{width:100%;padding:13px;font-size:16px;border-radius:8px;
                 border:1px solid #2A2D38;background:#0A0D14;color:#fff;
                 box-sizing:border-box;margin-bottom:10px;font-family:inherit;}
          textarea{height:190px;font:13px/1.5 ui-monospace,monospace;resize:vertical;}
          input[type=file]{padding:8px;}
          button{width:100%;padding:14px;background:#4ADE80;color:#0A0D14;border:0;
                 border-radius:8px;font-size:16px;font-weight:700;cursor:pointer;}
          button.danger{background:#3a1f22;color:#ff8f8f;}
          .row{display:flex;align-items:center;gap:10px;padding:9px 0;border-bottom:1px solid #222228;}
          .row:last-child{border-bottom:0;} .meta{flex:1;min-width:0;word-break:break-all;}
          .row form{display:inline;margin:0;} .row button{width:auto;padding:8px 14px;font-size:13px;}
          .tag{background:#2c2c33;color:#aeaeb2;border-radius:6px;padding:1px 6px;font-size:11px;margin-left:6px;}
          .tag.alt{background:#1d3a2a;color:#7ad39a;}
          .muted{color:#8e8e93;font-size:13px;}
          .err{color:#ff8f8f;font-size:12px;display:block;margin-top:2px;}
          .hint{font-size:12px;color:#8e8e93;margin-top:6px;}
          .chip{display:inline-flex;align-items:center;gap:6px;background:#1c1c22;border:1px solid #2a2a31;
                border-radius:999px;padding:7px 13px;margin:0 8px 8px 0;font-size:13px;cursor:pointer;}
          pre{background:#0f0f12;border:1px solid #222228;border-radius:10px;padding:12px;
              font:12px/1.5 ui-monospace,monospace;max-height:320px;overflow:auto;white-space:pre-wrap;}
          a{color:#4ADE80;}
          .ok{color:#4ADE80;font-size:18px;font-weight:700;}
          .toast{position:fixed;left:50%;top:24px;transform:translateX(-50%);
                 background:#4ADE80;color:#0A0D14;font-weight:700;font-size:15px;
                 padding:12px 22px;border-radius:24px;opacity:0;transition:opacity .25s;
                 pointer-events:none;z-index:9;box-shadow:0 6px 20px rgba(0,0,0,.4);}
          .toast.show{opacity:1;}
          .hotgrid{display:grid;grid-template-columns:1fr 1fr;gap:6px 16px;}
          .hotgrp{min-width:0;margin-top:10px;}
          .hottitle{font-weight:700;font-size:14px;margin:0 0 6px;}
          .hotword{display:flex;align-items:center;gap:8px;padding:8px 4px;
                   cursor:pointer;font-size:14px;color:#fff;border-radius:8px;}
          .hotword:active{background:#1c2029;}
          .hotword .w{overflow:hidden;text-overflow:ellipsis;white-space:nowrap;}
          .rank{width:16px;flex:none;text-align:center;font-weight:700;font-size:12px;color:#666;}
          .rank.top{color:inherit;}
          .lrcbox{max-height:60vh;overflow:auto;margin-top:10px;padding-right:4px;}
          .lrc{font-size:15px;line-height:1.9;color:#e5e5ea;text-align:center;}
        </style></head>
        <body>
          <div id="toast" class="toast"></div>
          $body
          <p style="margin-top:20px"><a href="/">← 返回首页</a></p>
        </body></html>
    """.trimIndent()

    // The message is escaped, because some callers include text typed on the phone.
    private fun donePage(message: String): String = shell(title = "已发送 · 薄音", body = """
        <div class="card" style="text-align:center;padding:32px 18px;">
          <div class="ok">✓ ${escape(message)}</div>
          <p style="margin-top:18px;">可以回到电视查看结果。</p>
        </div>
        """)

    private fun html(body: String): Response = newFixedLengthResponse(
        Response.Status.OK, "text/html; charset=utf-8", body,
    )

    private fun json(body: String): Response = newFixedLengthResponse(
        Response.Status.OK, "application/json; charset=utf-8", body,
    )

    // 404s echo the requested URI as plain text.
    private fun notFound(uri: String = ""): Response = newFixedLengthResponse(
        Response.Status.NOT_FOUND, "text/plain; charset=utf-8", "Not Found: $uri",
    )

    // Also used by debugDownload when report generation fails.
    private fun internalError(msg: String): Response = newFixedLengthResponse(
        Response.Status.INTERNAL_ERROR, "text/plain; charset=utf-8", msg,
    )

    /** HTML 转义，整个文件共用。防止手机输入意外的 &lt;/&gt; 破坏页面。 */
    internal fun escape(s: String): String = s
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;")

    /** JSON 字符串字面量转义。 */
    private fun jsonQuote(s: String): String = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    // Takes the first IPv4 address of any interface that is up and not loopback, in the order the
    // system lists them. Any exception or no match gives 127.0.0.1.
    private fun lanIp(): String = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .firstOrNull { it is Inet4Address }
            ?.hostAddress
    }.getOrNull() ?: "127.0.0.1"

    private companion object {
        /**
         * Ports tried in this order; the first is also the initial value of boundPort.
         */
        val PORTS = listOf(8666, 8667, 8668, 8669)
        // 传给 NanoHTTPD.start 的 socket 读超时
        const val SOCKET_READ_TIMEOUT = 30
    }
}
