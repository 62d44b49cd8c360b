package com.telnodex.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Label of the "continue without an account" text button. */
private val textButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "المتابعة بدون حساب",
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
    )
}
