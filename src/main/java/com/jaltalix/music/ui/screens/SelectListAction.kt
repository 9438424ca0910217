/*
 * A click handler that makes the captured list the selected one in the view model, by its id.
 */
package com.jaltalix.music.ui.screens

import com.jaltalix.music.data.store.LocalList
import com.jaltalix.music.ui.viewmodel.LibraryViewModel

private class SelectListAction(
    private val vm: LibraryViewModel,
    private val list: LocalList,
) : () -> Unit {
    override fun invoke() = vm.select(list.id)
}
