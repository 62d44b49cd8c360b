package com.telnodex.ui.money

import android.app.Activity
import android.print.PrintAttributes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.telnodex.data.PaymentLine
import com.telnodex.data.Repo
import com.telnodex.ui.Load
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.Divider
import com.telnodex.ui.components.Failed
import com.telnodex.ui.components.KeyValue
import com.telnodex.ui.components.Loading
import com.telnodex.ui.components.RowNumber
import com.telnodex.ui.components.SectionHeader
import com.telnodex.ui.longDate
import com.telnodex.ui.money
import com.telnodex.ui.printPdf
import com.telnodex.ui.quantity
import com.telnodex.ui.statusLabel
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.settled
import com.telnodex.ui.theme.squeegee
import com.telnodex.ui.theme.warn

/**
 * One invoice: the number and the balance—or what was paid—in the hero, the priced lines, the
 * payment history with a print-receipt button per payment, and a closing note. A prepared receipt
 * is handed to the Android print panel as A5 landscape.
 */
@Composable
fun InvoiceDetailScreen(repo: Repo, id: String) {
  // Keyed by invoice id, so each invoice gets its own model, and the initializer runs only when no
  // model exists yet for that key.
  val model: InvoiceDetailViewModel = viewModel(
    key = "invoice-$id",
    initializer = { InvoiceDetailViewModel(repo, id) },
  )
  val state by model.state.collectAsState()
  val printing by model.printing.collectAsState()
  val printError by model.printError.collectAsState()
  val ready by model.ready.collectAsState()

  val context = LocalContext.current
  // Once a receipt is ready, open the print panel for it and mark it as handled.
  LaunchedEffect(ready) {
    // Restarts whenever `ready` changes. A null value does nothing, so a pending receipt reaches
    // `printPdf` at most once per value.
    ready?.let {
      // Receipts are laid out for A5 paper, so the print panel is preset to A5 turned landscape.
      printPdf(context, it.name, it.pdf, paper = PrintAttributes.MediaSize.ISO_A5.asLandscape())
      model.printed()
    }
  }

  // Runs again only when the id changes, not on every recomposition.
  LaunchedEffect(id) { model.load() }
  val activity = context as? Activity
  // Leaving the screen for good (not a configuration change) stops any receipt work; a null
  // activity counts as leaving.
  DisposableEffect(model) { InvoiceDetailScreenDisposable(activity, model) }

  when (val load = state) {
    is Load.Busy -> Loading()
    is Load.Broken -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      Failed(load.message, offline = load.offline, onRetry = { model.load() })
    }
    is Load.Ready -> {
      val invoice = load.value
      // A null balance counts as zero, and so does a negative one: either shows as paid, with
      // `paidAmount` in the hero instead of the balance.
      val owed = (invoice.balance ?: 0.0) > 0.0
      /* Payments card: with more than `PAYMENTS_SHOWN` payments the list starts collapsed and a
         chevron in the card title toggles it in place. Keyed by invoice so navigating between
         invoices resets the toggle. */
      var showAllPayments by rememberSaveable(id) { mutableStateOf(false) }
      // With PAYMENTS_SHOWN = 4, four payments never collapse. A fifth makes the list start closed
      // until the title is tapped.
      val paymentOverflow = invoice.payments.size > PAYMENTS_SHOWN
      // Lists at or under the limit ignore the toggle, so a saved `showAllPayments` cannot hide
      // them.
      val paymentsOpen = !paymentOverflow || showAllPayments
      Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Hero: the number, settlement chip, then the balance—or, once settled, what was paid.
        Card(Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp)) {
          Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
              // A missing number shows a dash rather than the text "null".
              Text("فاتورة رقم ${invoice.number ?: "—"}", style = MaterialTheme.typography.titleMedium)
              Spacer(Modifier.height(2.dp))
              Text(
                longDate(invoice.issuedOn),
                style = MaterialTheme.typography.bodySmall,
                color = inkMuted,
              )
            }
            SettlementBadge(invoice.settled)
          }
          Spacer(Modifier.height(8.dp))
          Divider()
          Spacer(Modifier.height(8.dp))
          Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
              Text(
                if (owed) "المتبقي عليك" else "المدفوع",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
              )
              Text(
                if (owed) "من ${money(invoice.price)} — دُفع ${money(invoice.paidAmount)}"
                else "من ${money(invoice.price)}",
                style = MaterialTheme.typography.labelSmall,
                color = inkMuted,
              )
            }
            Text(
              money(if (owed) invoice.balance else invoice.paidAmount),
              style = MaterialTheme.typography.titleLarge,
              fontWeight = FontWeight.ExtraBold,
              color = if (owed) citrus else settled,
              softWrap = false,
            )
          }
        }
        // Detail cards scroll on their own below the fixed hero.
        LazyColumn(
          Modifier.fillMaxWidth().weight(1f),
          contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 32.dp),
          verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
          // Priced lines, then the job state and the price breakdown.
          item {
            Card {
              // One line, or none, takes the singular heading. Two or more take the plural.
              SectionHeader(if (invoice.lines.size > 1) "البنود" else "البند")
              Spacer(Modifier.height(8.dp))
              // Numbered price rows: service, quantity × unit price, and the line amount.
              invoice.lines.forEachIndexed { index, line ->
                Row(
                  Modifier.fillMaxWidth().padding(vertical = 5.dp),
                  verticalAlignment = Alignment.Top,
                ) {
                  RowNumber(index + 1, modifier = Modifier.padding(top = 2.dp))
                  Spacer(Modifier.width(6.dp))
                  Column(Modifier.weight(1f)) {
                    Text(line.serviceName ?: "—", style = MaterialTheme.typography.bodyMedium)
                    Text(
                      buildString {
                        append(quantity(line.quantity, line.unitLabel))
                        // Without a unit price the row shows only the quantity, e.g. "3 m²"
                        // instead of "3 m² × …".
                        line.unitPrice?.let { append(" × ${money(it)}") }
                      },
                      style = MaterialTheme.typography.labelSmall,
                      color = inkMuted,
                    )
                  }
                  Text(money(line.amount), style = MaterialTheme.typography.bodyMedium, softWrap = false)
                }
              }
              Spacer(Modifier.height(6.dp))
              KeyValue("حالة العمل", statusLabel(invoice.state))
              Spacer(Modifier.height(6.dp))
              Divider()
              Spacer(Modifier.height(6.dp))
              PriceBreakdown(
                subtotal = invoice.subtotal,
                surcharge = invoice.surcharge,
                discount = invoice.discount,
                travelFee = invoice.travelFee,
                equipmentRent = invoice.equipmentRent,
                price = invoice.price,
              )
              // The total repeats `invoice.price`, the same value passed as `price` above and
              // shown in the hero, so all three always agree.
              KeyValue("الإجمالي", money(invoice.price), valueColor = squeegee, emphasise = true)
            }
          }
          // Payment history: each payment with its date, source and amount, and a print button for
          // payments that have an id. Above PAYMENTS_SHOWN payments the list starts collapsed.
          item {
            Card {
              Row(
                Modifier
                  .fillMaxWidth()
                  .then(
                    if (paymentOverflow) {
                      // The title is clickable only when there is something to collapse, so short
                      // lists have no dead toggle.
                      Modifier.clickable(
                        role = Role.Button,
                        onClickLabel = if (showAllPayments) "اطوِ الدفعات" else "اعرض الدفعات",
                      ) {
                        showAllPayments = !showAllPayments
                      }
                    } else {
                      Modifier
                    },
                  ),
                verticalAlignment = Alignment.CenterVertically,
              ) {
                Box(Modifier.weight(1f)) { SectionHeader("الدفعات") }
                if (paymentOverflow) {
                  Text(
                    invoice.payments.size.toString(),
                    style = MaterialTheme.typography.labelLarge,
                    color = inkMuted,
                  )
                  // The icon is decorative (null description) because the clickable row already
                  // gives screen readers its expand or collapse label.
                  Icon(
                    if (showAllPayments) Icons.Filled.KeyboardArrowUp
                    else Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.padding(start = 4.dp).size(22.dp),
                    tint = squeegee,
                  )
                }
              }
              Spacer(Modifier.height(8.dp))
              // Checked before `paymentsOpen`, so an empty history always shows this note. Zero
              // payments never overflow, so no toggle appears either.
              if (invoice.payments.isEmpty()) {
                Text(
                  "لم تُسجَّل أي دفعة بعد.",
                  style = MaterialTheme.typography.bodyMedium,
                  color = inkMuted,
                )
              } else if (paymentsOpen) invoice.payments.forEachIndexed { index, payment ->
                Row(
                  Modifier.fillMaxWidth().padding(vertical = 7.dp),
                  verticalAlignment = Alignment.CenterVertically,
                ) {
                  RowNumber(index + 1)
                  Spacer(Modifier.width(6.dp))
                  Column(Modifier.weight(1f)) {
                    Text(longDate(payment.date), style = MaterialTheme.typography.bodyMedium)
                    Text(
                      paymentLabel(payment),
                      style = MaterialTheme.typography.labelSmall,
                      color = inkMuted,
                    )
                  }
                  Text(
                    money(payment.amount),
                    style = MaterialTheme.typography.titleSmall,
                    color = settled,
                  )
                  // Payments without an id get no receipt button and no spacer, so their amount
                  // sits at the row's end.
                  if (payment.id != null) {
                    // A spinner takes the print button's place while this payment's receipt is prepared.
                    Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                      // `printing` holds the id of the payment being prepared. Only that row swaps
                      // to the spinner, while other rows keep their print buttons.
                      if (printing == payment.id) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                      } else {
                        IconButton(onClick = { model.receipt(payment) }) {
                          Icon(
                            Icons.Outlined.Print,
                            contentDescription = "طباعة إيصال ${payment.number ?: ""}",
                            modifier = Modifier.size(20.dp),
                            tint = squeegee,
                          )
                        }
                      }
                    }
                  }
                }
              }
              // Shown below the list even when it is collapsed, so an error from the last print
              // attempt stays visible.
              printError?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, style = MaterialTheme.typography.bodyMedium, color = warn)
              }
              // Totals: already paid vs. what stays on the account.
              Spacer(Modifier.height(6.dp))
              Divider()
              Spacer(Modifier.height(6.dp))
              KeyValue("المدفوع", money(invoice.paidAmount), valueColor = settled)
              KeyValue(
                "المتبقي",
                money(invoice.balance),
                valueColor = if ((invoice.balance ?: 0.0) > 0.0) citrus else settled,
                emphasise = true,
              )
            }
          }
          item {
            // Closing note: settled in full, or how the customer can pay.
            Text(
              if (invoice.settled) "هذه الفاتورة مسددة بالكامل."
              else "الدفع نقداً للفريق عند الإنجاز، أو عبر مكتب لمعة.",
              style = MaterialTheme.typography.bodySmall,
              color = inkMuted,
              modifier = Modifier.fillMaxWidth(),
            )
          }
        }
      }
    }
  }
}

/** A payment's source line: paid to the crew leader, or its receipt number. */
fun paymentLabel(payment: PaymentLine): String =
  if (payment.collected) "دُفع لرئيس الورشة" else "إيصال ${payment.number ?: "—"}"

/** Above this many payments the history starts collapsed behind a toggle. */
const val PAYMENTS_SHOWN = 4
