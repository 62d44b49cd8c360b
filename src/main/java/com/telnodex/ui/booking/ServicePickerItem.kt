/*
 * Renders one bordered, tappable row per service card inside a lazy list: a glyph, then the name,
 * a price line and an optional tier hint stacked in a column, then an add icon. ServicePickAction
 * builds the click handler from onPick and the card.
 */
package com.telnodex.ui.booking

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.telnodex.data.ServiceCard
import com.telnodex.ui.money
import com.telnodex.ui.nextTierHint
import com.telnodex.ui.components.ServiceGlyph
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.outline
import com.telnodex.ui.theme.settled

@Composable
fun LazyItemScope.ServicePickerItem(card: ServiceCard, onPick: (ServiceCard) -> Unit) {
    // The row is clipped to the medium shape before the border and clickable are applied, so the
    // press ripple stays inside the rounded outline. Padding comes last, so the whole padded area
    // responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .border(1.dp, outline, MaterialTheme.shapes.medium)
            .clickable(onClick = ServicePickAction(onPick, card))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ServiceGlyph(card.icon, Modifier, card.name)
        Spacer(Modifier.width(11.dp))
        // The 1f weight gives the text column all leftover width, which pushes the add icon to the
        // row's end.
        Column(Modifier.weight(1f)) {
            Text(card.name ?: "—", style = MaterialTheme.typography.titleSmall)
            // Cards that need inspection show a fixed notice instead of a price. Other cards show
            // basePrice formatted by money, and a default unit word when unitLabel is null.
            Text(
                if (card.needsInspection) "يُسعَّر بعد المعاينة"
                else "${money(card.basePrice)} لكل ${card.unitLabel ?: "وحدة"}",
                color = inkMuted,
                style = MaterialTheme.typography.labelSmall,
            )
            // The hint line is drawn only when nextTierHint returns non-null for this card with
            // 1.0.
            nextTierHint(card, 1.0)?.let {
                Text(it, color = settled, style = MaterialTheme.typography.labelSmall)
            }
        }
        Icon(Icons.Default.Add, null, Modifier.size(19.dp), tint = citrus)
    }
}
