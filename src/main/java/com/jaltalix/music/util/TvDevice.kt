/*
 * Declares top-level string constants used to choose a remote-control mode.
 */
package com.jaltalix.music.util

/** 遥控模式取值：auto、firetv、googletv。 */
const val REMOTE_AUTO = "auto"
const val REMOTE_FIRE = "firetv"
const val REMOTE_GOOGLE = "googletv"
