package com.telnodex.ui.components

import com.telnodex.data.AreaOption

/** Content type of the area at the given index. */
class AreaSheetItemContentTypeAt(private val contentType: (AreaOption) -> Any?, private val items: List<AreaOption>) : (Int) -> Any? {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
