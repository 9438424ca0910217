package com.jaltalix.music.ui.screens

private class IndexedItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Returns null for every index, so all items share one content type.
     */
    override fun invoke(index: Int): Any? {
        // The item is read only for the index check; items have no content type.
        items[index]
        return null
    }
}
