package com.telnodex.ui.jobs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnodex.data.JobView
import com.telnodex.data.Status
import com.telnodex.ui.clock
import com.telnodex.ui.longDate
import com.telnodex.ui.statusExplainer
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.WipeTimeline
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.outline
import com.telnodex.ui.theme.rinsePale
import com.telnodex.ui.theme.squeegee
/** حقيقة في صف رأسي: أيقونة ثم تسمية وقيمة؛ مع onClick يصير الصف زراً بسهم. */
@Composable
private fun HeadFact(
    icon: ImageVector,
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    tint: androidx.compose.ui.graphics.Color = squeegee,
    valueColor: androidx.compose.ui.graphics.Color = Color.Unspecified,
    onClick: (() -> Unit)? = null,
) {
    // حقيقة في شريحة موحّدة الارتفاع؛ تمرير onClick يجعل الصف قابلاً للنقر.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(
                if (onClick != null) rinsePale.copy(alpha = .45f) else MaterialTheme.colorScheme.background,
            )
            .border(
                1.dp,
                if (onClick != null) squeegee.copy(alpha = .35f) else outline,
                MaterialTheme.shapes.medium,
            )
            .then(
                if (onClick != null)
                    Modifier.clickable(onClickLabel = "فتح $label", role = Role.Button, onClick = onClick)
                else Modifier,
            )
            .heightIn(min = 52.dp)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description leaves the icon out of accessibility output; the label text
        // carries the meaning.
        Icon(icon, null, modifier = Modifier.size(20.dp), tint = tint)
        Spacer(Modifier.width(10.dp))
        // weight(1f) takes the remaining width, so the arrow stays at the end edge.
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.labelSmall, color = inkMuted)
            Text(
                value,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = valueColor,
            )
        }
        if (onClick != null) {
            Spacer(Modifier.width(6.dp))
            // AutoMirrored flips the arrow in right-to-left layouts. Its null description relies
            // on the click label "فتح $label" to announce the action.
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, modifier = Modifier.size(18.dp), tint = squeegee)
        }
    }
}

/** يصف الموعد: عند المعاينة → موعد المعاينة؛ وإلا الموعد المطلوب. */
fun appointmentOf(job: JobView): Pair<String, String> = when {
    // The inspection date is used only in INSPECTION state with a non-blank date. Otherwise even
    // an inspection job falls back to the required date. A null inspectionTime drops the " · time"
    // suffix, while the required time is always appended.
    job.state == Status.INSPECTION && !job.inspectionDate.isNullOrBlank() ->
        "موعد المعاينة" to (longDate(job.inspectionDate) + (job.inspectionTime?.let { " · ${clock(it)}" } ?: ""))
    else -> "الموعد" to (longDate(job.requiredDate) + " · ${clock(job.requiredTime)}")
}

/** المبلغ المعروض في الرأس؛ null يُخفيه (لا سعر / ملغى / معاينة). الرصيد غير الصفري له
 *  الأولوية. يُعيد (تسمية، مبلغ، مستحقّ؟). */
fun headMoney(job: JobView): Triple<String, Double, Boolean>? {
    val price = job.price ?: 0.0
    // A missing price counts as 0.0, so no price, or a zero or negative one, hides the amount.
    // Cancelled and inspection jobs hide it whatever the balance.
    if (job.state == Status.CANCELLED || job.state == Status.INSPECTION || price <= 0.0) return null
    val bal = job.balance ?: 0.0
    // Example: price 300, balance 120 gives ("المتبقي", 120, true). A balance that is null, zero
    // or negative gives ("مدفوع", 300, false), showing the full price.
    return if (bal > 0.0) Triple("المتبقي", bal, true) else Triple("مدفوع", price, false)
}

// ═══ كتلة الحالة ═══
@Composable
private fun StateBlock(job: JobView) {
    Card {
        // خط زمني للحالة ثم نص شارح لها.
        WipeTimeline(job.state)
        Spacer(Modifier.height(12.dp))
        Text(
            statusExplainer(job.state),
            style = MaterialTheme.typography.bodyMedium,
            color = inkMuted,
        )
    }
}
