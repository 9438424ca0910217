/*
 * Enumerates five transport icon kinds, so callers can pick an icon by value.
 */
package com.jaltalix.music.ui.screens

enum class TransportIcon { Play, Pause, Prev, Next, Panel }
