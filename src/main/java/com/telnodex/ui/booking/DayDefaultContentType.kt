package com.telnodex.ui.booking

// The default contentType of items(): always null, whatever the item.
object DayDefaultContentType : (Any) -> Any? {
    /**
     * A null type for every item puts all day items into one shared type.
     */
    override fun invoke(item: Any): Any? = null
}
