/*
 * Renders a price breakdown block. PriceBreakdown drops non-positive fees and decides whether the
 * block appears at all. It then derives a subtotal when none is given and emits one BreakdownRow
 * per present item, in a fixed order: subtotal, surcharge, discount, rent, travel. BreakdownRow
 * places the label and optional reason on the left and the amount on the right.
 */
package com.telnodex.ui.money

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telnodex.data.Adjustment
import com.telnodex.ui.money
import com.telnodex.ui.signedMoney
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.settled

/**
 * Price breakdown: subtotal, surcharge, discount, equipment rent and travel fee.
 * Shown only when there is at least one adjustment or positive fee. When no
 * subtotal is given it is recovered from the price as
 * `price − travel − rent − surcharge + discount`.
 * The discount is shown in the settled colour, each adjustment with its reason.
 */
@Composable
fun PriceBreakdown(
    subtotal: Double?,
    surcharge: Adjustment?,
    discount: Adjustment?,
    travelFee: Double?,
    equipmentRent: Double?,
    price: Double?,
) {
    // A zero or negative fee becomes null here, so it neither makes the block appear nor gets its
    // own row.
    val travel = travelFee?.takeIf { it > 0 }
    val rent = equipmentRent?.takeIf { it > 0 }
    val anyAdjustment = surcharge != null || discount != null || travel != null || rent != null
    if (!anyAdjustment) return

    // Example: price 120, travel 10, rent 5, surcharge 15, discount 20 gives 120−10−5−15+20 = 110.
    // When both subtotal and price are null, null is passed to money.
    val computedSubtotal = subtotal ?: price?.minus(travel ?: 0.0)?.minus(rent ?: 0.0)?.minus(surcharge?.amount ?: 0.0)?.plus(discount?.amount ?: 0.0)

    Column(Modifier.fillMaxWidth()) {
        // The alternative label is used only when there is a discount and no surcharge.
        BreakdownRow(
            label = if (discount != null && surcharge == null) "المجموع قبل الحسم" else "مجموع الخدمات",
            value = money(computedSubtotal),
        )
        surcharge?.let { BreakdownRow(it.label, signedMoney(it.amount, '+'), it.reason) }
        // The discount is the only row drawn in the settled tone.
        discount?.let { BreakdownRow(it.label, signedMoney(it.amount, '−'), it.reason, tone = settled) }
        rent?.let { BreakdownRow("أجرة المعدات", signedMoney(it, '+')) }
        travel?.let { BreakdownRow("أجرة الطريق", signedMoney(it, '+')) }
    }
}

/**
 * One label/value line. The optional reason appears as smaller muted text under the label, and
 * tone colours only the value.
 */
@Composable
private fun BreakdownRow(
    label: String,
    value: String,
    why: String? = null,
    tone: Color = MaterialTheme.colorScheme.onSurface,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1 gives the label column all leftover width, which pushes the amount to the row's
        // end.
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium, color = inkMuted)
            why?.let {
                Text(it, style = MaterialTheme.typography.labelSmall, color = inkMuted)
            }
        }
        Spacer(Modifier.width(8.dp))
        // softWrap false keeps the amount on one line, so long text wraps in the label column
        // instead.
        Text(value, style = MaterialTheme.typography.bodyMedium, color = tone, softWrap = false)
    }
}
