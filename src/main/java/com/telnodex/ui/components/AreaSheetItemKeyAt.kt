package com.telnodex.ui.components

import com.telnodex.data.AreaOption

/** Key of the area at the given index. */
class AreaSheetItemKeyAt(private val key: (AreaOption) -> Any, private val items:List<AreaOption>) : (Int) -> Any{
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
