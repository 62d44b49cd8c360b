/*
 * Looks up items[i] and returns the contentType function's result for that service.
 */
package com.telnodex.ui.booking

import com.telnodex.data.ServiceCard

class ServiceContentTypeAt(
    private val contentType: (item: Any) -> Any?,
    private val items: List<ServiceCard>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
