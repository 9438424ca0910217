package com.jaltalix.music.source.js

import com.jaltalix.music.source.catalog.CatalogHttp
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Carries a script's `lx.request(url, {method, headers, body, form, timeout}, callback)` over the
 * shared OkHttpClient. A request to a platform's own host goes to the same path at
 * [CatalogHttp.baseUrl], so that the stand-in answers it when `veil.platform.base` is set.
 */
class ScriptHttpClient(private val client: OkHttpClient) {

    /**
     * Sends the request without blocking; [done] gets `{statusCode, statusMessage, headers, body}`
     * with the body as text, or the failure (also for a malformed URL or options).
     */
    fun request(url: String, options: JSONObject, done: (Result<JSONObject>) -> Unit) {
        val call = try {
            client.newCall(build(url, options))
        } catch (e: IllegalArgumentException) {
            return done(Result.failure(e))
        }
        if (options.has("timeout")) call.timeout().timeout(options.optLong("timeout"), TimeUnit.MILLISECONDS)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = done(Result.failure(e))

            override fun onResponse(call: Call, response: Response) = done(runCatching {
                response.use { r ->
                    val headers = JSONObject()
                    for (name in r.headers.names()) headers.put(name.lowercase(), r.headers(name).joinToString(", "))
                    JSONObject().put("statusCode", r.code).put("statusMessage", r.message)
                        .put("headers", headers).put("body", r.body?.string().orEmpty())
                }
            })
        })
    }

    private fun build(url: String, options: JSONObject): Request {
        val host = CatalogHttp.HOSTS.entries.firstOrNull { url.startsWith(it.value + "/") }
        val target = host?.let { CatalogHttp.baseUrl(it.key) + url.removePrefix(it.value) } ?: url
        val builder = Request.Builder().url(target)
        options.optJSONObject("headers")?.let { h -> h.keys().forEach { builder.header(it, h.optString(it)) } }
        val form = options.optJSONObject("form")
        val body = when {
            form != null -> FormBody.Builder().apply { form.keys().forEach { add(it, form.optString(it)) } }.build()
            options.has("body") -> options.get("body").let { b ->
                if (b is JSONObject) b.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                else b.toString().toRequestBody(null)
            }
            else -> null
        }
        val method = options.optString("method").uppercase().ifEmpty { if (body != null) "POST" else "GET" }
        return builder.method(method, body).build()
    }
}
