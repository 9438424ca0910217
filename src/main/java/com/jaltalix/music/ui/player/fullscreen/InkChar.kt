/*
 * Holds one character string with its start and end times in milliseconds.
 */
package com.jaltalix.music.ui.player.fullscreen

internal class InkChar(val ch: String, val startMs: Long, val endMs: Long)
