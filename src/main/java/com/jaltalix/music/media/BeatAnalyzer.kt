package com.jaltalix.music.media

import java.io.OutputStream
import java.nio.ByteBuffer
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Beat data + decoded-audio tap.
 *
 * Each player gets its own [BeatProcessor], which publishes here tagged with its id.
 * Only the *active* processor's data reaches the UI (_energy/_bands).
 */
@Singleton
class BeatAnalyzer @Inject constructor() {
    private val _energy = MutableStateFlow(0f)
    val energy: StateFlow<Float> = _energy
    private val _bands = MutableStateFlow(floatArrayOf(0f, 0f, 0f))
    val bands: StateFlow<FloatArray> = _bands

    /** Audio-clock latency (ms). */
    @Volatile var latencyMs: Long = 0

    @Volatile private var active: BeatProcessor? = null
    @Volatile private var activeId = -1
    private var nextId = 0

    /** One detector per player. */
    fun newProcessor(): BeatProcessor = BeatProcessor(this, nextId++)

    /** The player driving the visualizer now; only its data is published. */
    fun activate(p: BeatProcessor) {
        // The id is set before the processor because publish filters on the id alone. From this
        // point, data from the previous player is dropped.
        activeId = p.id
        active = p
        p.resetBeat()
    }

    internal fun publish(id: Int, v: Float) { if (id == activeId) _energy.value = v }
    internal fun publishBands(id: Int, b: FloatArray) { if (id == activeId) _bands.value = b }
    internal fun isActive(id: Int) = id == activeId

    @Volatile private var pulse: BeatPulse? = null
    internal fun publishPulse(id: Int, strength: Float) {
        if (id == activeId) pulse = BeatPulse(System.currentTimeMillis(), strength)
    }
    /** The latest beat of the active player, left in place (a new one has a new timestamp); null before any. */
    fun peekBeatPulse(): BeatPulse? = pulse

    /** Clear beat/visual state. */
    fun resetBeat() {
        active?.resetBeat()
        _energy.value = 0f
        _bands.value = floatArrayOf(0f, 0f, 0f)
    }

    // --- raw PCM tap ---
    @Volatile var captureOut: OutputStream? = null
    private var captureLeft = 0
    /** Capture up to [bytes] of playback. */
    @Synchronized fun startCapture(out: OutputStream, bytes: Int) {
        captureOut = out; captureLeft = bytes
    }
    @Synchronized fun capture(buf: ByteBuffer) {
        val o = captureOut ?: return
        // The stream closes on the first call after the budget reaches zero, not on the write that
        // uses it up. Later calls return at once.
        if (captureLeft <= 0) { try { o.flush(); o.close() } catch (_: Exception) {}; captureOut = null; return }
        // Reading from a duplicate leaves the buffer's position unchanged for the processor that
        // still consumes it.
        val d = buf.duplicate()
        val n = minOf(d.remaining(), captureLeft)
        val arr = ByteArray(n); d.get(arr, 0, n)
        try { o.write(arr) } catch (_: Exception) {}
        captureLeft -= n
    }
}

/** One detected beat: when it was heard (wall clock, ms) and how strong, about 0..1. */
class BeatPulse(val timestampMs: Long, val strength: Float)
