package com.jaltalix.music.media

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Volume levelling stage of the audio sink. While [enabled], 16-bit PCM is scaled towards a steady
 * loudness: a loudness estimate follows each buffer's RMS (fast when it gets louder, slow when it
 * gets quieter, near-silence ignored), the gain is TARGET_RMS / loudness limited to
 * MIN_GAIN..MAX_GAIN and ramps across the buffer, and samples are clipped to the 16-bit range.
 * With levelling off the PCM passes unchanged; other encodings leave the stage inactive.
 */
class GainProcessor : BaseAudioProcessor() {
    private var gain = 1f
    private var loudness = TARGET_RMS

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) return AudioProcessor.AudioFormat.NOT_SET
        logger?.invoke("GAIN", "音量均衡输入：${inputAudioFormat.sampleRate} Hz，${inputAudioFormat.channelCount} 声道")
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        // The pipeline also queues the shared empty buffer, which would be this stage's own output buffer here.
        if (!inputBuffer.hasRemaining()) return
        val start = inputBuffer.position()
        val n = inputBuffer.remaining() / 2
        val out = replaceOutputBuffer(n * 2)
        if (!enabled || n == 0) {
            out.put(inputBuffer)
            out.flip()
            return
        }
        var sum = 0.0
        for (i in 0 until n) {
            val s = inputBuffer.getShort(start + 2 * i) / 32768.0
            sum += s * s
        }
        val rms = sqrt(sum / n).toFloat()
        if (rms > SILENCE_RMS) loudness += (rms - loudness) * if (rms > loudness) ATTACK else RELEASE
        val target = (TARGET_RMS / loudness).coerceIn(MIN_GAIN, MAX_GAIN)
        for (i in 0 until n) {
            val g = gain + (target - gain) * (i + 1) / n
            out.putShort((inputBuffer.getShort(start + 2 * i) * g).roundToInt().coerceIn(-32768, 32767).toShort())
        }
        gain = target
        inputBuffer.position(inputBuffer.limit())
        out.flip()
    }

    override fun onFlush() { gain = 1f; loudness = TARGET_RMS }

    companion object {
        /** Shared by every player's gain stage; takes effect on the next buffer. */
        @Volatile var enabled = false

        /** Receives (tag, message) log lines; the app forwards them to the web helper's log. */
        @JvmField @Volatile var logger: ((String, String) -> Unit)? = null

        fun setLogger(log: (String, String) -> Unit) { logger = log }

        private const val TARGET_RMS = 0.12f
        private const val SILENCE_RMS = 0.003f
        private const val MIN_GAIN = 0.25f
        private const val MAX_GAIN = 4f
        private const val ATTACK = 0.5f
        private const val RELEASE = 0.05f
    }
}
