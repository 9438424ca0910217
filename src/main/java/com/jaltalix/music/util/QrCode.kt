package com.jaltalix.music.util

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/** QR encoding over ZXing. */
object QrCode {
    /**
     * Encodes [text] (UTF-8, error correction M) into its module grid without a quiet zone:
     * `[row][column]`, true for a dark module. Throws when the text does not fit a QR code.
     */
    fun encode(text: String): Array<BooleanArray> {
        val m = Encoder.encode(text, ErrorCorrectionLevel.M, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")).matrix
        return Array(m.height) { y -> BooleanArray(m.width) { x -> m.get(x, y).toInt() == 1 } }
    }
}
