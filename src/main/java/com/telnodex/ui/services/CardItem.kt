package com.telnodex.ui.services

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import com.telnodex.data.ServiceCard
import com.telnodex.ui.Reveal

internal fun LazyListScope.cardItems(
    items: List<ServiceCard>,
    order: Map<String, Int>,
    ctaLabel: String,
    onPick: (ServiceCard) -> Unit,
) {
    // A card whose id is missing from order gets step 2, the same as an entry ranked 0.
    items(items) { s ->
        // Stagger the cards' reveal by their place in the order map.
        Reveal((order[s.id] ?: 0) + 2) {
            ServiceRow(s, ctaLabel) { onPick(s) }
        }
    }
}
