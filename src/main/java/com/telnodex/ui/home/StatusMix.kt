/*
 * Turns per-status job counts into labelled stages and draws them as a colour bar over a
 * two-column legend. stagesOf drops empty and UNKNOWN rows, orders the rest by status ordinal and
 * merges rows sharing a label into one stage with a summed count. mixWeights turns stage counts
 * into width shares with a floor. StatusMix draws both views in the same stage order, and bar
 * segments and legend chips all pass the tapped stage to onOpen.
 */
package com.telnodex.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.telnodex.data.Status
import com.telnodex.data.StatusCount
import com.telnodex.ui.components.Card
import com.telnodex.ui.statusLabel
import com.telnodex.ui.theme.outline
import com.telnodex.ui.theme.statusTone

/** Minimum width share of a stage in the bar. */
const val MIX_FLOOR = 0.06f

/** Statuses sharing the same label merge into one stage, in status order. */
fun stagesOf(counts: List<StatusCount>): List<JobStage> =
    counts
        .filter { it.count > 0 && it.state != Status.UNKNOWN }
        .sortedBy { it.state.ordinal }
        .groupBy { statusLabel(it.state) }
        .map { (label, rows) ->
            JobStage(label, rows.map { it.state }.distinct(), rows.sumOf { it.count })
        }

/** Widths scale by count, min [floor] so no nonzero stage vanishes. */
fun mixWeights(counts: List<Int>, floor: Float = MIX_FLOOR): List<Float> {
    // When the total is zero or negative, every weight is 0f.
    val sum = counts.sum()
    if (sum <= 0) return counts.map { 0f }
    // With counts [1, 99] the sum is 100, so the shares are 0.01 and 0.99. The first is raised to
    // the 0.06 floor, giving [0.06, 0.99]. These no longer add up to 1, but Row weights split the
    // free width by each weight's part of the total, so the small stage gets about 5.7%.
    return counts.map { maxOf(it.toFloat() / sum, floor) }
}

/** Job status mix: a proportional bar and a legend of stages. Tapping a stage calls [onOpen]. */
@Composable
fun StatusMix(
    stages: List<JobStage>,
    modifier: Modifier = Modifier,
    onOpen: (JobStage) -> Unit,
) {
    // With no stages, nothing is drawn, not even the card.
    if (stages.isEmpty()) return
    // Status tones carry the meaning and the legend names every step, so the bar is
    // hidden from accessibility services. Weights are only recomputed when stages change.
    val weights = remember(stages) { mixWeights(stages.map { it.count }) }
    Card(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(14.dp)
                .clip(RoundedCornerShape(7.dp))
                .clearAndSetSemantics { },
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // weights was built from the same stages list in the same order, so index i gives this
            // stage's share.
            stages.forEachIndexed { i, stage ->
                Box(
                    Modifier
                        .weight(weights[i])
                        .fillMaxHeight()
                        .background(statusTone(stage.status))
                        .clickable { onOpen(stage) },
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // Legend: each step names itself next to its color, two steps per row.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Five stages make rows of two, two and one.
            stages.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    pair.forEach { stage -> StageChip(stage, Modifier.weight(1f)) { onOpen(stage) } }
                    // A filler takes the missing column so a lone chip stays half-width, matching
                    // the chips above it.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Legend entry: a rounded, bordered, tappable row with a tone dot, the label and the stage count.
 * The row is at least 42dp tall and is announced as a button.
 */
@Composable
private fun StageChip(stage: JobStage, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clipping before clickable keeps the ripple inside the rounded corners. Padding comes after
    // clickable, so the padded area is tappable too.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, outline, RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 42.dp)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(9.dp)
                .background(statusTone(stage.status), CircleShape),
        )
        // The label takes the spare width, which pushes the count to the trailing edge.
        Text(
            stage.label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
        )
        Text(stage.count.toString(), style = MaterialTheme.typography.titleSmall)
    }
}
