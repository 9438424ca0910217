package com.jaltalix.music.media

import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

/**
 * Decoder ordering choices.
 *
 * [hardwareFirst] is the default selector; [softwareFirst] takes the same decoders
 * and moves software-only ones to the front.
 */
object DecoderSelectors {
    val hardwareFirst: MediaCodecSelector = MediaCodecSelector.DEFAULT

    /**
     * The sort is stable and true ranks above false. Software-only decoders lead, and each group
     * keeps its default order.
     */
    val softwareFirst: MediaCodecSelector =
        MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
            hardwareFirst.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                .sortedByDescending { it.softwareOnly }
        }
}
