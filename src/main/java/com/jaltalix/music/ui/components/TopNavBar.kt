/*
 * Draws the TV top navigation bar: a rounded pill holding one clickable segment per TopNavTab
 * entry, with the selected segment filled white. The outer Box reports whether focus is anywhere
 * inside the bar through LocalNavBarHasFocus and sends incoming focus to upEntryFocus, which is
 * attached to the selected segment. Each segment owns a FocusRequester, so D-pad left/right can
 * change the selection and then move focus to the new segment. When a title is given and the
 * NowPlaying segment is not selected, that segment shows the song title instead of its label. A
 * BeatAnalyzer drives this: EqBars reads its energy flow, and a per-frame loop reads beat pulses
 * into a flash value that tints the title and builds the gradients, including the border stops
 * from feathered.
 */
package com.jaltalix.music.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text
import com.jaltalix.music.media.BeatAnalyzer
import com.jaltalix.music.ui.navigation.LocalNavBarHasFocus
import com.jaltalix.music.ui.navigation.TopNavTab
import kotlinx.coroutines.launch
import kotlin.math.pow

/**
 * Three 2dp red bars in a 12dp row. Each bar's height mixes a slow wobble with the shared energy
 * punch. With no analyzer the energy is 0, so every bar rests near the 0.18 floor; the largest
 * wobble term is 0.72 × 0.28 ≈ 0.20.
 */
