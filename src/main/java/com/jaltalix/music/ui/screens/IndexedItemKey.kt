/*
 * Builds a lazy-list key for an index by passing that index and its item to the supplied key
 * function.
 */
package com.jaltalix.music.ui.screens

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
