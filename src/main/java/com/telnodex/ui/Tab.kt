/*
 * Holds one tab's destination, text label and vector icon together.
 */
package com.telnodex.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class Tab(
    val dest: Dest,
    val label: String,
    val icon: ImageVector
)
