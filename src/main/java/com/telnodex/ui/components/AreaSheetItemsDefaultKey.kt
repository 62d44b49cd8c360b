package com.telnodex.ui.components

/**
 * Default content type for area rows: none.
 */
object AreaSheetItemsDefaultKey : (Any?) -> Any?{
    /**
     * Ignores its argument, so every row gets null.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
