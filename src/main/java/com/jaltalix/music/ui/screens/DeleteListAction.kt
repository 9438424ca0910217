/*
 * A click handler that deletes the captured list by id through the view model, doing nothing for
 * system lists.
 */
package com.jaltalix.music.ui.screens

import com.jaltalix.music.data.store.LocalList
import com.jaltalix.music.ui.viewmodel.LibraryViewModel

internal class DeleteListAction(
    private val list: LocalList,
    private val vm: LibraryViewModel,
) : () -> Unit {
    override fun invoke() {
        if (!list.system) vm.deleteList(list.id)
    }
}
