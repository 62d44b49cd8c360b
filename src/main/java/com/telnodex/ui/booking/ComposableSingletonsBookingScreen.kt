/*
 * Holds two prebuilt row-scoped composable lambdas, each showing one fixed Arabic text label, so
 * button content can reuse them.
 */
package com.telnodex.ui.booking

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsBookingScreen {
    val doneLabel: @Composable RowScope.() -> Unit = {
        Text("تم")
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("إلغاء")
    }
}
