/*
 * Gives every index of items the same null content type.
 */
package com.telnodex.ui.money

class InvoicesItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
