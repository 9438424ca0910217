package com.jaltalix.music.media

import com.jaltalix.music.source.catalog.HotSearchColumn
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/** Coroutine body of the blocking hot-search fetch: stores the columns (empty on failure) and releases [latch]. */
private suspend fun InAppWebServer.runBlockingFetch(
    out: Ref.ObjectRef<List<HotSearchColumn>>,
    latch: CountDownLatch,
) {
    // Any failure becomes an empty list rather than propagating to the waiter.
    out.element = runCatching { repo.hotSearch() }.getOrDefault(emptyList())
    // Counted down only after the store, so await sees the result.
    latch.countDown()
}
