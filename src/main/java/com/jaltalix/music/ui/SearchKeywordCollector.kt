/*
 * Switches to the Search tab for each non-null emitted keyword, clearing the pending keyword
 * first; the keyword text itself is not passed on, and null does nothing.
 */
package com.jaltalix.music.ui

import androidx.navigation.NavHostController
import com.jaltalix.music.ui.navigation.TopNavTab
import com.jaltalix.music.ui.viewmodel.NavigationViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class SearchKeywordCollector(
    private val navVm: NavigationViewModel,
    private val navController: NavHostController,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            navVm.consumeSearchKeyword()
            navController.navigateTab(TopNavTab.Search)
        }
    }
}
