/*
 * Draws a settled invoice row that opens the invoice by id, numbered after the owing invoices:
 * with 3 owing, settled index 0 shows as 4.
 */
package com.telnodex.ui.money

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.telnodex.data.InvoiceView
import com.telnodex.ui.Reveal

class SettledInvoicesItemContent(
    private val items: List<InvoiceView>,
    private val owing: List<InvoiceView>,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val invoice = items[index]
        // Reveal gets the position within this list only, so it restarts at 1 while the shown
        // number continues.
        Reveal(index + 1) {
            val onClick = remember(onOpen, invoice) { { onOpen(invoice.id) } }
            // Numbering continues after the owing invoices
            InvoiceRow(invoice, owing.size + index + 1, onClick)
        }
    }
}
