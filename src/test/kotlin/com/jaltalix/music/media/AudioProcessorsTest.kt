package com.jaltalix.music.media

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** GainProcessor and BeatProcessor on generated 16-bit PCM, configured as the audio sink does. */
@RunWith(RobolectricTestRunner::class)
class AudioProcessorsTest {
    private val rate = 44100

    /** [seconds] of a [hz] sine at [amp] (0..1), mono 16-bit native order, in 4096-frame buffers. */
    private fun sine(hz: Double, amp: Double, seconds: Double = 0.5): List<ByteBuffer> =
        (0 until (rate * seconds).toInt()).chunked(4096).map { idx ->
            ByteBuffer.allocateDirect(idx.size * 2).order(ByteOrder.nativeOrder()).apply {
                idx.forEach { putShort((amp * sin(2 * PI * hz * it / rate) * 32767).toInt().toShort()) }
                flip()
            }
        }

    private fun BaseAudioProcessor.run(buffers: List<ByteBuffer>): List<ByteArray> {
        configure(AudioProcessor.AudioFormat(rate, 1, C.ENCODING_PCM_16BIT))
        flush()
        return feed(buffers)
    }

    /** Queues [buffers] without reconfiguring, as playback goes on. */
    private fun BaseAudioProcessor.feed(buffers: List<ByteBuffer>): List<ByteArray> = buffers.map { b ->
        queueInput(b.duplicate().order(ByteOrder.nativeOrder()))
        getOutput().let { o -> ByteArray(o.remaining()).also { o.get(it) } }
    }

    private fun ByteBuffer.bytes() = duplicate().let { ByteArray(it.remaining()).also { a -> it.get(a) } }

    private fun rms(bytes: ByteArray): Double {
        val s = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer()
        var sum = 0.0
        for (i in 0 until s.limit()) sum += (s[i] / 32768.0).let { it * it }
        return sqrt(sum / s.limit())
    }

    @After
    fun levellingOff() { GainProcessor.enabled = false }

    @Test
    fun gainLevelsQuietAndLoudTowardsOneLoudnessAndPassesThroughWhenOff() {
        val quiet = sine(440.0, 0.02, 4.0)
        GainProcessor.enabled = false
        assertArrayEquals(quiet.last().bytes(), GainProcessor().run(quiet).last())

        GainProcessor.enabled = true
        val raised = rms(GainProcessor().run(quiet).last())
        val lowered = rms(GainProcessor().run(sine(440.0, 0.9)).last())
        assertTrue("quiet raised to $raised", raised > 0.02 * 0.707 * 3)
        assertTrue("loud lowered to $lowered", lowered < 0.9 * 0.707 * 0.5)
        // Gain stays within its limits, so both end near, not at, one level.
        assertTrue(raised < 0.2 && lowered > 0.05)
        // A float stream is not levelled: the stage stays inactive.
        assertEquals(AudioProcessor.AudioFormat.NOT_SET, GainProcessor().configure(AudioProcessor.AudioFormat(rate, 1, C.ENCODING_PCM_FLOAT)))
    }

    @Test
    fun beatTapPassesPcmOnAndPublishesEnergyBandsAndPulsesOnlyForTheActivePlayer() {
        val analyzer = BeatAnalyzer()
        val tap = analyzer.newProcessor()
        val other = analyzer.newProcessor()
        analyzer.activate(tap)

        // Quiet bass is no beat; a kick over it is, with a strength.
        tap.run(sine(60.0, 0.02))
        assertNull(analyzer.peekBeatPulse())
        tap.feed(sine(60.0, 0.6, 0.1))
        assertTrue(analyzer.peekBeatPulse()!!.strength > 0f)

        val bass = sine(60.0, 0.5)
        assertArrayEquals(bass[0].bytes(), tap.run(bass)[0])
        val (low, mid, high) = analyzer.bands.value.toList()
        assertTrue("bass bands $low $mid $high", low > mid && low > high && analyzer.energy.value > 0.5f)
        tap.run(sine(6000.0, 0.5))
        analyzer.bands.value.let { assertTrue("treble bands ${it.toList()}", it[2] > it[0] && it[2] > it[1]) }

        // The inactive player's tap publishes nothing.
        analyzer.resetBeat()
        other.run(sine(60.0, 0.5))
        assertEquals(0f, analyzer.energy.value)
    }
}
