package com.jaltalix.music.media

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.jaltalix.music.MainActivity
import com.jaltalix.music.VeilMusicApp
import com.jaltalix.music.standin.StandInServer
import com.jaltalix.music.util.pumpUntil
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import java.io.File
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The phone web helper as VeilMusicApp boots it, driven over loopback HTTP like a phone browser. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class InAppWebServerTest {
    companion object {
        private lateinit var server: StandInServer

        @BeforeClass @JvmStatic
        fun startStandIn() {
            server = StandInServer.start(port = 0)
            // Set in BeforeClass, so the app that Robolectric creates for each test already sees
            // the address.
            System.setProperty("veil.platform.base", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopStandIn() = server.stop()
    }

    /**
     * This rule launches no activity; tests build MainActivity themselves and add it to launched.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<VeilMusicApp>()

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /** Destroyed activities leave no composition behind with work pending for a later test's compose rule. */
    @After
    fun closeActivities() {
        // Destroying the activities and then idling the main looper runs their pending posted work
        // now, instead of during the next test.
        launched.forEach { it.destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }
    private val web get() = app.webServer

    private class Reply(val code: Int, val body: String, val disposition: String?)

    /** GET [path], or POST it with a form body or a raw multipart body. */
    private fun call(path: String, form: Map<String, String>? = null, multipart: Pair<String, ByteArray>? = null): Reply {
        /**
         * boundPort is used because the helper may be running on a fallback port rather than 8666.
         */
        val c = URL("http://127.0.0.1:${web.boundPort}$path").openConnection() as HttpURLConnection
        if (form != null || multipart != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            // A multipart body is sent raw under its own content type. Otherwise the form is
            // joined as key=value pairs with URL-encoded values and sent as
            // application/x-www-form-urlencoded.
            val bytes = multipart?.second
                ?: form!!.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray()
            c.setRequestProperty("Content-Type", multipart?.first ?: "application/x-www-form-urlencoded")
            c.outputStream.use { it.write(bytes) }
        }
        /**
         * For codes of 400 and up, HttpURLConnection throws from inputStream, so the body is read
         * from errorStream.
         */
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        /**
         * The disposition header is read by the /debug test to check the attachment file name.
         */
        return Reply(c.responseCode, stream.bufferedReader().readText(), c.getHeaderField("Content-Disposition"))
    }

    /**
     * Always a POST, even with no pairs, because a non-null form is passed.
     */
    private fun post(path: String, vararg kv: Pair<String, String>) = call(path, form = mapOf(*kv))

    /** Waits (main looper running) for the next toast to read [text]. */
    private fun toast(text: String) {
        pumpUntil { ShadowToast.getTextOfLatestToast() == text }
        // The reset clears the matched toast, so a later call with the same text waits for a new
        // toast.
        ShadowToast.reset()
    }

    /** Polls [path] until its body holds [text] (the work behind it runs on the IO pool). */
    private fun awaitPage(path: String, text: String, present: Boolean = true) =
        pumpUntil { (text in call(path).body) == present }

    @Test
    fun everyPageAnswersWithItsForm() {
        // Each route maps to a marker from its page's form or heading.
        mapOf(
            "/" to "href=\"/songlist\"", "/search" to "id=\"q\"", "/lyric" to "action=\"/lyric\"",
            "/playlist" to "action=\"/api/playlist\"", "/songlist" to "action=\"/api/songlist\"",
            "/import" to "action=\"/api/script-file\"", "/scripts" to "已装音源", "/settings" to "name=home",
            "/logs" to "解析日志",
        ).forEach { (path, marker) ->
            val r = call(path)
            assertEquals(path, 200, r.code)
            assertTrue(path, marker in r.body)
        }
    }

    @Test
    fun searchPushSwitchesTheTvToSearchWithResults() {
        // Registered in launched so closeActivities destroys it.
        Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }
        // The reply confirms the push at once; the TV's reaction is checked afterwards.
        assertTrue("已发送到电视：林知夏" in post("/api/search", "q" to "林知夏").body)
        // The Search tab opens after the push and still runs the keyword: 雾港 is 林知夏's on the home source.
        pumpUntil { compose.onAllNodesWithText("雾港").fetchSemanticsNodes().isNotEmpty() }
        assertTrue("手机推送搜索：林知夏" in call("/logs").body)
    }

    @Test
    fun playlistAndSonglistLinksBecomeLocalListsOnTheTv() {
        Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }
        post("/api/playlist", "name" to "开车听的歌")
        toast("已创建歌单：开车听的歌")
        // A blank name is rejected in the reply body itself.
        assertTrue("未收到歌单名" in post("/api/playlist", "name" to "  ").body)
        // Songlist link parsing per platform; each link names the stand-in's first songlist (5 tracks).
        mapOf(
            "https://music.163.com/#/playlist?id=2034742057&userid=1" to "网易云",
            "2034742057" to "网易云",
            "https://y.qq.com/n/ryqq/playlist/7256912512" to "QQ音乐",
            "https://www.kugou.com/yy/special/single/5638291.html" to "酷狗",
            "https://www.kuwo.cn/playlist_detail/2886046289" to "酷我",
        ).forEach { (link, platform) ->
            assertTrue("已发送歌单链接" in post("/api/songlist", "url" to link).body)
            // Each import is reported by its own toast, with the platform name and the 5 tracks.
            toast("已导入 $platform 歌单，共 5 首")
        }
        post("/api/songlist", "url" to "https://example.com/list/abc")
        // An unrecognised link is reported on the TV by toast, not in the reply.
        toast("无法识别歌单链接：https://example.com/list/abc")
        assertTrue("未收到歌单链接" in post("/api/songlist", "url" to "").body)
        // The log keeps the raw link text as it was pushed.
        assertTrue("手机推送歌单链接：2034742057" in call("/logs").body)
    }

    @Test
    fun prefsStatusHotSearchAndLyrics() {
        // The settings page posts each change as a query parameter.
        call("/api/prefs?home=kg&quality=flac&toggleSource=0", form = emptyMap())
        val status = JSONObject(call("/api/status").body)
        assertEquals("kg", status.getString("home"))
        assertEquals("flac", status.getString("quality"))
        val settings = call("/settings").body
        // The settings page must show kg as the checked home option.
        assertTrue("value=kg checked" in settings)
        assertFalse("value=1 checked" in settings)
        // Unknown keys leave the settings as they were.
        call("/api/prefs?home=xx&quality=8k", form = emptyMap())
        assertEquals("kg", JSONObject(call("/api/status").body).getString("home"))

        val cols = JSONArray(call("/api/hotsearch").body)
        // /api/hotsearch returns one object per source; the kw object is picked out by its source
        // field.
        val kw = (0 until cols.length()).map { cols.getJSONObject(it) }.first { it.getString("source") == "kw" }
        assertEquals("酷我", kw.getString("name"))
        assertEquals("林知夏", kw.getJSONArray("words").getString(0))

        // The lyric page looks the song up by title and renders its text.
        val lyric = call("/lyric?q=" + URLEncoder.encode("晚风信笺", "UTF-8")).body
        assertTrue("晚风把信笺吹到窗前" in lyric)
    }

    @Test
    fun scriptsLogsAndDebugFile() {
        // __STANDIN__ is replaced so the script's requests reach this server.
        val js = File("stubs/scripts/sample-source.js").readText().replace("__STANDIN__", server.baseUrl)
        val b = "veilboundary"
        // A hand-built multipart body: a boundary line, the part headers, a blank line, the
        // script, and then the closing boundary ending in "--", all with CRLF line ends.
        val body = "--$b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"s.js\"\r\n" +
            "Content-Type: application/javascript\r\n\r\n$js\r\n--$b--\r\n"
        assertTrue("已上传" in call("/api/script-file", multipart = "multipart/form-data; boundary=$b" to body.toByteArray()).body)
        // The upload returns before the import finishes, so the page is polled.
        awaitPage("/scripts", "示例音源")
        // Imported scripts are listed after the (disabled) built-ins, with a user- id.
        val id = Regex("name=id value=\"(user-[^\"]+)\"").find(call("/scripts").body)!!.groupValues[1]
        assertTrue("\"name\":\"示例音源\",\"enabled\":true" in call("/api/status").body)
        // Disabling is a POST with enabled=0; the status is then polled until it shows false.
        post("/api/toggle", "id" to id, "enabled" to "0")
        awaitPage("/api/status", "\"name\":\"示例音源\",\"enabled\":false")
        // Whitespace-only script text is rejected.
        assertTrue("未收到脚本内容" in post("/api/script-text", "text" to " ").body)
        post("/api/script-url", "url" to server.baseUrl + "/none.js")
        // A URL that returns 404 is logged as a fetch failure rather than imported.
        awaitPage("/logs", "脚本 URL 抓取失败：HTTP 404")

        // A crash recorded by CrashReporter (installed at app start) lands in the debug file.
        Thread { throw IllegalStateException("boom-for-debug") }.apply { start(); join() }
        // The debug file bundles device info, settings, scripts, logs and the recorded crash, as
        // the markers below check.
        val debug = call("/debug")
        // It is sent as an attachment named with the veil-debug- prefix.
        assertTrue(debug.disposition!!.startsWith("attachment; filename=\"veil-debug-"))
        listOf("── 设备 ──", "型号：", "默认音质：", "示例音源", "脚本 URL 抓取失败", "boom-for-debug")
            .forEach { assertTrue(it, it in debug.body) }

        post("/api/delete", "id" to id)
        // Deletion also finishes later, so the page is polled until the script is gone.
        awaitPage("/scripts", "示例音源", present = false)
    }

    @Test
    fun unknownRoutes404AndThrowingHandler500() {
        assertEquals(404, call("/nope").code)
        // Unknown POST routes also get 404.
        assertEquals(404, post("/api/nope").code)
        // A handler that throws (here: reading the parameters) answers 500 with the exception.
        val session = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IHTTPSession::class.java)) { _, m, _ ->
            when (m.name) {
                "getMethod" -> Method.GET
                "getUri" -> "/lyric"
                else -> throw IllegalStateException("broken session")
            }
        } as IHTTPSession
        // serveInternal is called with a proxy session that answers only getMethod and getUri.
        // Every other call throws, so reading the parameters fails inside the /lyric handler.
        val r = web.serveInternal(session)
        assertEquals(500, r.status.requestStatus)
        // The failure is logged with its route and the exception message.
        assertTrue("请求处理异常 /lyric：broken session" in web.getLogs().last())
    }

    @Test
    fun portFallsBackWhen8666IsTaken() {
        // The helper is stopped so that 8666 can be held by this test.
        web.stop()
        // runCatching covers 8666 already being in use; then blocker is null and the port is still
        // taken.
        val blocker = runCatching { ServerSocket(8666) }.getOrNull()
        try {
            // Restarting must step past the busy port; the bound port is expected in 8667..8669.
            web.applyEnabled(true)
            assertTrue(web.boundPort in 8667..8669)
            assertTrue(web.getLogs().any { "端口 8666 被占用，尝试下一个" in it })
            // The start log line ends with the port actually bound.
            assertTrue(web.getLogs().any { "管理页已启动：http://" in it && it.endsWith(":${web.boundPort}") })
            assertEquals(200, call("/").code)
        } finally {
            // The blocking socket is closed even if an assertion fails.
            blocker?.close()
        }
    }

    @Test
    fun routeKeysIgnoreTrailingSlashAndQueryAndPagesEscapeInput() {
        // A trailing slash and a query string still resolve to the /search page.
        assertTrue("id=\"q\"" in call("/search/?from=tv").body)
        assertTrue("action=\"/api/playlist\"" in call("/playlist/").body)
        // An extra path segment is not the same route and gives 404.
        assertEquals(404, call("/search/x").code)
        // Input echoed into a page is HTML-escaped.
        val q = "<b>\"晚风'&"
        val page = call("/lyric/?q=" + URLEncoder.encode(q, "UTF-8")).body
        // The five characters <, >, ", ' and & are each escaped in the echoed value.
        assertTrue("value=\"&lt;b&gt;&quot;晚风&#39;&amp;\"" in page)
        assertFalse("<b>\"" in page)
        // The escaping also covers push replies and the log page.
        assertTrue("已让电视创建歌单：&lt;i&gt;列表&lt;/i&gt;" in post("/api/playlist", "name" to "<i>列表</i>").body)
        assertTrue("手机推送建歌单：&lt;i&gt;列表&lt;/i&gt;" in call("/logs").body)
    }
}
