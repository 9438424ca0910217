// Stand-in for androidx.tv:tv-material3 (Surface, ClickableSurfaceDefaults, SurfaceDefaults), which no reachable
// registry serves. Only the members the app calls, handing on to androidx.compose.material3 and foundation.
package androidx.tv.material3

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/** Shape of a clickable [Surface]. */
class ClickableSurfaceShape internal constructor(internal val shape: Shape)

/** Container and content colours of a clickable [Surface], unfocused and focused. */
class ClickableSurfaceColors internal constructor(
    internal val containerColor: Color,
    internal val contentColor: Color,
    internal val focusedContainerColor: Color,
    internal val focusedContentColor: Color,
)

/** Scale of a clickable [Surface] while it is focused (1 otherwise). */
class ClickableSurfaceScale internal constructor(internal val focusedScale: Float)

/** Colours of a non-clickable [Surface]. */
class SurfaceColors internal constructor(internal val containerColor: Color, internal val contentColor: Color)

object ClickableSurfaceDefaults {
    @ReadOnlyComposable
    @Composable
    fun shape(shape: Shape = MaterialTheme.shapes.medium) = ClickableSurfaceShape(shape)

    @ReadOnlyComposable
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surface,
        contentColor: Color = contentColorFor(containerColor),
        focusedContainerColor: Color = MaterialTheme.colorScheme.inverseSurface,
        focusedContentColor: Color = contentColorFor(focusedContainerColor),
    ) = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)

    fun scale(focusedScale: Float = 1.1f) = ClickableSurfaceScale(focusedScale)
}

object SurfaceDefaults {
    @ReadOnlyComposable
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surface,
        contentColor: Color = contentColorFor(containerColor),
    ) = SurfaceColors(containerColor, contentColor)
}

/** A box drawn in [colors] and clipped to [shape]; its content gets [SurfaceColors.contentColor]. */
@Composable
fun Surface(
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    colors: SurfaceColors = SurfaceDefaults.colors(),
    content: @Composable BoxScope.() -> Unit,
) {
    CompositionLocalProvider(LocalContentColor provides colors.contentColor) {
        Box(modifier.clip(shape).background(colors.containerColor), propagateMinConstraints = true, content = content)
    }
}

/**
 * A focusable surface: focus switches it to the focused colours and scale; D-pad center / Enter released
 * (or a tap) calls [onClick]; the key held until it repeats (or a long press) calls [onLongClick] instead.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    content: @Composable BoxScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val currentScale by animateFloatAsState(if (focused) scale.focusedScale else 1f, label = "surfaceScale")
    var longPressed by remember { mutableStateOf(false) }
    CompositionLocalProvider(LocalContentColor provides if (focused) colors.focusedContentColor else colors.contentColor) {
        Box(
            modifier
                .graphicsLayer { scaleX = currentScale; scaleY = currentScale }
                .clip(shape.shape)
                .background(if (focused) colors.focusedContainerColor else colors.containerColor)
                // Handles the select keys itself (only while this surface, not a child, has focus) so a held key
                // gives one long click and no click on release.
                .onPreviewKeyEvent { e ->
                    if (!focused || (e.key != Key.DirectionCenter && e.key != Key.Enter && e.key != Key.NumPadEnter)) {
                        return@onPreviewKeyEvent false
                    }
                    if (e.type == KeyEventType.KeyDown && e.nativeKeyEvent.repeatCount == 1 && onLongClick != null) {
                        longPressed = true
                        onLongClick()
                    } else if (e.type == KeyEventType.KeyUp) {
                        if (longPressed) longPressed = false else onClick()
                    }
                    true
                }
                .combinedClickable(interactionSource, indication = null, onLongClick = onLongClick, onClick = onClick),
            propagateMinConstraints = true,
            content = content,
        )
    }
}
