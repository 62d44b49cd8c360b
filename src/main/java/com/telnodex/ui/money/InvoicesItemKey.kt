/*
 * Builds a lazy-list item key by passing each index and its item to key.
 */
package com.telnodex.ui.money

class InvoicesItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(index, items[index])
}
