/*
 * Supplies the invoice list to LoadingViewModel by returning whatever Outcome api.invoices()
 * yields; repo goes straight to the superclass.
 */
package com.telnodex.ui.money

import com.telnodex.data.Api
import com.telnodex.data.InvoiceView
import com.telnodex.data.Outcome
import com.telnodex.data.Repo
import com.telnodex.ui.LoadingViewModel

class InvoicesViewModel(repo: Repo) : LoadingViewModel<List<InvoiceView>>(repo) {
    override suspend fun fetch(api: Api): Outcome<List<InvoiceView>> = api.invoices()
}
