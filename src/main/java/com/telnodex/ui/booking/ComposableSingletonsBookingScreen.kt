package com.telnodex.ui.booking

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The labels are held once, so each use shares the same lambda instance.
 */
object ComposableSingletonsBookingScreen {
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text("تم")
    }

    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text("إلغاء")
    }
}
