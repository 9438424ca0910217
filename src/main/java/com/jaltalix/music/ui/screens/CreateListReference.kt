/*
 * A reusable no-argument click handler that asks the view model to create a list.
 */
package com.jaltalix.music.ui.screens

import com.jaltalix.music.ui.viewmodel.LibraryViewModel

internal class CreateListReference(
    private val vm: LibraryViewModel,
) : () -> Unit {
    override fun invoke() = vm.createList()
}
