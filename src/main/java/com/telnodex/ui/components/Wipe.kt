/*
 * Draws a job's status as a horizontal progress bar on a Canvas and builds two layouts around it:
 * one adds a status label and the other adds a row of milestone labels. travel maps each status to
 * a fixed fill fraction and clearTone maps it to a fill colour. Wipe first sweeps from empty to
 * that fraction, then animates between fractions whenever the status changes. WipeWithLabel and
 * WipeTimeline each place a Wipe above their text, and the timeline colours its labels from the
 * last milestone the status has reached.
 */
package com.telnodex.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.telnodex.data.Status
import com.telnodex.ui.LocalAnimationsEnabled
import com.telnodex.ui.settle
import com.telnodex.ui.statusLabel
import com.telnodex.ui.statusMilestone
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.grime
import com.telnodex.ui.theme.grimeDeep
import com.telnodex.ui.theme.rinse
import com.telnodex.ui.theme.rinsePale
import com.telnodex.ui.theme.squeegee
import com.telnodex.ui.theme.statusTone

/**
 * Progress bar for a job's status. The fill sweeps in from the start edge (right in RTL) with a
 * bright blade at its leading edge; its colour follows the status tone. Cancelled and unknown
 * statuses show only a grimy empty track.
 */
@Composable
fun Wipe(
    status: Status,
    modifier: Modifier = Modifier,
    height: Dp = 8.dp,
    animated: Boolean = true,
) {
    // Fixed share of the width this status fills, from 0 for cancelled or unknown up to 1 for any
    // finished status.
    val progress = status.travel()
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // UNKNOWN is grouped with CANCELLED here, so it also draws only the empty track.
    val cancelled = status == Status.CANCELLED || status == Status.UNKNOWN
    val wipeLabel = statusLabel(status) // used as the a11y contentDescription

    // When animating, the bar starts empty and is armed after the first composition so the fill
    // sweeps in; without animation it starts armed.
    val animate = if (animated) LocalAnimationsEnabled.current else false
    // Remembered across recompositions, so once set it stays true; later status changes then
    // animate from the current fill to the new target rather than restarting from empty.
    var armed by remember { mutableStateOf(!animate) }
    // Runs after the first composition, so with animation on the first frame targets 0 and the
    // next frame targets progress, which produces the sweep.
    LaunchedEffect(status) { armed = true }
    // With animation off the tween lasts 0 ms, so the fill jumps straight to its target.
    val fraction by animateFloatAsState(
        targetValue = if (armed) progress else 0f,
        animationSpec = tween(if (animate) 820 else 0, easing = settle),
        label = "wipe",
    )
    // The blade pulses only while the job is in progress and animations are on.
    val glow by rememberInfiniteTransition(label = "blade").animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Reverse),
        label = "bladeGlow",
    )
    // The infinite transition runs regardless; for any other status, or with animations off, its
    // value is replaced by 0 and the edge line keeps its base alpha.
    val bladeGlow = if (animate && status == Status.IN_PROGRESS) glow else 0f
    val tone = clearTone(status)

    Canvas(
        modifier
            .fillMaxWidth()
            .height(height)
            .clip(MaterialTheme.shapes.extraSmall)
            .semantics(mergeDescendants = false) { contentDescription = wipeLabel },
    ) {
        val w = size.width
        val h = size.height
        // Cancelled and unknown draw a flat translucent track and return before any fill, blade or
        // edge line is drawn.
        if (cancelled) {
            drawRect(grime.copy(alpha = 0.30f), size = Size(w, h))
            return@Canvas
        }
        // Track (dirty glass)
        val fill = fraction.coerceIn(0f, 1f) * w
        drawRect(Brush.verticalGradient(listOf(grimeDeep.copy(alpha = 0.34f), grime.copy(alpha = 0.22f))), size = Size(w, h))

        // Cleaned glass floods from the start edge (left in LTR, right in RTL)
        val fillBrush = Brush.verticalGradient(listOf(tone.copy(alpha = 0.95f), tone.copy(alpha = 0.65f)))
        // Example: with w = 300 px and IN_PROGRESS settled at 0.78, fill is 234; LTR draws x
        // 0..234 and RTL draws x 66..300, so the fill always touches the start edge.
        if (fill > 0f) {
            val originX = if (rtl) w - fill else 0f
            drawRect(fillBrush, topLeft = Offset(originX, 0f), size = Size(fill, h))
        }
        // Finishing blade at the leading edge — a bright gradient edge, not a dot
        val blade = (w * 0.16f).coerceAtMost(fill)
        if (blade > 0f) {
            // Continuing the example, LTR places the blade at 186..234 and RTL at 66..114, so in
            // both directions it sits just inside the leading edge.
            val bladeX = if (rtl) w - fill else fill - blade
            // Gradient stops are ordered so the bright end lands on the leading edge: the left end
            // in RTL, the right end in LTR.
            val bladeBrush = if (rtl) {
                Brush.horizontalGradient(listOf(rinsePale.copy(alpha = 0.75f), Color.Transparent), startX = bladeX, endX = bladeX + blade)
            } else {
                Brush.horizontalGradient(listOf(Color.Transparent, rinsePale.copy(alpha = 0.75f)), startX = bladeX, endX = bladeX + blade)
            }
            drawRect(bladeBrush, topLeft = Offset(bladeX, 0f), size = Size(blade, h))
        }
        // Thin line at the leading edge until the sweep is complete; its alpha follows the glow.
        if (fraction < 0.999f) {
            val lineX = if (rtl) w - fill else fill
            // Half this width is subtracted below so that the line is centred on the edge.
            val lineW = 2.5.dp.toPx()
            // Alpha runs from 0.55 at glow 0 to 1.0 at glow 1.
            val lineAlpha = 0.45f * bladeGlow + 0.55f
            drawRect(rinse.copy(alpha = lineAlpha), topLeft = Offset(lineX - lineW / 2f, 0f), size = Size(lineW, h))
        }
    }
}

