package com.jaltalix.music.util

/**
 * Every field is ready-to-show text, and "—" marks a value that could not be read.
 */
data class DeviceReport(
    val model: String,        // e.g. "Asus Odin 2"
    val android: String,      // e.g. "Android 12（API 31）"
    val abi: String,          // e.g. "arm64-v8a"
    val screen: String,       // e.g. "1080×2340 px · 420 dpi · 411.42856×891.4286 dp"
    val ram: String,          // e.g. "8.0 GB（可用 3.2 GB）"
    val output: String,       // e.g. "48000 Hz · 240 帧/缓冲"
    val passthrough: String,  // e.g. "AC3 · E-AC3 · DTS"
    val decoders: String,     // e.g. "硬件 28 / 软件 6"
)
