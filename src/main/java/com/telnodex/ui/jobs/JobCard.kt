package com.telnodex.ui.jobs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.telnodex.data.JobView
import com.telnodex.data.Status
import com.telnodex.ui.Brand
import com.telnodex.ui.clock
import com.telnodex.ui.longDate
import com.telnodex.ui.money
import com.telnodex.ui.relativeDay
import com.telnodex.ui.spanText
import com.telnodex.ui.statusLabel
import com.telnodex.ui.workDayLabel
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.PhotoPanel
import com.telnodex.ui.components.RowNumber
import com.telnodex.ui.components.ServiceGlyph
import com.telnodex.ui.components.StatusHint
import com.telnodex.ui.components.Wipe
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.onCitrus
import com.telnodex.ui.theme.rinsePale
import com.telnodex.ui.theme.squeegee
import com.telnodex.ui.theme.statusTone

/** Alpha applied to the content of a cancelled job's card. */
private const val CANCELLED_ALPHA = 0.5f

/**
 * One job-list row as a [Card]: the lifecycle [Wipe] on top, then an optional
 * step number, the service glyph, the service title with its sub-lines and
 * status, and the price; below that the date row and, when known, the
 * address (or area) row.
 *
 * A cancelled job keeps its layout; its content is faded with
 * [CANCELLED_ALPHA] and the title is struck through.
 */
@Composable
fun JobCard(
	job: JobView,
	modifier: Modifier = Modifier,
	/** Step number shown at the row's leading edge; null for no number. */
	index: Int? = null,
	onClick: (() -> Unit)? = null,
) {
	val cancelled = job.state == Status.CANCELLED
	// Shared fade for the card's content when the job is cancelled.
	val fade = if (cancelled) Modifier.alpha(CANCELLED_ALPHA) else Modifier

	// Only the content is faded, never the Card itself, so a cancelled card keeps its full-opacity
	// outline and press target.
	Card(modifier = modifier, onClick = onClick) {
		// The Wipe gets no fade, so the lifecycle bar stays at full strength even for a cancelled
		// job.
		Wipe(job.state)
		Spacer(Modifier.height(12.dp))
		Row(verticalAlignment = Alignment.Top) {
			if (index != null) {
				// Centres the number vertically within a fixed 44dp band at the top of the row.
				Box(
					Modifier.then(fade).height(44.dp),
					contentAlignment = Alignment.Center,
				) { RowNumber(index) }
				Spacer(Modifier.width(8.dp))
			}
			Box(fade, contentAlignment = Alignment.TopStart) {
				ServiceGlyph(
					job.serviceIcon,
					name = job.serviceName,
				)
			}
			Spacer(Modifier.width(12.dp))
			// Takes all remaining width, which pushes the price column to the trailing edge
			// whatever the title length.
			Column(modifier = Modifier.weight(1f)) {
				Text(
					job.serviceName ?: "—",
					modifier = fade,
					style = MaterialTheme.typography.titleMedium,
					textDecoration = if (cancelled) TextDecoration.LineThrough else null,
				)
				// A visit with several lines shows the count of the other services.
				if (job.lines.size > 1) {
					// Counts the lines beyond the first, e.g. 3 lines show 2 other services. The
					// check above keeps this at least 1.
					Text(
						"و${job.lines.size - 1} خدمة أخرى في نفس الزيارة",
						style = MaterialTheme.typography.labelSmall,
						color = squeegee,
					)
				}
				val span = workDayLabel(job)
				if (span != null) {
					Text(span, style = MaterialTheme.typography.labelSmall, color = squeegee)
				}
				Spacer(Modifier.height(2.dp))
				// The status line is not faded, so a cancelled job's status stays fully legible
				// while the rest of the row is dimmed.
				StatusHint(job.state) {
					Text(
						statusLabel(job.state),
						style = MaterialTheme.typography.labelMedium,
						color = statusTone(job.state),
					)
				}
			}
			// Price, plus the outstanding balance unless the job is cancelled.
			Column(modifier = fade, horizontalAlignment = Alignment.End) {
				Text(money(job.price), style = MaterialTheme.typography.titleSmall)
				// A null balance counts as zero, so nothing is shown. A positive balance is still
				// hidden once the job is cancelled.
				if ((job.balance ?: 0.0) > 0.0 && job.state != Status.CANCELLED) {
					Spacer(Modifier.height(2.dp))
					Text(
						"متبقٍ ${money(job.balance)}",
						style = MaterialTheme.typography.labelSmall,
						color = citrus,
					)
				}
			}
		}
		Spacer(Modifier.height(10.dp))
		Row(modifier = fade, verticalAlignment = Alignment.CenterVertically) {
			Icon(Icons.Default.Schedule, null, Modifier.size(15.dp), inkMuted)
			Spacer(Modifier.width(5.dp))
			// Date, then the relative day and the span when present.
			Text(
				buildString {
					append(longDate(job.requiredDate))
					// Appended only when relativeDay returns a value; otherwise the date stands
					// alone.
					relativeDay(job.requiredDate)?.let { append(" · $it") }
					spanText(job)?.let { append(" · $it") }
				},
				style = MaterialTheme.typography.bodySmall,
				color = inkMuted,
			)
		}
		// The address when it isn't blank, otherwise the area.
		val where = job.address?.takeIf { it.isNotBlank() } ?: job.area
		// A blank address falls back to the area. If the area is also null or blank, the whole row
		// and its spacer are omitted.
		if (!where.isNullOrBlank()) {
			Spacer(Modifier.height(4.dp))
			Row(modifier = fade, verticalAlignment = Alignment.CenterVertically) {
				Icon(Icons.Default.LocationOn, null, Modifier.size(15.dp), inkMuted)
				Spacer(Modifier.width(5.dp))
				Text(
					where,
					style = MaterialTheme.typography.bodySmall,
					color = inkMuted,
				)
			}
		}
	}
}

