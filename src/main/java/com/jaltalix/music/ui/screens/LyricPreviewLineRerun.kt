package com.jaltalix.music.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontFamily
import com.jaltalix.music.data.model.LyricLine

/**
 * Stores the arguments of one rerunLyricPreviewLine call. `$changed` sits between size1 and family
 * and is forwarded in that same position, so keep this order.
 */
class LyricPreviewLineRerun(
    val line : LyricLine,
    val isActive : Boolean,
    val isPast : Boolean,
    val onClick : () -> Unit,
    val onLongClick : () -> Unit,
    val fontScale : Float,
    val lineGap : Float,
    val changed : Int,
    val family : FontFamily,
    val color : Long,
    val requester : FocusRequester,
    val changed1 : Int,
    val changed2 : Int,
    val changed3 : Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int): Unit {
        return rerunLyricPreviewLine(
            line,
            isActive,
            isPast,
            onClick,
            onLongClick,
            fontScale,
            lineGap,
            changed,
            family,
            color,
            requester,
            changed1,
            changed2,
            changed3,
            composer,
            force
        )
    }
}
