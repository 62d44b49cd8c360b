package com.telnodex.ui.intro

import androidx.compose.ui.graphics.vector.ImageVector

/** One onboarding page: a vector art drawn in code, a title, and a body line. */
internal data class Page(val art: ImageVector, val title: String, val body: String)
