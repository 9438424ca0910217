package com.jaltalix.music.util

import android.app.ActivityManager
import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaCodecList
import android.os.Build
import androidx.media3.exoplayer.audio.AudioCapabilities

/**
 * Collects this handset's identity and capabilities — the device, its screen,
 * OS, ABI, memory and audio output — plus which multichannel formats the audio
 * sink can pass through and how many audio decoders are hardware-accelerated.
 *
 * Everything is best-effort: any single API that fails yields an em-dash rather
 * than an exception, so a missing value never breaks the report.
 */
object DeviceInfo {

    fun collect(context: Context): DeviceReport {
        val dm = context.resources.displayMetrics

        val abi = Build.SUPPORTED_ABIS.joinToString(" / ")

        // Blank parts are dropped so no stray space remains, and the first letter is upper-cased.
        val model = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .replaceFirstChar { it.uppercase() }

        val android = "Android ${Build.VERSION.RELEASE}（API ${Build.VERSION.SDK_INT}）"

        val screen = buildString {
            append(dm.widthPixels).append("×").append(dm.heightPixels).append(" px")
            append(" · ").append(dm.densityDpi).append(" dpi")
            // Float division gives dp, e.g. 1080 px at density 2.625 (420 dpi) gives 411.42856 dp,
            // unrounded.
            append(" · ").append(dm.widthPixels / dm.density)
                .append("×").append(dm.heightPixels / dm.density).append(" dp")
        }

        val ram = runCatching {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
            val kb = 1024.0
            // Memory values are bytes divided by 1024 three times, e.g. 8589934592 bytes shows as
            // 8.0 GB.
            String.format("%.1f GB（可用 %.1f GB）", info.totalMem / kb / kb / kb, info.availMem / kb / kb / kb)
        }.getOrNull() ?: "—"

        // Native output sample rate and buffer size.
        val output = runCatching {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // These properties can be null when the device does not report them, so they show as
            // "?".
            val rate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
            val frames = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
            "${rate ?: "?"} Hz · ${frames ?: "?"} 帧/缓冲"
        }.getOrNull() ?: "—"

        return DeviceReport(
            model = model.ifBlank { "未知设备" },
            android = android,
            abi = abi.ifBlank { "—" },
            screen = screen,
            ram = ram,
            output = output,
            passthrough = passthroughSummary(context),
            decoders = decoderSummary(),
        )
    }

    /** Multichannel passthrough encodings the audio sink reports. */
    private fun passthroughSummary(context: Context): String = runCatching {
        val caps = AudioCapabilities.getCapabilities(context)
        val encodings = buildList {
            if (caps.supportsEncoding(AudioFormat.ENCODING_AC3)) add("AC3")
            if (caps.supportsEncoding(AudioFormat.ENCODING_E_AC3)) add("E-AC3")
            if (caps.supportsEncoding(AudioFormat.ENCODING_DTS)) add("DTS")
            if (caps.supportsEncoding(AudioFormat.ENCODING_DTS_HD)) add("DTS-HD")
            if (caps.supportsEncoding(AudioFormat.ENCODING_AC4)) add("AC4")
        }
        // With no multichannel encoding supported, a PCM-only note is shown rather than an empty
        // string.
        if (encodings.isEmpty()) "仅 PCM（无多声道直通）" else encodings.joinToString(" · ")
    }.getOrNull() ?: "—"

    /** Audio decoders split into hardware vs software counts. */
    private fun decoderSummary(): String = runCatching {
        // Keeps only decoders that handle at least one audio MIME type.
        val audio = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
            .filter { !it.isEncoder && it.supportedTypes.any { t -> t.startsWith("audio/") } }
        // The hardware flag only exists from API 29, so older releases use the codec name prefixes
        // instead.
        val hardware = if (Build.VERSION.SDK_INT >= 29) {
            audio.count { it.isHardwareAccelerated }
        } else {
            // Pre-Q has no flag; treat the Google/AOSP software codecs as software.
            audio.size - audio.count {
                it.name.startsWith("OMX.google", true) || it.name.startsWith("c2.android", true)
            }
        }
        "硬件 $hardware / 软件 ${audio.size - hardware}"
    }.getOrNull() ?: "—"
}
