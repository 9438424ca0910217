package com.jaltalix.music

import android.media.AudioTrack
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * An AudioTrack that plays in real time, as a device's does: Robolectric's own takes every byte at once and reports it
 * played, so ExoPlayer would write a whole song while buffering and end it on start. This one takes no more than its
 * buffer holds beyond what has played, and its head moves at the track's rate while it plays.
 */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var writtenBytes = 0L
    private var playedFrames = 0L
    private var playingSinceNs = -1L

    private val frameSize get() = track.format.frameSizeInBytes

    private fun headFrames(): Long {
        val running = if (playingSinceNs < 0) 0 else (System.nanoTime() - playingSinceNs) * track.sampleRate / 1_000_000_000
        return minOf(playedFrames + running, writtenBytes / frameSize)
    }

    /** How much of [size] fits in the buffer now, in whole frames. */
    private fun room(size: Int): Int {
        val free = track.bufferSizeInFrames * frameSize - (writtenBytes - headFrames() * frameSize)
        return (minOf(size.toLong(), free).coerceAtLeast(0) / frameSize * frameSize).toInt()
    }

    @Implementation
    override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int =
        room(sizeInBytes).let { if (it == 0) 0 else super.native_write_byte(audioData, offsetInBytes, it, format, isBlocking) }.also { writtenBytes += it }

    @Implementation
    override fun native_write_native_bytes(audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, blocking: Boolean): Int =
        room(sizeInBytes).let { if (it == 0) 0 else super.native_write_native_bytes(audioData, positionInBytes, it, format, blocking) }.also { writtenBytes += it }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = headFrames().toInt()

    @Implementation
    override fun play() {
        super.play()
        if (playingSinceNs < 0) playingSinceNs = System.nanoTime()
    }

    @Implementation
    protected fun native_pause() {
        playedFrames = headFrames()
        playingSinceNs = -1
    }

    @Implementation
    override fun flush() {
        super.flush()
        writtenBytes = headFrames() * frameSize
    }
}
