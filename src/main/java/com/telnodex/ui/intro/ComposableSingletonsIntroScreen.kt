package com.telnodex.ui.intro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telnodex.ui.theme.rinsePale

/**
 * Content of the intro screen's skip TextButton.
 */
internal val skipButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "تخطَّ",
        style = MaterialTheme.typography.labelMedium,
        color = rinsePale,
    )
}
