package com.telnodex.ui.home

/** Maps an item index to its key through the given key function. */
internal class ItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The key function gets both index and item; out-of-range indices throw.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
