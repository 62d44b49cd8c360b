/*
 * Holds fixed composable lambdas for the profile screen in one object, so each is built once and
 * every caller receives the same instance. The saved note draws a styled Text directly, the two
 * cards pass an icon and two strings to Line, and the last entry wraps VersionCard. Receiver types
 * set where each may be called: the saved note needs an AnimatedVisibilityScope and the cards a
 * ColumnScope.
 */
package com.telnodex.ui.profile

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telnodex.ui.art.CleanIcons
import com.telnodex.ui.theme.settled

internal object ComposableSingletons {
    // Confirmation shown once the details have been saved.
    internal val detailsSavedNote: @Composable AnimatedVisibilityScope.() -> Unit = {
        Text(
            "\u062d\u064f\u0641\u0638\u062a \u0628\u064a\u0627\u0646\u0627\u062a\u0643.",
            modifier = Modifier.padding(top = 8.dp),
            color = settled,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    internal val existingAccountCard: @Composable ColumnScope.() -> Unit = {
        Line(
            CleanIcons.shield,
            "\u0644\u062f\u064a\u0643 \u062d\u0633\u0627\u0628 \u0633\u0627\u0628\u0642 \u0641\u064a \u0627\u0644\u062a\u0637\u0628\u064a\u0642\u061f",
            "\u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0644\u062a\u0631\u0649 \u0637\u0644\u0628\u0627\u062a\u0643 \u0648\u0641\u0648\u0627\u062a\u064a\u0631\u0643 \u0627\u0644\u0642\u062f\u064a\u0645\u0629. \u0627\u0644\u062d\u062c\u0632 \u0644\u0627 \u064a\u062d\u062a\u0627\u062c \u0625\u0644\u064a\u0647.",
        )
    }

    internal val staffCheckCard: @Composable ColumnScope.() -> Unit = {
        Line(
            CleanIcons.scan,
            "\u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0645\u0648\u0638\u0641",
            "\u0627\u0645\u0633\u062d \u0628\u0637\u0627\u0642\u0629 \u0627\u0644\u0645\u0648\u0638\u0641 \u0639\u0644\u0649 \u0628\u0627\u0628\u0643 \u0644\u062a\u062a\u0623\u0643\u062f \u0623\u0646\u0647 \u0645\u0646 \u0641\u0631\u064a\u0642\u0646\u0627.",
        )
    }

    /**
     * Has no receiver, unlike the other entries, so it can be placed in any composable context.
     */
    internal val versionCard: @Composable () -> Unit = {
        VersionCard()
    }
}
