package com.telnodex.ui.components

/**
 * Default content type for area rows: none.
 */
object AreaSheetItemsDefaultContentType : (Any?) -> Any?{
    /**
     * Ignores its argument, so every row gets null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
