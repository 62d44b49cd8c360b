/*
 * Turns an item contentType function into an index one; out-of-range indexes throw.
 */
package com.telnodex.ui.booking

import com.telnodex.data.DayAvailability

class DayContentTypeAt(
    private val contentType: (item: Any) -> Any?,
    private val items: List<DayAvailability>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
