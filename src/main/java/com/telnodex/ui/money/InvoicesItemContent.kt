/*
 * Draws the invoice at a lazy-list index as a clickable row that opens it by id, numbered from 1.
 */
package com.telnodex.ui.money

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.telnodex.data.InvoiceView
import com.telnodex.ui.Reveal

class InvoicesItemContent(
    private val items: List<InvoiceView>,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val invoice = items[index]
        Reveal(index + 1) {
            // Keyed on onOpen and invoice, the handler stays the same across recompositions until
            // either changes.
            val onClick = remember(onOpen, invoice) { { onOpen(invoice.id) } }
            InvoiceRow(invoice, index + 1, onClick)
        }
    }
}
