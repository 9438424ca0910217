package com.jaltalix.music.media

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * The beat tap of one player: passes 16-bit PCM on unchanged and, while its player is the
 * [analyzer]'s active one, feeds the raw buffer to [BeatAnalyzer.capture] and publishes per buffer
 * the energy and three bands (low below ~150 Hz, mid, high above ~2.5 kHz), each the RMS of the
 * channel mix scaled by LEVEL_SCALE into 0..1. A buffer whose low band rises to ONSET_RATIO times
 * its running average, at least MIN_BEAT_GAP_MS after the last one, is published as a beat pulse.
 */
class BeatProcessor(private val analyzer: BeatAnalyzer, val id: Int) : BaseAudioProcessor() {
    private var lowState = 0f
    private var midState = 0f
    private var lowAvg = 0f
    private var framesSinceBeat = Int.MAX_VALUE.toLong()

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat =
        if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT) inputAudioFormat else AudioProcessor.AudioFormat.NOT_SET

    override fun queueInput(inputBuffer: ByteBuffer) {
        val size = inputBuffer.remaining()
        // The pipeline also queues the shared empty buffer, which would be this stage's own output buffer here.
        if (size == 0) return
        if (analyzer.isActive(id)) {
            analyzer.capture(inputBuffer)
            analyze(inputBuffer)
        }
        replaceOutputBuffer(size).put(inputBuffer).flip()
    }

    private fun analyze(buf: ByteBuffer) {
        val channels = inputAudioFormat.channelCount
        val rate = inputAudioFormat.sampleRate.toFloat()
        val frames = buf.remaining() / (2 * channels)
        if (frames == 0) return
        // One-pole low-pass coefficients; mid = below 2.5 kHz minus the low band, high = the rest.
        val aLow = 1f - exp(-2.0 * PI * 150.0 / rate).toFloat()
        val aMid = 1f - exp(-2.0 * PI * 2500.0 / rate).toFloat()
        var all = 0.0; var low = 0.0; var mid = 0.0; var high = 0.0
        var p = buf.position()
        for (f in 0 until frames) {
            var x = 0f
            for (c in 0 until channels) { x += buf.getShort(p) / 32768f; p += 2 }
            x /= channels
            lowState += aLow * (x - lowState)
            midState += aMid * (x - midState)
            val m = midState - lowState
            val h = x - midState
            all += x * x; low += lowState * lowState; mid += m * m; high += h * h
        }
        val lowRms = sqrt(low / frames).toFloat()
        analyzer.publish(id, level(all, frames))
        analyzer.publishBands(id, floatArrayOf(level(low, frames), level(mid, frames), level(high, frames)))
        framesSinceBeat += frames
        if (lowRms > MIN_ONSET_RMS && lowRms > lowAvg * ONSET_RATIO && framesSinceBeat * 1000 / rate >= MIN_BEAT_GAP_MS) {
            framesSinceBeat = 0
            analyzer.publishPulse(id, (lowRms / lowAvg.coerceAtLeast(1e-4f) - 1f) / ONSET_RATIO)
        }
        lowAvg += (lowRms - lowAvg) * 0.1f
    }

    private fun level(sumSquares: Double, frames: Int) = (sqrt(sumSquares / frames).toFloat() * LEVEL_SCALE).coerceIn(0f, 1f)

    /** Forgets the filter and onset history, so the next buffer starts detection afresh. */
    fun resetBeat() {
        lowState = 0f; midState = 0f; lowAvg = 0f
        framesSinceBeat = Int.MAX_VALUE.toLong()
    }

    override fun onFlush() = resetBeat()

    private companion object {
        const val LEVEL_SCALE = 3f
        const val ONSET_RATIO = 1.5f
        const val MIN_ONSET_RMS = 0.02f
        const val MIN_BEAT_GAP_MS = 250
    }
}