/**
 * Hero card for the next upcoming visit: a [PhotoPanel] of the service with
 * the date and the relative-day tag over it, then the lifecycle [Wipe], the
 * time and service, the address when known, and the status line.  The whole
 * card is the press target.
 */
@Composable
fun NextVisitCard(job: JobView, modifier: Modifier = Modifier, onClick: () -> Unit) {
	Card(modifier = modifier, onClick = onClick) {
		PhotoPanel(
			photo = Brand.photoFor(job.serviceIcon),
			height = 132.dp,
			scrim = 0.58f, align = Alignment.TopCenter,
			contentDescription = job.serviceName,
		) {
			// align needs the panel's box scope, which anchors the date to the photo's
			// bottom-start corner.
			Column(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
				Text("موعدك القادم", style = MaterialTheme.typography.labelMedium, color = rinsePale)
				Spacer(Modifier.height(2.dp))
				Text(
					longDate(job.requiredDate),
					style = MaterialTheme.typography.headlineMedium,
					color = Color.White,
				)
			}
			// Relative-day tag in the top corner, only when relativeDay has one.
			relativeDay(job.requiredDate)?.let { tag ->
				Text(
					tag,
					Modifier.align(Alignment.TopEnd).padding(12.dp)
						.clip(RoundedCornerShape(8.dp))
						.background(citrus)
						.padding(horizontal = 10.dp, vertical = 5.dp),
					style = MaterialTheme.typography.labelMedium,
					color = onCitrus,
				)
			}
		}
		Spacer(Modifier.height(14.dp))
		Wipe(job.state, height = 10.dp)
		Spacer(Modifier.height(12.dp))
		// A null service name shows the same "—" placeholder as JobCard.
		Text(
			"${clock(job.requiredTime)} · ${job.serviceName ?: "—"}",
			style = MaterialTheme.typography.bodyLarge,
		)
		// Only the address is used here, so no area fallback applies. A null or blank address
		// drops the row and its spacer.
		val at = job.address
		if (!at.isNullOrBlank()) {
			Spacer(Modifier.height(8.dp))
			Row(verticalAlignment = Alignment.CenterVertically) {
				Icon(Icons.Default.LocationOn, null, Modifier.size(16.dp), inkMuted)
				Spacer(Modifier.width(6.dp))
				Text(at, style = MaterialTheme.typography.bodyMedium, color = inkMuted)
			}
		}
		Spacer(Modifier.height(10.dp))
		StatusHint(job.state) {
			Text(
				statusLabel(job.state),
				Modifier.padding(top = 2.dp),
				style = MaterialTheme.typography.labelMedium,
				color = statusTone(job.state),
			)
		}
	}
}
