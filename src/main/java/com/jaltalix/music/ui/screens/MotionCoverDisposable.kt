/*
 * Disposable effect result that detaches the lifecycle observer and releases the ExoPlayer when
 * the effect leaves composition.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

class MotionCoverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val exo: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        // Removed before the release, so the observer sees no later lifecycle events.
        lifecycleOwner.lifecycle.removeObserver(observer)
        exo.release()
    }
}
