package com.jaltalix.music.ui.collection

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

/**
 * Makes a track row a focus stop: it gets a light background while focused, Enter / D-pad center
 * (or a click) calls [onSelect], and D-pad up calls [onUp] instead of moving focus when one is given.
 */
fun Modifier.rowFocusable(onSelect: () -> Unit, onUp: (() -> Unit)? = null): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    this
        .clip(RoundedCornerShape(8.dp))
        .background(if (focused) Color.White.copy(alpha = 0.14f) else Color.Transparent)
        .onFocusChanged { focused = it.isFocused }
        .onKeyEvent { ev ->
            if (onUp != null && ev.type == KeyEventType.KeyDown && ev.key == Key.DirectionUp) { onUp(); true } else false
        }
        .clickable(onClick = onSelect)
}
