/*
 * Stand-in for the hosts the app needs but that can't be reached here: the music platforms' web services
 * (kw 酷我, kg 酷狗, tx QQ 音乐, wy 网易云) in the project's own plain JSON format, their audio and artwork
 * hosts, the API of the sample lx script (stubs/scripts/sample-source.js), and the GitHub releases API with
 * its APK download. It answers on loopback only, from the invented catalogue in stubs/server/catalog.json.
 *
 * Pointing the app at it (JVM system properties):
 *  - `veil.platform.base` = [StandInServer.baseUrl]: every platform client (source.catalog, source.builtin)
 *    sends its requests there; the routes are `/{src}/...` as listed in [route].
 *  - `veil.github.api` = [StandInServer.httpsBaseUrl]: UpdateChecker builds `<base>/repos/<owner>/<repo>/releases/latest`
 *    and `<base>/repos/<owner>/<repo>/releases?per_page=N` from it, in place of https://api.github.com.
 *    The release data is what UpdateChecker accepts: plain-number tags ("2" stable, "3" prerelease, "4" draft),
 *    each with one `.apk` asset whose browser_download_url is on the HTTPS base. Tests may edit [releases].
 *  - HTTPS uses the self-signed certificate (CN=localhost, SAN ip loopback and dns localhost) in
 *    stubs/server/standin.p12, a PKCS12 file whose store and key password is [KEYSTORE_PASSWORD] ("veilstandin").
 *    Clients trust it through the same file:
 *    `-Djavax.net.ssl.trustStore=stubs/server/standin.p12 -Djavax.net.ssl.trustStorePassword=veilstandin`.
 *    Under Robolectric, start it inside the sandbox (a test or its @Before): once Robolectric has put Conscrypt first,
 *    the JDK's own TLS can't start, so an SSLContext made before that fails at the first handshake.
 *  - `veil.standin.dir` (optional) = the folder holding catalog.json and standin.p12; default `stubs/server`.
 *
 * Run it by hand from /work/main with the test class path: `java -cp <test classpath> com.jaltalix.music.standin.StandInServerKt [httpPort] [httpsPort]`;
 * it prints both base URLs and the JVM settings to start the app with.
 */
