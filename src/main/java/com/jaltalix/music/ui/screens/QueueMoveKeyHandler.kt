/*
 * Handles D-pad keys for a queue item in move mode, as a function object that can be passed
 * straight to onKeyEvent. Up and Down shift the item one place through onMove and update
 * movingIndex to match; Enter ends the move by clearing it.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.jaltalix.music.data.model.Song

/**
 * Moves the selected queue item with the D-pad. Moving up is coerced to
 * stay after the currently playing index; Enter ends the move.
 */
internal class QueueMoveKeyHandler(
    private val movingIndex: MutableState<Int?>,
    private val currentIndex: Int,
    private val queue: List<Song>,
    private val onMove: (from: Int, to: Int) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events act, and movingIndex must be non-null whenever a handled key
        // arrives, because the branches unwrap it with !!.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionUp -> {
                // The target is clamped to the slot after the playing song; e.g. currentIndex 4
                // and movingIndex 5 give 5, so nothing moves but the key is still consumed.
                val targetIdx = (movingIndex.value!! - 1).coerceAtLeast(currentIndex + 1)
                if (targetIdx != movingIndex.value) {
                    onMove(movingIndex.value!!, targetIdx)
                    movingIndex.value = targetIdx
                }
                true
            }

            Key.DirectionDown -> {
                // The target is clamped to the last queue slot, so Down on the final item changes
                // nothing.
                val targetIdx = (movingIndex.value!! + 1).coerceAtMost(queue.lastIndex)
                if (targetIdx != movingIndex.value) {
                    onMove(movingIndex.value!!, targetIdx)
                    movingIndex.value = targetIdx
                }
                true
            }

            Key.Enter -> {
                movingIndex.value = null
                true
            }

            else -> false
        }
    }
}
