package com.telnodex.ui.money

import androidx.lifecycle.viewModelScope
import com.telnodex.data.Api
import com.telnodex.data.InvoiceView
import com.telnodex.data.Outcome
import com.telnodex.data.PaymentLine
import com.telnodex.data.Repo
import com.telnodex.ui.LoadingViewModel
import com.telnodex.ui.failureText
import com.telnodex.ui.offlineText
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Loads an invoice and fetches the receipt PDFs of its payments.
 */
class InvoiceDetailViewModel(
    repo: Repo,
    private val id: String,
) : LoadingViewModel<InvoiceView>(repo) {

    override suspend fun fetch(api: Api) = api.invoice(id)

    /** A fetched receipt PDF and the name to print it under. */
    class Receipt(val name: String, val pdf: ByteArray)

    /** The payment id whose receipt is being fetched, `null` when idle. */
    private val _printing = MutableStateFlow<String?>(null)
    val printing: StateFlow<String?> = _printing.asStateFlow()

    /** Arabic text for a receipt fetch that failed. */
    private val _printError = MutableStateFlow<String?>(null)
    val printError: StateFlow<String?> = _printError.asStateFlow()

    /** The in-flight receipt fetch, tracked so [leave] can cancel it. */
    private var fetching: Job? = null

    /** A fetched receipt the screen has not handed to the printer yet; cleared via [printed]. */
    private val _ready = MutableStateFlow<Receipt?>(null)
    val ready: StateFlow<Receipt?> = _ready.asStateFlow()

    /** Fetch the receipt for [payment]. */
    fun receipt(payment: PaymentLine) {
        val paymentId = payment.id ?: return
        // Only one receipt fetch runs at a time. Taps on other payments are ignored until it ends.
        if (_printing.value != null) return
        // Set before the launch so that a second call sees the busy state at once.
        _printing.value = paymentId
        _printError.value = null
        fetching = viewModelScope.launch {
            when (val out = repo.guarded { it.receipt(paymentId) }) {
                is Outcome.Ok -> _ready.value =
                    Receipt("receipt-${payment.number ?: paymentId}", out.value)
                is Outcome.Failure -> _printError.value =
                    failureText(out.code, out.message)
                Outcome.Offline -> _printError.value = offlineText()
                Outcome.Unauthorized -> _printError.value = "انتهت الجلسة."
            }
            // Cleared after every outcome so the next receipt can be requested.
            _printing.value = null
        }
    }

    /** Marks the ready receipt as handed off. */
    fun printed() {
        _ready.value = null
    }

    /**
     * Cancels any in-flight receipt fetch and clears derived state when the
     * screen goes away.
     */
    fun leave() {
        // A cancelled fetch never reaches the reset after its result, so printing is cleared here
        // instead.
        fetching?.cancel()
        fetching = null
        _printing.value = null
        _ready.value = null
        _printError.value = null
    }
}
