/*
 * Draws one area row in a lazy list: invoke takes the option at the index, works out its title,
 * remote flag and selection, and sends taps to onPick.
 */
package com.telnodex.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telnodex.data.AreaOption

/** Row content for one area in the area sheet list. */
class AreaSheetItemContent(val items: List<AreaOption>, val selectedId: String?, val onPick:(AreaOption)->Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items, or this throws.
        val option = items[index]
        val title = option.name ?: "—"
        val remote = option.remote
        // A null selectedId selects only an option whose id is also null.
        val selected = option.id == selectedId
        AreaRow(
            title,
            remote,
            selected,
        ) { onPick(option) }
    }
}
