package com.telnodex.ui.components

import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable

import com.telnodex.data.Status
import com.telnodex.ui.statusExplainer

/**
 * Wraps [content] in a tooltip box that explains [status] in plain language.
 * When there is no explainer text for the status, [content] is shown as is.
 */
@Composable
fun StatusHint(status: Status, content: @Composable () -> Unit) {
    val tip = statusExplainer(status)
    // An empty explainer skips the tooltip wrapper entirely, so the content is laid out with no
    // tooltip behaviour.
    if (tip.isEmpty()) {
        content()
        return
    }
    // Tooltip state is remembered here, so each StatusHint keeps its own show and hide state
    // across recompositions.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(tip) } },
        state = rememberTooltipState(),
        content = content,
    )
}