package com.jaltalix.music.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class StandInServer private constructor(private val dir: File) {

    private class Song(val no: Int, val name: String, val singer: String, val album: String, val duration: Int, val lyric: JsonObject?)
    private class Track(val src: String, val song: Song) { val mid = src + (1000 + song.no) }
    private class Platform(val tracks: List<Track>, val songlists: List<JsonObject>, val boards: List<JsonObject>, val hot: JsonArray)
    private class Reply(val code: Int, val type: String, val body: ByteArray)

    /** One GitHub release; [tag] must be a plain number for UpdateChecker to read it. */
    data class Release(val tag: String, val prerelease: Boolean = false, val draft: Boolean = false, val notes: String = "")

    private val data = Json.parseToJsonElement(File(dir, "catalog.json").readText()).jsonObject
    private val songs = data.list("songs").map { it.jsonObject }.map {
        Song(it.num("no").toInt(), it.str("name"), it.str("singer"), it.str("album"), it.num("duration").toInt(), it["lyric"] as? JsonObject)
    }
    private val platforms = data["platforms"]!!.jsonObject.mapValues { (src, p) ->
        val o = p.jsonObject
        val carried = o.list("songs").map { it.jsonPrimitive.int }
        Platform(songs.filter { it.no in carried }.sortedBy { carried.indexOf(it.no) }.map { Track(src, it) },
            o.list("songlists").map { it.jsonObject }, o.list("boards").map { it.jsonObject }, o.list("hot"))
    }

    /** Releases newest first, as GitHub lists them; tests may replace them (empty: /latest answers 404). */
    val releases: MutableList<Release> = CopyOnWriteArrayList(data.list("releases").map { it.jsonObject }.map {
        Release(it.str("tag"), it.bool("prerelease"), it.bool("draft"), it.str("notes"))
    })

    /** The bytes served for every release's APK asset (a zip header and filler). */
    val apkBytes: ByteArray = ByteArray(300_000) { (it * 31 % 251).toByte() }.also { "PK\u0003\u0004".toByteArray().copyInto(it) }

    private lateinit var http: HttpServer
    private lateinit var https: HttpsServer
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "standin").apply { isDaemon = true } }

    /** "http://<loopback>:<port>": the platforms' services, audio, covers and the lx script API. */
    lateinit var baseUrl: String
        private set
    /** "https://<loopback>:<port>": the GitHub releases API and the APK download (the HTTP routes answer here too). */
    lateinit var httpsBaseUrl: String
        private set

    private fun open(port: Int, httpsPort: Int) {
        val loopback = InetAddress.getLoopbackAddress()
        http = HttpServer.create(InetSocketAddress(loopback, port), 0)
        https = HttpsServer.create(InetSocketAddress(loopback, httpsPort), 0)
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore(dir), KEYSTORE_PASSWORD.toCharArray()) }
        https.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        listOf(http, https).forEach { it.createContext("/", ::handle); it.executor = pool; it.start() }
        baseUrl = "http://${loopback.hostAddress}:${http.address.port}"
        httpsBaseUrl = "https://${loopback.hostAddress}:${https.address.port}"
    }

    fun stop() {
        http.stop(0); https.stop(0); pool.shutdownNow()
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val kv = it.split('=', limit = 2)
                dec(kv[0]) to dec(kv.getOrElse(1) { "" })
            }
            route(ex.requestURI.path.split('/').filter { it.isNotEmpty() }, q) ?: notFound()
        } catch (e: Exception) {
            json(obj("code" to 500, "message" to e.toString()), 500)
        }
        ex.use { send(it, reply) }
    }

    /** Answers byte ranges ("bytes=a-" / "bytes=a-b") of a 200 reply with 206, as players ask when seeking. */
    private fun send(ex: HttpExchange, r: Reply) {
        var code = r.code
        var body = r.body
        val range = Regex("""bytes=(\d+)-(\d*)""").find(ex.requestHeaders.getFirst("Range").orEmpty())
        ex.responseHeaders.add("Content-Type", r.type)
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (range != null && code == 200) {
            val from = range.groupValues[1].toLong()
            val to = (range.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE).coerceAtMost(body.size - 1L)
            if (from > to) {
                code = 416; body = ByteArray(0)
                ex.responseHeaders.add("Content-Range", "bytes */${r.body.size}")
            } else {
                code = 206; body = r.body.copyOfRange(from.toInt(), to.toInt() + 1)
                ex.responseHeaders.add("Content-Range", "bytes $from-$to/${r.body.size}")
            }
        }
        val head = ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(code, if (head || body.isEmpty()) -1 else body.size.toLong())
        if (!head) ex.responseBody.write(body)
    }

    /**
     * Routes:
     *  GET /{src}/search?key=K&page=P&limit=L     tracks whose name/singer/album hold every word of K (any case)
     *  GET /{src}/songlist/tags                   tag groups
     *  GET /{src}/songlists?tag=T&order=O&page=P  songlists with tag T (empty: all), order "new" or else "hot"
     *  GET /{src}/songlist/search?key=K&page=P    songlists whose name/author/desc hold K (any case)
     *  GET /{src}/songlist/{id}?page=P            a songlist's info and tracks; {id} may also be its numeric linkId (share links)
     *  GET /{src}/boards, /{src}/board/{id}?page=P
     *  GET /{src}/hot                             hot search words
     *  GET /{src}/lyric?songmid=ID                {"lyric","tlyric","format"}; 404 when the track has none there
     *  GET /{src}/url?songmid=ID&quality=Q        {"url":"<base>/audio/{src}/{ID}.wav?q=Q"} (ID not checked)
     *  GET /audio/{src}/{ID}.wav                  a 5 s tone, pitch by track, pulsing at 120 bpm; 404 for unknown IDs
     *  GET /cover/{key}.png                       a solid PNG whose colour comes from the key
     *  GET /lxapi/url?source=S&songmid=ID&quality=Q, /lxapi/lyric?source=S&songmid=ID   ({"code":0,...})
     *  GET /repos/{owner}/{repo}/releases[?per_page=N], /repos/{owner}/{repo}/releases/latest
     *  GET /releases/download/{tag}/{name}.apk    [apkBytes]
     * Paged lists take page (from 1) and limit (default 30) and answer {"total", "list"}. Anything else: 404 JSON.
     */
    private fun route(s: List<String>, q: Map<String, String>): Reply? {
        val p = platforms[s.firstOrNull()]
        return when {
            s.size == 3 && s[0] == "audio" ->
                platforms[s[1]]?.tracks?.firstOrNull { it.mid == s[2].removeSuffix(".wav") }?.let { Reply(200, "audio/wav", wav(it)) }
            s.size == 2 && s[0] == "cover" && s[1].endsWith(".png") -> Reply(200, "image/png", png(s[1].removeSuffix(".png")))
            s.size == 2 && s[0] == "lxapi" -> {
                val src = q["source"].orEmpty()
                if (src !in platforms) null
                else if (s[1] == "url") json(obj("code" to 0, "url" to audioUrl(src, q["songmid"].orEmpty(), q["quality"].orEmpty())))
                else if (s[1] == "lyric") lyricOf(src, q["songmid"])?.let { (l, t, _) -> json(obj("code" to 0, "lyric" to l, "tlyric" to t)) }
                else null
            }
            s.size in 4..5 && s[0] == "repos" && s[3] == "releases" -> when (s.getOrNull(4)) {
                null -> json(JsonArray(releases.take(q["per_page"]?.toIntOrNull() ?: 30).map(::releaseJson)))
                "latest" -> releases.firstOrNull { !it.draft && !it.prerelease }?.let { json(releaseJson(it)) }
                else -> null
            }
            s.size == 4 && s[0] == "releases" && s[1] == "download" && s[3].endsWith(".apk") && releases.any { it.tag == s[2] } ->
                Reply(200, "application/vnd.android.package-archive", apkBytes)
            p == null -> null
            s.size == 2 && s[1] == "search" -> {
                val words = q["key"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
                val hits = if (words.isEmpty()) emptyList() else p.tracks.filter { t ->
                    "${t.song.name} ${t.song.singer} ${t.song.album}".lowercase().let { hay -> words.all { it in hay } }
                }
                paged(hits, q, ::trackJson)
            }
            s.size == 3 && s[1] == "songlist" && s[2] == "tags" -> json(obj("groups" to data.list("tagGroups").map { g ->
                obj("name" to g.jsonObject.str("name"), "tags" to g.jsonObject.list("tags").map { obj("id" to it.jsonPrimitive.content, "name" to it.jsonPrimitive.content) })
            }))
            s.size == 2 && s[1] == "songlists" -> {
                val tag = q["tag"].orEmpty()
                val lists = p.songlists.filter { l -> tag.isEmpty() || l.list("tags").any { it.jsonPrimitive.content == tag } }
                paged(if (q["order"] == "new") lists.sortedByDescending { it.str("date") } else lists.sortedByDescending { it.num("playCount") }, q) { songlistJson(s[0], it) }
            }
            s.size == 3 && s[1] == "songlist" && s[2] == "search" -> {
                val key = q["key"].orEmpty().lowercase().trim()
                paged(p.songlists.filter { l -> key.isNotEmpty() && "${l.str("name")} ${l.str("author")} ${l.str("desc")}".lowercase().contains(key) }, q) { songlistJson(s[0], it) }
            }
            s.size == 3 && s[1] == "songlist" -> p.songlists.firstOrNull { it.str("id") == s[2] || it.str("linkId") == s[2] }?.let { l ->
                val tracks = tracksOf(p, l)
                json(obj("info" to songlistJson(s[0], l), "total" to tracks.size, "list" to page(tracks, q).map(::trackJson)))
            }
            s.size == 2 && s[1] == "boards" -> json(obj("list" to p.boards.map { obj("id" to it.str("id"), "name" to it.str("name"), "pic" to cover(it.str("id"))) }))
            s.size == 3 && s[1] == "board" -> p.boards.firstOrNull { it.str("id") == s[2] }?.let { paged(tracksOf(p, it), q, ::trackJson) }
            s.size == 2 && s[1] == "hot" -> json(obj("list" to p.hot))
            s.size == 2 && s[1] == "lyric" -> lyricOf(s[0], q["songmid"])?.let { (l, t, f) -> json(obj("lyric" to l, "tlyric" to t, "format" to f)) }
            s.size == 2 && s[1] == "url" -> json(obj("url" to audioUrl(s[0], q["songmid"].orEmpty(), q["quality"].orEmpty())))
            else -> null
        }
    }

    // ---------------------------------------------------------------- catalogue JSON

    private fun tracksOf(p: Platform, list: JsonObject) =
        list.list("songs").mapNotNull { n -> p.tracks.firstOrNull { it.song.no == n.jsonPrimitive.int } }

    private fun trackJson(t: Track) = obj("songmid" to t.mid, "name" to t.song.name, "singer" to t.song.singer,
        "albumName" to t.song.album, "duration" to t.song.duration, "pic" to cover(t.mid))

    private fun songlistJson(src: String, l: JsonObject) = obj("id" to l.str("id"), "name" to l.str("name"),
        "author" to l.str("author"), "pic" to cover(l.str("id")), "playCount" to l.num("playCount"),
        "trackCount" to tracksOf(platforms.getValue(src), l).size, "desc" to l.str("desc"))

    private fun releaseJson(r: Release) = obj("tag_name" to r.tag, "name" to "Veil Music ${r.tag}", "body" to r.notes,
        "prerelease" to r.prerelease, "draft" to r.draft, "assets" to listOf(obj("name" to "veil-music-${r.tag}.apk",
            "browser_download_url" to "$httpsBaseUrl/releases/download/${r.tag}/veil-music-${r.tag}.apk", "size" to apkBytes.size)))

    private fun cover(key: String) = "$baseUrl/cover/$key.png"
    private fun audioUrl(src: String, mid: String, quality: String) = "$baseUrl/audio/$src/$mid.wav?q=$quality"

    private fun <T> page(items: List<T>, q: Map<String, String>): List<T> {
        val limit = q["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: 30
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return items.drop((page - 1) * limit).take(limit)
    }

    private fun <T> paged(items: List<T>, q: Map<String, String>, map: (T) -> JsonElement) =
        json(obj("total" to items.size, "list" to page(items, q).map(map)))

    // ---------------------------------------------------------------- lyrics

    /**
     * (lyric, tlyric, format) of the track [mid] on [src], or null when it has none there. Lines are invented in
     * catalog.json and timed here: line i runs from 0.5 s + i s for 1 s, each character an even share of it
     * (QRC: `[start,dur]字(start,dur)`, YRC: `[start,dur](start,dur,0)字`, TTML: `<p>` with a `<span>` per character).
     * The translation is LRC on the same times.
     */
    private fun lyricOf(src: String, mid: String?): Triple<String, String, String>? {
        val track = platforms[src]?.tracks?.firstOrNull { it.mid == mid } ?: return null
        val l = track.song.lyric ?: return null
        if (l.list("missingOn").any { it.jsonPrimitive.content == src }) return null
        val lines = l.list("lines").map { it.jsonPrimitive.content }
        fun start(i: Int) = 500L + 1000L * i
        fun lrc(ls: List<String>) = ls.mapIndexed { i, s -> "[%02d:%02d.%02d]%s".format(start(i) / 60000, start(i) / 1000 % 60, start(i) % 1000 / 10, s) }
        fun words(i: Int, s: String) = s.mapIndexed { j, c -> Triple(c, start(i) + 1000L * j / s.length, 1000L / s.length) }
        fun ttml(ms: Long) = "%02d:%02d.%03d".format(ms / 60000, ms / 1000 % 60, ms % 1000)
        val format = l.str("format")
        val lyric = when (format) {
            "qrc" -> lines.mapIndexed { i, s -> "[${start(i)},1000]" + words(i, s).joinToString("") { (c, st, du) -> "$c($st,$du)" } }
            "yrc" -> lines.mapIndexed { i, s -> "[${start(i)},1000]" + words(i, s).joinToString("") { (c, st, du) -> "($st,$du,0)$c" } }
            "ttml" -> listOf("<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>") + lines.mapIndexed { i, s ->
                "<p begin=\"${ttml(start(i))}\" end=\"${ttml(start(i) + 1000)}\">" +
                    words(i, s).joinToString("") { (c, st, du) -> "<span begin=\"${ttml(st)}\" end=\"${ttml(st + du)}\">$c</span>" } + "</p>"
            } + "</div></body></tt>"
            else -> lrc(lines)
        }
        return Triple(lyric.joinToString("\n"), lrc(l.list("tlyric").map { it.jsonPrimitive.content }).joinToString("\n"), format)
    }

    // ---------------------------------------------------------------- generated media

    /** 16-bit PCM WAV at 44.1 kHz, 5 s: a sine whose pitch (220–830 Hz) comes from the songmid, with a decaying pulse
     *  every 0.5 s; mono for odd song numbers, stereo for even ones. */
    private fun wav(t: Track): ByteArray {
        val rate = 44100
        val channels = if (t.song.no % 2 == 0) 2 else 1
        val frames = rate * 5
        val freq = 220.0 * 2.0.pow(t.mid.hashCode().mod(24) / 12.0)
        val buf = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + frames * channels * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
            .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(frames * channels * 2)
        for (i in 0 until frames) {
            val sec = i.toDouble() / rate
            val amp = 0.2 + 0.5 * exp(-8 * (sec % 0.5))
            val v = (amp * sin(2 * PI * freq * sec) * Short.MAX_VALUE).toInt().toShort()
            repeat(channels) { buf.putShort(v) }
        }
        return buf.array()
    }

    /** A 128×128 solid RGB PNG in a mid-tone colour taken from [key]'s hash. */
    private fun png(key: String): ByteArray {
        val h = key.hashCode()
        val rgb = byteArrayOf((60 + (h ushr 16 and 0xFF) * 150 / 255).toByte(), (60 + (h ushr 8 and 0xFF) * 150 / 255).toByte(), (60 + (h and 0xFF) * 150 / 255).toByte())
        val size = 128
        val pixels = ByteArrayOutputStream().also { raw ->
            DeflaterOutputStream(raw).use { z -> repeat(size) { z.write(0); repeat(size) { z.write(rgb) } } }
        }.toByteArray()
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        fun chunk(type: String, body: ByteArray) {
            val t = type.toByteArray()
            d.writeInt(body.size); d.write(t); d.write(body)
            d.writeInt(CRC32().apply { update(t); update(body) }.value.toInt())
        }
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", pixels)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    // ---------------------------------------------------------------- small JSON helpers

    private fun json(e: JsonElement, code: Int = 200) = Reply(code, "application/json; charset=utf-8", e.toString().toByteArray())
    private fun notFound() = json(obj("code" to 404, "message" to "Not Found"), 404)
    private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    companion object {
        /** Store and key password of stubs/server/standin.p12 (also the trust store password for clients). */
        const val KEYSTORE_PASSWORD = "veilstandin"

        /** Starts the stand-in on loopback; 0 picks free ports. */
        fun start(port: Int = 0, httpsPort: Int = 0): StandInServer = StandInServer(dir()).apply { open(port, httpsPort) }

        /** A socket factory trusting the stand-in's certificate, for this JVM's HTTPS clients (HttpsURLConnection's default). */
        fun trustingSocketFactory(): SSLSocketFactory {
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore(dir())) }
            return SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory
        }

        private fun dir() = File(System.getProperty("veil.standin.dir") ?: "stubs/server")
        private fun keyStore(dir: File) = KeyStore.getInstance("PKCS12")
            .apply { File(dir, "standin.p12").inputStream().use { load(it, KEYSTORE_PASSWORD.toCharArray()) } }

        private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.content.orEmpty()
        private fun JsonObject.num(k: String) = (this[k] as? JsonPrimitive)?.long ?: 0L
        private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.content == "true"
        private fun JsonObject.list(k: String) = this[k]?.jsonArray ?: JsonArray(emptyList())

        private fun js(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is List<*> -> JsonArray(v.map(::js))
            else -> JsonPrimitive(v.toString())
        }

        private fun obj(vararg kv: Pair<String, Any?>) = JsonObject(kv.associate { it.first to js(it.second) })
    }
}

/** Starts the stand-in: args = [httpPort] [httpsPort] (default: free ports); prints the settings for the app's JVM. */
fun main(args: Array<String>) {
    val s = StandInServer.start(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.toInt() ?: 0)
    val dir = System.getProperty("veil.standin.dir") ?: "stubs/server"
    println("baseUrl=${s.baseUrl}")
    println("httpsBaseUrl=${s.httpsBaseUrl}")
    println("-Dveil.platform.base=${s.baseUrl} -Dveil.github.api=${s.httpsBaseUrl} " +
        "-Djavax.net.ssl.trustStore=$dir/standin.p12 -Djavax.net.ssl.trustStorePassword=${StandInServer.KEYSTORE_PASSWORD}")
    Thread.currentThread().join()
}
