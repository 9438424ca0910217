package com.jaltalix.music.ui.components

import android.view.TextureView
import android.view.ViewGroup
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import kotlinx.coroutines.delay

/**
 * Renders a looping, muted video clip for [url]. Nothing is shown until playback has been
 * requested for a while and the first frame has been rendered; the clip then fades in.
 */
@Composable
fun MotionArtwork(
    url: String,
    play: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    var playDebounced by remember(url) { mutableStateOf(false) }
    // Keyed like the player below, so each new player starts hidden until its own first frame.
    var ready by remember(url, playDebounced) { mutableStateOf(false) }

    // Only put a decoder to work once play has stayed requested for a second. A request
    // that is cancelled before this delay therefore never reaches ExoPlayer construction.
    LaunchedEffect(url, play) {
        if (play) {
            // Cancelled if url or play changes within this second, so playDebounced is never set
            // for that request.
            delay(1_000)
            playDebounced = true
        } else {
            playDebounced = false
        }
    }

    // The player is limited to 480x480 and 1.2 Mbps video.
    val exo = remember(url, playDebounced) {
        if (playDebounced) {
            val trackSelector = DefaultTrackSelector(context).apply {
                setParameters(
                    buildUponParameters()
                        .setMaxVideoSize(480, 480)
                        .setMaxVideoBitrate(1_200_000)
                        .build(),
                )
            }
            ExoPlayer
                .Builder(context)
                .setTrackSelector(trackSelector)
                .build().apply {
                setMediaItem(MediaItem.fromUri(url))
                repeatMode = Player.REPEAT_MODE_ALL
                volume = 0f
                playWhenReady = true
                prepare()
            }
        } else null
    }

    // Runs when exo is replaced or leaves composition, so each player is released exactly once.
    DisposableEffect(exo) {
        onDispose { exo?.release() }
    }
    DisposableEffect(exo) {
        val listener = object : Player.Listener {
            override fun onRenderedFirstFrame() { ready = true }
        }
        exo?.addListener(listener)
        onDispose { exo?.removeListener(listener) }
    }

    // Needs both flags, so the clip fades out over 320 ms as soon as playback is no longer
    // requested.
    val alpha by animateFloatAsState(
        targetValue = if (ready && playDebounced) 1f else 0f,
        animationSpec = tween(320),
        label = "motionArt",
    )

    // Effects above are registered before this return, so a null player still gets its cleanup.
    val player = exo ?: return
    AndroidView(
        factory = { ctx ->
            TextureView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // update re-attaches the current player if the view outlives an earlier one.
                player.setVideoTextureView(this)
            }
        },
        modifier = modifier.graphicsLayer { this.alpha = alpha },
        update = { view -> player.setVideoTextureView(view) },
    )
}