@Composable
private fun EqBars(beatAnalyzer: BeatAnalyzer?) {
    // A null analyzer falls back to a remembered constant 0f state, so the bars only wobble.
    val energy = beatAnalyzer?.energy?.collectAsState()
        ?: remember { mutableStateOf(0f) }
    val raw = energy.value.coerceIn(0f, 1f)
    // The 0.55 power lifts quiet levels before the 1.6 gain. For example, raw 0.25 gives 0.25^0.55
    // ≈ 0.467, and × 1.6 ≈ 0.75. Any raw level at or above about 0.43 saturates at 1.
    val punch = (raw.pow(0.55f) * 1.6f).coerceIn(0f, 1f)
    // A 55 ms linear tween smooths the jumps between energy samples without noticeably lagging the
    // beat.
    val punchAnim by animateFloatAsState(punch, animationSpec = tween(55, easing = LinearEasing), label = "eqPunch")

    // The three wobbles use different periods (430, 310 and 520 ms) and reverse on each cycle, so
    // the bars drift out of step. w2 runs from high to low, so it starts opposite the other two.
    val inf = rememberInfiniteTransition(label = "eq")
    val w1 by inf.animateFloat(0.30f, 0.70f, animationSpec = infiniteRepeatable(tween(430, easing = LinearEasing), RepeatMode.Reverse), label = "w1")
    val w2 by inf.animateFloat(0.65f, 0.28f, animationSpec = infiniteRepeatable(tween(310, easing = LinearEasing), RepeatMode.Reverse), label = "w2")
    val w3 by inf.animateFloat(0.38f, 0.72f, animationSpec = infiniteRepeatable(tween(520, easing = LinearEasing), RepeatMode.Reverse), label = "w3")

    Row(
        modifier = Modifier.height(12.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The height fraction is wobble × 0.28 + punch × 0.9, clamped to [0.18, 1]. With w1 = 0.5
        // and punch 0.75, that is 0.14 + 0.675 = 0.815, about 9.8dp of the 12dp row. A punch of
        // about 0.93 or higher fills the bar whatever the wobble.
        Box(
            modifier = Modifier
                .width(2.dp)
                .fillMaxHeight((w1 * 0.28f + punchAnim * 0.9f).coerceIn(0.18f, 1f))
                .clip(RoundedCornerShape(1.dp))
                .background(Color(0xFFFA233B)),
        )
        Box(
            modifier = Modifier
                .width(2.dp)
                .fillMaxHeight((w2 * 0.28f + punchAnim * 0.9f).coerceIn(0.18f, 1f))
                .clip(RoundedCornerShape(1.dp))
                .background(Color(0xFFFA233B)),
        )
        Box(
            modifier = Modifier
                .width(2.dp)
                .fillMaxHeight((w3 * 0.28f + punchAnim * 0.9f).coerceIn(0.18f, 1f))
                .clip(RoundedCornerShape(1.dp))
                .background(Color(0xFFFA233B)),
        )
    }
}

/**
 * Tab bar composable. selected decides which segment is white. onSelect is called both on click
 * and on D-pad left/right. upEntryFocus, when given, is attached to the selected segment so that
 * focus entering the bar lands there. isPlaying, nowPlayingTitle and beatAnalyzer only affect the
 * NowPlaying segment, and updateAvailable only affects the Settings segment.
 */
@Composable
@OptIn(ExperimentalTvMaterial3Api::class, ExperimentalComposeUiApi::class)
fun TopNavBar(
    selected: TopNavTab,
    onSelect: (TopNavTab) -> Unit,
    isPlaying: Boolean = false,
    nowPlayingTitle: String? = null,
    updateAvailable: Boolean = false,
    beatAnalyzer: BeatAnalyzer? = null,
    upEntryFocus: FocusRequester? = null,
    modifier: Modifier = Modifier,
) {
    var isFocused by remember { mutableStateOf(false) }
    // Expose focus presence up the tree to parent composables.
    val navBarHasFocus = LocalNavBarHasFocus.current
    // One requester per tab, in enum order, looked up by tabIndex. It is remembered so the same
    // instances stay attached across recompositions.
    val focusRequesters = remember { TopNavTab.entries.map { FocusRequester() } }
    // onKeyEvent cannot suspend, so the delayed focus move is launched in this composition-bound
    // scope.
    val scope = rememberCoroutineScope()

    Box(
        modifier = modifier
            .onFocusChanged {
                // hasFocus is true while any descendant holds focus, so the flag stays true while
                // focus moves between segments and turns false only when focus leaves the bar.
                isFocused = it.hasFocus
                navBarHasFocus.value = it.hasFocus
            }
            // Focus entering the bar lands on upEntryFocus (attached to the
            // selected tab) instead of the first descendant.
            .focusProperties {
                // When upEntryFocus is null, FocusRequester.Default keeps the normal focus search
                // on entry.
                enter = { upEntryFocus ?: FocusRequester.Default }
            }
            .fillMaxWidth()
            .background(Color(0xFF0A0A0A))
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A translucent dark pill. The inner Row overlays a faint white highlight that fades to
        // transparent halfway down, giving a glossy top edge.
        Surface(
            shape = RoundedCornerShape(50),
            colors = SurfaceDefaults.colors(containerColor = Color(0xE61C1C1E)),
        ) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(
                        Brush.verticalGradient(
                            0f to Color(0x14FFFFFF),
                            0.5f to Color.Transparent,
                        ),
                    )
                    .padding(horizontal = 6.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Enum order sets both the drawing order and the left/right neighbour used by the
                // key handler.
                TopNavTab.entries.forEachIndexed { tabIndex, tab ->
                    val isSelected = tab == selected
                    // Background and content colours cross-fade over 180 ms when the selection
                    // changes: white with black text when selected, transparent with grey text
                    // otherwise.
                    val bg by animateColorAsState(
                        targetValue = when {
                            isSelected -> Color.White
                            else -> Color.Transparent
                        },
                        animationSpec = tween(180),
                    )
                    val contentColor by animateColorAsState(
                        targetValue = when {
                            isSelected -> Color.Black
                            else -> Color(0xFF9A9A9A)
                        },
                        animationSpec = tween(180),
                    )
                    // When focused, the selected segment stays white and an unselected one turns
                    // dark grey, so focus and selection stay visually distinct.
                    Surface(
                        onClick = { onSelect(tab) },
                        modifier = Modifier
                            .focusRequester(focusRequesters[tabIndex])
                            .then(
                                if (tab == selected && upEntryFocus != null) {
                                    // A node can carry several requesters, so the selected segment
                                    // answers both to its own index and to upEntryFocus.
                                    Modifier.focusRequester(upEntryFocus)
                                } else {
                                    Modifier
                                },
                            )
                            // D-pad left/right selects the neighbouring tab and moves
                            // focus to it after a short delay.
                            .onKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                                // Only KeyDown is handled. Key-up and every other key pass through
                                // with false, so up/down still move focus out of the bar normally.
                                when (event.key) {
                                    Key.DirectionLeft, Key.DirectionRight -> {
                                        val delta = if (event.key == Key.DirectionLeft) -1 else 1
                                        // The index is clamped rather than wrapped. For example,
                                        // Left on index 0 gives 0, and nothing is selected.
                                        val nextIdx = (tabIndex + delta).coerceIn(
                                            0,
                                            TopNavTab.entries.lastIndex,
                                        )
                                        // At either end nextIdx equals tabIndex. No action is
                                        // taken, but the key is still consumed below, so focus
                                        // cannot slide sideways out of the bar.
                                        if (nextIdx != tabIndex) {
                                            // The selection changes at once. The focus move waits
                                            // about one frame (16 ms) so the recomposition
                                            // triggered by onSelect can run first.
                                            onSelect(TopNavTab.entries[nextIdx])
                                            scope.launch {
                                                kotlinx.coroutines.delay(16)
                                                // Any exception from requestFocus is dropped. In
                                                // that case the selection has already changed and
                                                // focus stays where it was.
                                                runCatching {
                                                    focusRequesters[nextIdx].requestFocus()
                                                }
                                            }
                                        }
                                        // Returning true for both arrows stops the default
                                        // horizontal focus search from also moving focus.
                                        true
                                    }
                                    else -> false
                                }
                            },
                        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = bg,
                            focusedContainerColor = if (isSelected) Color.White else Color(0xFF2C2C2E),
                        ),
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The live title replaces the icon and label only when NowPlaying is
                            // not selected and the title has visible text. Otherwise this segment
                            // draws its normal label.
                            if (tab == TopNavTab.NowPlaying && !isSelected && !nowPlayingTitle.isNullOrBlank()) {
                                // Live equalizer, beat flash and song name. beatFlash jumps
                                // to each new pulse's strength and decays per frame.
                                var beatFlash by remember { mutableFloatStateOf(0f) }
                                // The loop runs while this branch is composed and restarts if the
                                // analyzer instance changes. Leaving the branch cancels the loop
                                // and discards beatFlash, so the flash restarts at 0 when the
                                // branch comes back.
                                LaunchedEffect(beatAnalyzer) {
                                    var prevTs = 0L
                                    while (true) {
                                        // Waiting for a frame paces the loop at the display rate.
                                        // With a null analyzer, continue jumps back to this wait,
                                        // so the loop idles one frame at a time.
                                        withFrameNanos { }
                                        val pulse = beatAnalyzer?.peekBeatPulse() ?: continue
                                        // A changed timestamp marks a new pulse. Since prevTs
                                        // starts at 0, the first pulse peeked after the loop
                                        // starts counts as new unless its timestamp is 0.
                                        if (pulse.timestampMs != prevTs) {
                                            prevTs = pulse.timestampMs
                                            beatFlash = pulse.strength.coerceIn(0f, 1f)
                                        } else {
                                            // Decaying by 0.965 per frame takes a full flash of
                                            // 1.0 below 0.01 in about 129 frames, roughly 2.2 s at
                                            // 60 fps. It is then snapped to 0 so the flash > 0.01
                                            // checks switch off.
                                            beatFlash *= 0.965f
                                            if (beatFlash < 0.01f) beatFlash = 0f
                                        }
                                    }
                                }
                                // While playing, the bars and gradient effects are shown. While
                                // paused, only a plain title is shown, still brightened by any
                                // remaining flash.
                                if (isPlaying) {
                                    EqBars(beatAnalyzer = beatAnalyzer)
                                    val flash = beatFlash
                                    // summit and flashOut stretch the flash to place the gradient
                                    // stops. For example, flash 0.5 gives summit 0.75 and flashOut
                                    // 0.8. From flash 0.625 up, flashOut is 1.
                                    val summit = (flash * 1.5f).coerceIn(0f, 1f)
                                    val flashOut = (flash * 1.6f).coerceIn(0f, 1f)
                                    // This fill exists only while the flash is above 0.01; null
                                    // means no background. It runs from x = 600 back to x = 0 in
                                    // pixels, so it sweeps right to left.
                                    val chargeGrad = if (flash > 0.01f) Brush.linearGradient(
                                        colorStops = arrayOf(
                                            0f.coerceAtMost(summit) to Color.Transparent,
                                            summit to lerp(Color.White.copy(alpha = 0.08f), Color.White.copy(alpha = 0.95f), summit),
                                            flash to lerp(Color(0xFFFFC940), Color.White.copy(alpha = 0.95f), flash),
                                            flashOut to lerp(Color.White.copy(alpha = 0.06f), Color.White.copy(alpha = 0.9f), flash * 0.8f),
                                            1f to Color.Transparent,
                                        ),
                                        start = Offset(600f, 0f),
                                        end = Offset(0f, 20f),
                                    ) else null
                                    // The border gradient's end stops are feathered toward summit.
                                    // For example, summit 0.75 moves the first stop to 0.1875 and
                                    // the last to 0.9375.
                                    val nowPulseBorder = if (flash > 0.01f) {
                                        Brush.linearGradient(
                                            colorStops = arrayOf(
                                                feathered(0f, summit) to Color.White.copy(alpha = 0.5f),
                                                summit to lerp(Color(0xFFFFC940), Color.White.copy(alpha = 0.95f), summit),
                                                flash to lerp(Color(0xFFFFD866), Color.White.copy(alpha = 0.98f), flash),
                                                flashOut to lerp(Color.White.copy(alpha = 0.45f), Color.White.copy(alpha = 0.98f), flashOut),
                                                feathered(1f, summit) to Color.White.copy(alpha = 0.6f),
                                            ),
                                            start = Offset(24f, 0f),
                                            end = Offset(180f, 48f),
                                        )
                                    } else null
                                    // The text colour goes from amber at rest to white as flashOut
                                    // rises. At flash 0.5 it is 80% of the way to white.
                                    Text(
                                        nowPlayingTitle,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = lerp(Color(0xFFFFC940), Color.White, flashOut),
                                        fontWeight = FontWeight.SemiBold,
                                        fontSize = 10.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier
                                            .widthIn(max = 180.dp)
                                            .then(
                                                if (chargeGrad != null || nowPulseBorder != null) {
                                                    // Clip, fill, border and padding apply only while a
                                                    // flash is showing, so the title gains 6dp/2dp of
                                                    // padding during a pulse. The transparent brush
                                                    // covers the case of a border with no fill.
                                                    Modifier
                                                        .clip(RoundedCornerShape(6.dp))
                                                        .background(chargeGrad ?: Brush.linearGradient(listOf(Color.Transparent, Color.Transparent)))
                                                        .then(
                                                            if (nowPulseBorder != null) {
                                                                Modifier.border(1.dp, nowPulseBorder, RoundedCornerShape(6.dp))
                                                            } else Modifier,
                                                        )
                                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                                } else Modifier,
                                            ),
                                    )
                                } else {
                                    // Paused — show song name only, no EQ.
                                    val flash = beatFlash
                                    // The paused title fades from 75% to full white with the
                                    // decaying flash. It uses a larger 11sp size and a wider 220dp
                                    // limit, since no bars share the row.
                                    Text(
                                        nowPlayingTitle,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = lerp(Color.White.copy(alpha = 0.75f), Color.White, flash),
                                        fontSize = 11.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.widthIn(max = 220.dp),
                                    )
                                }
                            } else {
                                // Every tab uses the segment's content colour.
                                // The icon is optional, but the label is always drawn.
                                if (tab.icon != null) {
                                    // The icon has no content description; the label beside it
                                    // carries the meaning.
                                    Icon(
                                        imageVector = tab.icon,
                                        contentDescription = null,
                                        tint = contentColor,
                                        modifier = Modifier.size(14.dp),
                                    )
                                }
                                Text(
                                    text = tab.label,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = contentColor,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // The red dot marks an available update on Settings whether or not
                                // that segment is selected.
                                if (tab == TopNavTab.Settings && updateAvailable) {
                                    Box(
                                        modifier = Modifier
                                            .size(6.dp)
                                            .background(Color(0xFFFF3B30), shape = CircleShape),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Pulls an end stop ([edge], 0 or 1) a quarter of the way toward [summit], so the pulse border
 * fades in from its ends instead of starting at full strength.
 */
private fun feathered(edge: Float, summit: Float): Float = edge + (summit - edge) * 0.25f
