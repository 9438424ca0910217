/*
 * A click handler that removes the captured song, by its id, from the selected list through the
 * view model.
 */
package com.jaltalix.music.ui.screens

import com.jaltalix.music.data.model.Song
import com.jaltalix.music.ui.viewmodel.LibraryViewModel

internal class RemoveFromSelectedAction(
    private val vm: LibraryViewModel,
    private val song: Song,
) : () -> Unit {
    override fun invoke() = vm.removeFromSelected(song.id)
}
