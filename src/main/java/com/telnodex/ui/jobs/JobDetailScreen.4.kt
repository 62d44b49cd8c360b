package com.telnodex.ui.jobs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telnodex.data.JobView
import com.telnodex.data.ServiceLocator
import com.telnodex.ui.components.ServiceGlyph
import com.telnodex.ui.money
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.settled
/**
 * Passes function to the account card as onClick.
 */
@Composable
internal fun headBlockContent(view: JobView, function: (() -> Unit)?, card: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ServiceGlyph(view.serviceIcon, contentDescription = view.serviceName)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column whatever width the glyph and spacer leave, so long
            // service names stay inside the row.
            Column(Modifier.weight(1f)) {
                // A missing name or order number shows the dash placeholder instead of "null".
                Text(view.serviceName ?: "—", style = MaterialTheme.typography.titleMedium)
                Text("طلب رقم ${view.number ?: "—"}", style = MaterialTheme.typography.bodySmall, color = inkMuted)
            }
        }

        Spacer(Modifier.height(10.dp))
        // appointmentOf supplies a pair, split into its date line and time line.
        val (appDate, appTime) = appointmentOf(view)
        HeadFact(Icons.Default.Event, appDate, appTime)

        Spacer(Modifier.height(8.dp))
        // المبلغ والحساب، متساويا العرض.
        Row(
            Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // الالتزام المالي، إن وُجد.
            headMoney(view)?.let { (label, value, unpaid) ->
                HeadFact(
                    Icons.Default.Payments, label, money(value),
                    Modifier.weight(1f).fillMaxHeight(),
                    tone = if (unpaid) citrus else settled,
                    value = if (unpaid) citrus else settled,
                )
            }
            // الحساب، أو بيانات الزائر.
            val isGuestData = ServiceLocator.repo(LocalContext.current).api.isGuest
            // Inside the row's IntrinsicSize.Min height, fillMaxHeight stretches this card to
            // match the taller neighbour. Weight 1f shares the width equally with the money card,
            // or takes the whole row when headMoney returns null.
            HeadFact(
                Icons.Default.Person,
                if (isGuestData) "بياناتي" else "حسابي",
                if (isGuestData) "الاسم والرقم والعنوان" else "بياناتي ورصيدي",
                Modifier.weight(1f).fillMaxHeight(),
                onClick = function,
            )
        }
}
