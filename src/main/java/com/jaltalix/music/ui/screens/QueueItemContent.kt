/*
 * Renders one playback-queue row in two forms: a plain layout inside a box, and a focusable TV
 * surface that can jump to a song or reorder it with the D-pad. In the surface form, the row's
 * absolute queue index is derived from its offset after the playing song. A shared movingIdx state
 * marks which row is being reordered, and a key handler asks onMove to swap that row with a
 * neighbour, then moves the marker to the new index. A long press sets movingIdx, Up/Down shifts
 * it, and a click while moving clears it.
 */
package com.jaltalix.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import com.jaltalix.music.data.model.Song

/**
 * Row content of a queue entry: position (or a drag handle while moving),
 * title and artist, and the duration.
 */
@Composable
internal fun BoxScope.QueueItemContent(
    isMoving: Boolean,
    idx: Int,
    isCurrent: Boolean,
    song: Song,
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // idx is zero-based, so the shown number is one higher; while moving, the number is
        // replaced by a handle glyph.
        val ordinalLabel = if (isMoving) "⠿" else (idx + 1).toString()
        Text(
            text = ordinalLabel,
            fontSize = 11.sp,
            color = if (isMoving || isCurrent) Color(0xFFFA233B) else Color(0xFFAAAAAA),
            modifier = Modifier.width(20.dp),
        )

        // Weight 1 lets the title column take all the width left between the fixed 20dp ordinal
        // and the duration.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = song.title + if (song.isMusicVideo) " (MV)" else "",
                fontSize = 13.sp,
                color = if (isCurrent || isMoving) Color.White else Color(0xFFDDDDDD),
                fontWeight = if (isCurrent) FontWeight.Medium else FontWeight.Normal,
                maxLines = 1,
            )
            Text(
                text = song.artistName,
                fontSize = 11.sp,
                color = Color(0xFFAAAAAA),
                maxLines = 1,
            )
        }

        Text(
            text = song.durationFormatted,
            fontSize = 11.sp,
            color = Color(0xFFAAAAAA),
        )
    }
}

/**
 * 播放队列单行：
 * - 普通态：中心 = 直接跳播；向左移动焦点到 [leftFocus]
 * - 移动态（[movingIdx] == idx）：高亮 + ⇅ 图标；
 *   方向键上下 = 交换当前行与上/下行；中心 = 确认退出
 * - 长按进入移动模式（第一行除外）
 */
@Composable
internal fun QueueItemContent(
    rel: Int,
    currentIndex: Int,
    visibleQueue: List<Song>,
    movingIdx: MutableState<Int?>,
    firstRowFocus: FocusRequester?,
    leftFocus: FocusRequester?,
    onSelect: (Int) -> Unit,
    onMove: (from: Int, to: Int) -> Unit,
    queue: List<Song>,
    userQueue: List<Song>,
) {
    // visibleQueue starts right after the playing song, so rel is shifted past currentIndex to get
    // the absolute queue index; e.g. currentIndex 4 and rel 0 give idx 5, shown as "6.".
    val idx = currentIndex + 1 + rel
    val song = visibleQueue[rel]
    val isCurrent = false

    // Every row reads the same movingIdx, so setting it to another index moves the highlight and
    // the key handling to that row.
    val moving = movingIdx.value == idx

    // 移动模式下处理上下方向键：交换当前行和目标行
    val moveModifier = if (moving) {
        // The handler reads movingIdx when the event arrives instead of capturing it, so it is
        // only rebuilt when currentIndex, onMove or queue change.
        val onMovingKey = remember(currentIndex, onMove, queue) {
            { event: KeyEvent ->
                val from = movingIdx.value
                // Key-up events, and events arriving after the move was ended, are left unhandled.
                if (from == null || event.type != KeyEventType.KeyDown) {
                    false
                } else {
                    val to = when (event.key) {
                        Key.DirectionUp -> from - 1
                        Key.DirectionDown -> from + 1
                        else -> null
                    }
                    // Keys other than Up/Down return false, so the center key still reaches the
                    // Surface's onClick, which ends the move.
                    if (to == null) {
                        false
                    } else {
                        // 不越过正在播放的歌曲，也不越过队尾
                        if (to > currentIndex && to < queue.size) {
                            onMove(from, to)
                            // The marker follows the song to its new index, so the next Up/Down
                            // moves the same song again.
                            movingIdx.value = to
                        }
                        // Up/Down are consumed even when the move is refused, so focus stays on
                        // the moving row; e.g. with currentIndex 4, Up on index 5 targets 4, which
                        // is rejected.
                        true
                    }
                }
            }
        }
        Modifier.onKeyEvent(onMovingKey)
    } else Modifier

    val baseShape = RoundedCornerShape(6.dp)
    // The long-press handler refuses rel 0, so the song right after the playing one cannot start a
    // move itself, though another row can still be moved into its slot, since index currentIndex +
    // 1 passes the bound check.
    Surface(
        onClick = {
            if (movingIdx.value == idx) {
                // 已在移动中，中心键 = 退出
                movingIdx.value = null
            } else {
                // onSelect receives the absolute queue index, not the offset within visibleQueue.
                onSelect(idx)
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .then(if (moving) moveModifier else Modifier)
            .then(if (leftFocus != null) Modifier.focusProperties { left = leftFocus } else Modifier)
            // ★ 队列第一行挂上 firstRowFocus（前提是用户队列为空）
            .then(
                if (rel == 0 && userQueue.isEmpty() && firstRowFocus != null) Modifier.focusRequester(firstRowFocus) else Modifier
            ),
        onLongClick = {
            // 进入移动模式（第一行除外）
            // 让按住中心键 / 长按触发也能拖动
            if (rel > 0) movingIdx.value = idx
        },
        shape = ClickableSurfaceDefaults.shape(shape = baseShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (moving) Color(0x44FA233B) else Color.Transparent,
            focusedContainerColor = if (moving) Color(0x55FA233B) else Color(0x33FFFFFF),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The prefix shows a move glyph instead of the one-based number while this row is
            // being moved.
            Text(
                text = if (moving) "⇅" else "${idx + 1}.",
                fontSize = 13.sp,
                color = when {
                    moving -> Color(0xFFF8B200)
                    isCurrent -> Color(0xFFF8B200)
                    else -> Color(0xFFE8E9ED)
                },
            )
            Spacer(Modifier.width(12.dp))
            Column {
                // Title and artist are each cut to one line with an ellipsis.
                Text(
                    text = song.title,
                    maxLines = 1,
                    fontSize = 13.sp,
                    color = if (isCurrent) Color(0xFFF8B200) else Color(0xFFE8E9ED),
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = song.artistName,
                    maxLines = 1,
                    fontSize = 11.sp,
                    color = Color(0xFF8B9098),
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
