/*
 * Loads a client's invoices through a view model built on the given repo, and draws one screen for
 * the busy, failed and ready states. When the data is ready, owingFirst splits the list into owed
 * and settled halves, and all balances are summed for a header card. A lazy column then shows the
 * owed rows first and the settled rows after them, sometimes behind a foldable line. The fold's
 * open flag is kept in saveable state, and the row and badge composables below draw each invoice's
 * three figures and its settlement state.
 */
package com.telnodex.ui.money

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telnodex.data.InvoiceView
import com.telnodex.data.Repo
import com.telnodex.ui.Load
import com.telnodex.ui.Reveal
import com.telnodex.ui.longDate
import com.telnodex.ui.money
import com.telnodex.ui.rememberCountUp
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.FoldLine
import com.telnodex.ui.components.Failed
import com.telnodex.ui.components.Loading
import com.telnodex.ui.components.RowNumber
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.citrusPale
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.settled as settledColor
import com.telnodex.ui.theme.settledPale
import com.telnodex.ui.theme.squeegee

/**
 * The client's invoices as a single scroll: the total still owed leads, then
 * the outstanding invoices, then the settled ones, which sit behind a fold
 * while anything is still outstanding. Each line shows the service, the
 * invoice number, the three figures, and the matching settlement badge.
 */
