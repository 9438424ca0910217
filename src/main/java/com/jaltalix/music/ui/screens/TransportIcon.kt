package com.jaltalix.music.ui.screens

/**
 * Reordering these constants changes their ordinal values.
 */
private enum class TransportIcon { Play, Pause, Prev, Next, Panel }
