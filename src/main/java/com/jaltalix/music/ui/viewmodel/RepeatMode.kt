/*
 * Three repeat modes; toggleRepeat cycles Off, One, All, Off.
 */
package com.jaltalix.music.ui.viewmodel

enum class RepeatMode { Off, One, All }
