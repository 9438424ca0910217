package com.jaltalix.music.media

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/** Coroutine body of the blocking text fetch: stores the result of [block], or an escaped error paragraph, and releases [latch]. */
private suspend fun InAppWebServer.runBlockingText(out: Ref.ObjectRef<String>, latch: CountDownLatch, block: suspend () -> String) {
    // The exception text is HTML-escaped; a null message gets fixed text.
    out.element = runCatching { block() }.getOrElse { e -> "<p class=muted>查询失败：${escape(e.message ?: "未知错误")}</p>" }
    // Released only after out is set.
    latch.countDown()
}
