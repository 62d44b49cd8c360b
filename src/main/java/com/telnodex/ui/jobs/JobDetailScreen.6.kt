package com.telnodex.ui.jobs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.telnodex.data.JobView
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.FoldLine
import com.telnodex.ui.components.RowNumber
import com.telnodex.ui.components.SectionHeader
import com.telnodex.ui.components.ServiceGlyph
import com.telnodex.ui.money
import com.telnodex.ui.quantity
import com.telnodex.ui.theme.TelnodexIcons
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.squeegee

@Composable
private fun ServicesBlock(view: JobView) {
    // With no lines the whole card is omitted, not shown empty.
    if (view.lines.isEmpty()) return
    // More than four lines collapse behind a fold line showing the total.
    val many = view.lines.size > 4
    // Keyed by view.id, so a different job starts collapsed, while the same job keeps its fold
    // state across recreation.
    var expanded by rememberSaveable(view.id) { mutableStateOf(false) }
    Card {
        if (many) {
            // The fold shows view.subtotal when present; otherwise line amounts are summed with
            // missing amounts counted as zero, e.g. 20.0, null and 15.0 give 35.0.
            val total = view.subtotal ?: view.lines.sumOf { it.amount ?: 0.0 }
            FoldLine("الخدمات في هذه الزيارة", view.lines.size, expanded, { expanded = !expanded }, trailing = money(total))
        } else {
            // The plural heading is used only with two to four lines; a single line gets the
            // singular heading.
            SectionHeader(if (view.lines.size > 1) "الخدمات في هذه الزيارة" else "الخدمة")
        }
        if (!many || expanded) {
            Spacer(Modifier.height(10.dp))
            view.lines.forEachIndexed { i, l ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Rows are numbered from 1.
                RowNumber(i + 1)
                Spacer(Modifier.width(8.dp))
                ServiceGlyph(l.serviceIcon, name = l.serviceName)
                Spacer(Modifier.width(11.dp))
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(l.serviceName ?: "—", style = MaterialTheme.typography.titleSmall)
                    Text(quantity(l.quantity, l.unitLabel), style = MaterialTheme.typography.labelSmall, color = inkMuted)
                }
                Text(money(l.amount), style = MaterialTheme.typography.titleSmall, color = squeegee, maxLines = 1)
            }
            // Spacing goes only between rows, never after the last one.
            if (i < view.lines.lastIndex) Spacer(Modifier.height(12.dp))
            }
        }
    }
}

@Composable
private fun MoneyBlock(view: JobView, onOpenInvoice: (String) -> Unit) {
    // A missing balance counts as zero, both for the pill and the payment status.
    val balance = view.balance ?: 0.0
    Card {
        SectionHeader("المال")
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth()) {
            BalancePill("الإجمالي", view.total)
            BalancePill("مدفوع", view.payments)
            // Only a balance above 0.005 is highlighted, so 0.004, zero or a negative balance
            // stays plain.
            BalancePill("باقي", balance, ember = balance > 0.005)
        }
        Spacer(Modifier.height(10.dp))
        StatusRow(label = "حالة الدفع", chip = { PaymentStatusChip(balance, view.total ?: 0.0) })
        // The invoice link appears only when the job has an invoiceId.
        view.invoiceId?.let { inv ->
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(squeegee.copy(alpha = 0.08f))
                    .border(1.dp, squeegee.copy(alpha = 0.2f), RoundedCornerShape(14.dp))
                    .clickable { onOpenInvoice(inv) }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(TelnodexIcons.Invoices, null, tint = squeegee, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(10.dp))
                Text("فتح الفاتورة", style = MaterialTheme.typography.titleSmall, color = squeegee)
                Spacer(Modifier.weight(1f))
                Icon(TelnodexIcons.ChevronLeft, null, tint = squeegee, modifier = Modifier.size(18.dp))
            }
        }
    }
}
