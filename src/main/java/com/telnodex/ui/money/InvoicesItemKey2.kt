package com.telnodex.ui.money

/**
 * Pairs index with its item for key; throws past the end.
 */
class InvoicesItemKey2(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(index, items[index])
}