@Composable
fun InvoicesScreen(repo: Repo, onOpen: (id: String) -> Unit) {
    // The factory lambda creates the view model once per owner scope, so a different repo passed
    // on a later recomposition is not picked up.
    val model: InvoicesViewModel = viewModel { InvoicesViewModel(repo) }
    val state by model.state.collectAsState()
    // Because the key is Unit, the load runs once when the screen enters composition; after that,
    // only the retry action below reloads.
    LaunchedEffect(Unit) { model.load() }

    when (val load = state) {
        is Load.Busy -> Loading()
        is Load.Broken -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Retry reruns the same load, and the failure's offline flag is passed through to
            // Failed.
            Failed(load.message, offline = load.offline) { model.load() }
        }
        is Load.Ready -> {
            val invoices = load.value
            // A missing balance counts as zero and every balance is added, negatives included, so
            // balances of 50, null and 20 give a total of 70.
            val total = invoices.sumOf { i -> i.balance ?: 0.0 }
            // The owed half comes first because partition puts matching items in the first element
            // of its Pair.
            val (outstanding, settled) = owingFirst(invoices)
            // Settled invoices sit behind a fold while any are outstanding.
            val showSettled = rememberSaveable { mutableStateOf(false) }
            // The fold line appears only when both halves have rows; if nothing is owed, or
            // nothing is settled, no fold is drawn.
            val foldSettled = outstanding.isNotEmpty() && settled.isNotEmpty()
            // With no fold, the settled rows always show; with a fold, they follow the saved
            // toggle, which starts closed.
            val settledOpen = !foldSettled || showSettled.value
            Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                // The running total leads, and stays with the screen.
                if (invoices.isNotEmpty()) {
                    Box(
                        Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The header sits outside the lazy column so it does not scroll away with
                        // the rows, and it is given the count of owed invoices rather than of all
                        // invoices.
                        Reveal(0) { OutstandingCard(total, outstanding.size) }
                    }
                }
                // weight(1f) lets the list take whatever height is left below the header inside
                // the column.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // An empty list shows one placeholder item instead of both halves, and the
                    // header card above is skipped too.
                    if (invoices.isEmpty()) item(content = ComposableSingletonsInvoicesScreenKt.noInvoices)
                    else {
                        // The outstanding work leads, top to bottom: nothing
                        // the client still owes hides below what is settled.
                        items(outstanding.size, InvoicesItemKey({ _, i -> (i as InvoiceView).id }, outstanding), InvoicesItemType(outstanding)) {
                            with(InvoicesItemContent(outstanding, onOpen)) { invoke(it) }
                        }
                        // The fold item has a fixed string key, so it keeps its identity across
                        // recompositions.
                        if (foldSettled) {
                            item(key = "paid") {
                                // The trailing figure sums the settled invoices' prices, counting
                                // a null price as zero, rather than their balances.
                                FoldLine(
                                    title = "فواتير مسددة",
                                    count = settled.size,
                                    open = settledOpen,
                                    onToggle = { showSettled.value = !showSettled.value },
                                    trailing = money(settled.sumOf { i -> i.price ?: 0.0 }),
                                    sumColor = settledColor,
                                )
                            }
                        }
                        if (settledOpen) {
                            // Settled rows use the same id-based keys as the owed rows, and their
                            // content also receives the outstanding list.
                            items(settled.size, InvoicesItemKey({ _, i -> (i as InvoiceView).id }, settled), InvoicesItemType(settled)) {
                                with(SettledInvoicesItemContent(settled, outstanding, onOpen)) { invoke(it) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Splits the invoices into those with a balance still owed and the rest,
 * keeping their order within each half.
 */
fun owingFirst(
    invoices: List<InvoiceView>,
): Pair<List<InvoiceView>, List<InvoiceView>> {
    // A balance above zero marks an invoice as owed; null, zero and negative balances go to the
    // second list. For balances 30, null, -5 and 10, the first list holds the 30 and 10 invoices,
    // in that order.
    return invoices.partition { (it.balance ?: 0.0) > 0.0 }
}

/**
 * The Arabic count phrase for invoices: one, the dual, the plural from three
 * to ten, and the singular form past that.
 */
fun invoicesAfterOn(count: Int): String = when (count) {
    // Counts 1 and 2 get fixed phrases with no digit, and 3 to 10 get the plural after the number.
    // Zero, negatives and 11 or more fall to the else branch and use the singular noun.
    1 -> "فاتورة واحدة"
    2 -> "فاتورتين"
    in 3..10 -> "$count فواتير"
    else -> "$count فاتورة"
}

/** The total still owed, counting up, in citrus unless nothing is owed. */
@Composable
private fun OutstandingCard(outstanding: Double, owing: Int) {
    // A zero or negative total both count as nothing owed, and this switches the label, the
    // figure's colour and the footer together.
    val settled = outstanding <= 0.0
    Card {
        Text(
            if (settled) "لا مستحقات عليك" else "إجمالي المستحق على ${invoicesAfterOn(owing)}",
            color = inkMuted, style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            money(rememberCountUp(outstanding)),
            color = if (settled) settledColor else citrus,
            style = MaterialTheme.typography.displaySmall,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            if (settled) "كل فواتيرك مسددة." else "الدفع نقداً للفريق عند الإنجاز، أو عبر المكتب.",
            color = inkMuted, style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** One invoice as a ledger row: identity, the three figures, the settlement. */
@Composable
internal fun InvoiceRow(invoice: InvoiceView, number: Int? = null, onClick: () -> Unit) {
    Card(onClick = onClick) {
        Row(verticalAlignment = Alignment.Top) {
            // A row without a number leaves out both the number and its spacer, so the text column
            // starts at the card's edge.
            if (number != null) {
                RowNumber(number, Modifier.padding(top = 4.dp))
                Spacer(Modifier.width(8.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(invoice.serviceName ?: "—", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(2.dp))
                Text(
                    "فاتورة ${invoice.number ?: "—"} · ${longDate(invoice.issuedOn)}",
                    color = inkMuted, style = MaterialTheme.typography.bodySmall,
                )
            }
            // The badge follows the invoice's settled flag, while the remaining figure's colour
            // below depends on the balance, so the two are decided separately.
            SettlementBadge(invoice.settled)
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            MoneyColumn("الإجمالي", money(invoice.price), squeegee, Modifier.weight(1f))
            MoneyColumn("المدفوع", money(invoice.paidAmount), settledColor, Modifier.weight(1f))
            // The remaining figure is citrus only when the balance is above zero; a null, zero or
            // negative balance shows in the settled colour.
            MoneyColumn("المتبقي", money(invoice.balance), if ((invoice.balance ?: 0.0) > 0.0) citrus else settledColor, Modifier.weight(1f))
        }
    }
}

/**
 * Draws a labelled figure; each of the three columns in a row has weight(1f), so they share the
 * width equally.
 */
@Composable
private fun MoneyColumn(
    label: String,
    value: String,
    tone: Color,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        Text(label, color = inkMuted, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(2.dp))
        // softWrap false keeps the formatted amount on one line even when the column is narrow.
        Text(value, color = tone, softWrap = false, style = MaterialTheme.typography.titleSmall)
    }
}

/** The settlement state, as a small label on a pale pill of its own colour. */
@Composable
fun SettlementBadge(settled: Boolean, modifier: Modifier = Modifier) {
    // Clipping comes before the background so the pale fill takes the rounded shape, and padding
    // comes after it so the fill also covers the inner spacing.
    Box(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (settled) settledPale else citrusPale)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            if (settled) "مسددة" else "غير مسددة",
            color = if (settled) settledColor else citrus,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