/** Wipe with the status label below it, plus an optional trailing slot. */
@Composable
fun WipeWithLabel(
    status: Status,
    modifier: Modifier = Modifier,
    trailing: @Composable (() -> Unit)? = null,
) {
    // Here Wipe keeps its default 8 dp height and animation.
    Column(modifier) {
        Wipe(status)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusHint(status) {
                Text(
                    statusLabel(status),
                    style = MaterialTheme.typography.labelMedium,
                    color = if (status == Status.CANCELLED || status == Status.UNKNOWN) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        statusTone(status)
                    },
                )
            }
            // The 8 dp gap is added only when a trailing slot exists.
            if (trailing != null) {
                Spacer(Modifier.width(8.dp))
                trailing()
            }
        }
    }
}

/**
 * The job's path as a filled track with milestone labels below. Cancelled dims the labels and
 * adds a quiet note underneath.
 */
@Composable
fun WipeTimeline(status: Status, modifier: Modifier = Modifier) {
    val milestones = listOf(
        Status.NEW, Status.PRE_CONFIRMED, Status.DISPATCHED, Status.IN_PROGRESS, Status.DONE,
    )
    // Position of the last milestone the status has reached, or -1 when none is reached; the label
    // colours below compare each position with it.
    val index = milestones.indexOfLast { status.reached(it) }
    // Only CANCELLED counts here; UNKNOWN still gets the empty bar from Wipe, but its labels
    // follow the index rules below.
    val cancelled = status == Status.CANCELLED
    Column(modifier.fillMaxWidth()) {
        Wipe(status, height = 10.dp)
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // weight(1f) gives each of the five labels an equal share of the row.
            milestones.forEachIndexed { i, milestone ->
                Text(
                    statusMilestone(milestone),
                    modifier = Modifier.weight(1f).padding(horizontal = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = when {
                        cancelled -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                        i == index -> clearTone(status)
                        i <= index -> MaterialTheme.colorScheme.onSurfaceVariant
                        else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f)
                    },
                )
            }
        }
        if (cancelled) {
            Spacer(Modifier.height(8.dp))
            Text(statusLabel(Status.CANCELLED), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * The when has no else branch, so every Status value needs a position here; several share one,
 * such as QUOTED and FOLLOW_UP at 0.26, and all five finished statuses fill the bar.
 */
private fun Status.travel(): Float = when (this) {
    Status.NEW -> 0.10f
    Status.INSPECTION -> 0.18f
    Status.QUOTED, Status.FOLLOW_UP -> 0.26f
    Status.PRE_CONFIRMED -> 0.35f
    Status.CONFIRMED -> 0.42f
    Status.DISPATCHED -> 0.55f
    Status.KIT_HANDED -> 0.58f
    Status.IN_PROGRESS -> 0.78f
    Status.DONE, Status.AWAITING_COLLECTION, Status.COLLECTED, Status.PAID, Status.COMPLETED -> 1.0f
    Status.CANCELLED, Status.UNKNOWN -> 0f
}

/**
 * Citrus while in progress, the status's own tone once finished, and squeegee for everything else,
 * including cancelled, although Wipe never draws a fill for cancelled.
 */
private fun clearTone(status: Status): Color = when (status) {
    Status.IN_PROGRESS -> citrus
    Status.DONE, Status.AWAITING_COLLECTION, Status.COLLECTED, Status.PAID, Status.COMPLETED ->
        statusTone(status)
    else -> squeegee
}
