/*
 * Returns key(items[i]) for index i; any index outside items throws.
 */
package com.telnodex.ui.booking

import com.telnodex.data.ServiceCard

// Index (Int) → key lambda.
class ServiceKeyAt(
    private val key: (item: Any) -> Any,
    private val items: List<ServiceCard>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
