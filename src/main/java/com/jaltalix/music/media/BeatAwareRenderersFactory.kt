/*
 * Gives each player an audio sink whose processor chain runs the supplied gain stage and then that
 * player's beat processor.
 */
package com.jaltalix.music.media

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

/**
 * Audio renderers whose sink runs a gain stage followed by a beat-detection tap.
 */
class BeatAwareRenderersFactory(
    context: Context,
    val beatProcessor: BeatProcessor,
    private val gain: GainProcessor = GainProcessor(),
) : DefaultRenderersFactory(context) {
    /**
     * The chain applies processors in the listed order, so the beat tap sees audio after gain is
     * applied; the float-output and playback-params flags pass through unchanged.
     */
    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
        DefaultAudioSink.Builder(context)
            .setAudioProcessorChain(
                DefaultAudioSink.DefaultAudioProcessorChain(
                    gain,            // gain stage
                    beatProcessor,   // beat tap
                )
            )
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .build()
}
