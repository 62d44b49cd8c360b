/*
 * Adds one chip per pair to a lazy list; a tap stores that chip's name in categoryState.
 */
package com.telnodex.ui.services

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

import com.telnodex.ui.components.Chip

// Category chips labelled "name count"; tapping one picks that category.
internal fun LazyListScope.chipItems(
    items: List<Pair<String, Int>>,
    picked: String?,
    categoryState: MutableState<String?>,
) {
    items(items) { (name, count) ->
        val label = "$name $count"
        // Chips are compared by name only, so a null picked leaves all chips off.
        val isOn = picked == name
        Chip(label, isOn) {
            categoryState.value = name
        }
    }
}
