package com.jaltalix.music.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds one call's arguments so each invoke with a Composer and an Int reruns TransportButton
 * with these same values.
 */
class TransportButtonRerun(
    val icon : TransportIcon,
    val onClick : () -> Unit,
    val enabled : Boolean,
    val active : Boolean,
    val onLongClick : () -> Unit,
    val onAltClick : () -> Unit,
    val modifier : Modifier,
    val changed : Int,
    val changed1 : Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int): Unit {
        return rerunTransportButton(icon, onClick, enabled, active, onLongClick, onAltClick, modifier, changed, changed1, composer, force)
    }
}
