package com.telnodex.ui.jobs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telnodex.data.JobView
import com.telnodex.data.Status
import com.telnodex.ui.clock
import com.telnodex.ui.duration
import com.telnodex.ui.formatPhone
import com.telnodex.ui.isolate
import com.telnodex.ui.longDate
import com.telnodex.ui.money
import com.telnodex.ui.spanText
import com.telnodex.ui.workDayLabel
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.Divider
import com.telnodex.ui.components.KeyValue
import com.telnodex.ui.components.SecondaryAction
import com.telnodex.ui.components.SectionHeader
import com.telnodex.ui.money.PriceBreakdown
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.settled
import com.telnodex.ui.theme.squeegee

/**
 * The remaining amount is taken from the caller, not computed here from price and paidAmount.
 */
@Composable
private fun MoneyBlock(
    view: JobView,
    remaining: Double,
    onInvoice: (String) -> Unit
) {
    Card {
        SectionHeader("التكلفة")
        Spacer(Modifier.height(8.dp))
        // During inspection no price exists yet, so the breakdown, amounts and invoice action are
        // all replaced by a note that a quote will follow.
        if (view.state == Status.INSPECTION) {
            Text(
                "يُحدَّد السعر بعد المعاينة، ونرسله لك كعرض سعر.",
                style = MaterialTheme.typography.bodyMedium,
                color = inkMuted
            )
        } else {
            PriceBreakdown(
                subtotal = view.subtotal,
                surcharge = view.surcharge,
                discount = view.discount,
                travelFee = view.travelFee,
                equipmentRent = view.equipmentRent,
                total = view.price
            )
            KeyValue("السعر", money(view.price), emphasize = true, accent = squeegee)
            KeyValue("المدفوع", money(view.paidAmount), accent = settled)
            Spacer(Modifier.height(4.dp))
            Divider()
            Spacer(Modifier.height(4.dp))
            // Only a positive balance gets the citrus accent; zero or a negative remaining shows
            // as settled.
            KeyValue(
                "المتبقي",
                money(remaining),
                emphasize = true,
                accent = if (remaining > 0) citrus else settled
            )
            // The invoice action appears only once work has started or the job is finished;
            // earlier states get a note that the invoice comes after the work and payment is cash
            // on completion.
            if (view.state.finished || view.state == Status.IN_PROGRESS) {
                Spacer(Modifier.height(10.dp))
                SecondaryAction(
                    label = "عرض الفاتورة",
                    onClick = { onInvoice(view.id) }
                )
            } else {
                Spacer(Modifier.height(6.dp))
                Text(
                    "تصدر الفاتورة بعد تنفيذ العمل. الدفع نقداً عند الإنجاز.",
                    style = MaterialTheme.typography.bodySmall,
                    color = inkMuted
                )
            }
        }
    }
}

@Composable
private fun DetailBlock(view: JobView) {
    Card {
        SectionHeader("التفاصيل")
        Spacer(Modifier.height(8.dp))
        // The time is appended only when present, so a date without a time still renders.
        if (!view.inspectionDate.isNullOrBlank()) {
            KeyValue(
                "موعد المعاينة",
                longDate(view.inspectionDate) +
                    (view.inspectionTime?.let { " · ${clock(it)}" } ?: "")
            )
        }
        // A sent quote takes precedence: the contract requirement is folded into the quote row,
        // and the separate contract row shows only while no quote has been sent.
        if (!view.quoteSentAt.isNullOrBlank()) {
            KeyValue(
                "عرض السعر",
                if (view.contractRequired) "أُرسل مع عقد" else "أُرسل"
            )
        } else if (view.contractRequired) {
            KeyValue("العقد", "يُوقَّع قبل البدء")
        }
        KeyValue("اليوم", longDate(view.requiredDate))
        // These rows are omitted entirely when the helper yields null.
        spanText(view)?.let { KeyValue("المدة بالأيام", it) }
        workDayLabel(view)?.let { KeyValue("ضمن", it) }
        KeyValue("الوقت", clock(view.requiredTime))
        KeyValue("المدة التقديرية", duration(view.durationMinutes))
        // A blank address falls back to the area, then to a dash.
        KeyValue(
            "العنوان",
            (view.address?.takeIf { it.isNotBlank() } ?: view.area) ?: "—"
        )
        if (!view.phone.isNullOrBlank()) {
            KeyValue("رقم التواصل", formatPhone(view.phone).isolate())
        }
        if (!view.notes.isNullOrBlank()) {
            KeyValue("ملاحظاتك", view.notes)
        }
        if (!view.completedDate.isNullOrBlank()) {
            KeyValue("تاريخ الإنجاز", longDate(view.completedDate))
        }
        if (view.requirements.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Divider()
            Spacer(Modifier.height(6.dp))
            Text("عليك تأمين", style = MaterialTheme.typography.labelMedium, color = inkMuted)
            for (item in view.requirements) {
                Text("• $item", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

// ════════════════════════════════════════════════════════════════════════════
// Cancellation confirmation
// ════════════════════════════════════════════════════════════════════════════

@Composable
private fun CancelDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Tapping outside and the back-out button both just dismiss; only the confirm button cancels.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("إلغاء الطلب؟") },
        text = { Text("سيُلغى طلبك. يمكنك حجز موعد جديد في أي وقت.") },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("نعم، إلغاء") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("تراجع") }
        }
    )
}
