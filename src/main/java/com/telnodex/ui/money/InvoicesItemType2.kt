package com.telnodex.ui.money

class InvoicesItemType2(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Every item gets the same null type.
     */
    override fun invoke(index: Int): Any? {
        // Read only to throw on a bad index.
        items[index]
        return null
    }
}
