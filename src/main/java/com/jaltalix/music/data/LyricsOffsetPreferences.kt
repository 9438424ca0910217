/*
 * Keeps one long offset in a private shared-preferences file and mirrors it in a state flow,
 * defaulting to 0 when nothing is saved. The offset setter writes both the file and the flow.
 */
package com.jaltalix.music.data

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 歌词偏移（毫秒），持久保存；[offsetMs] 让各处跟随修改。 */
@Singleton
class LyricsOffsetPreferences @Inject constructor(@ApplicationContext context: Context) {

    private val preferences = context.getSharedPreferences("lyrics_offset", Context.MODE_PRIVATE)

    /**
     * Read synchronously at construction, so the first collector already sees the saved value.
     */
    private val _offsetMs = MutableStateFlow(preferences.getLong(KEY_OFFSET, 0L))
    val offsetMs: StateFlow<Long> = _offsetMs.asStateFlow()

    /** Saved with apply(), then published on [offsetMs]. */
    var offset: Long
        get() = _offsetMs.value
        set(value) { preferences.edit().putLong(KEY_OFFSET, value).apply(); _offsetMs.value = value }

    private companion object {
        const val KEY_OFFSET = "offset_ms"
    }
}
