package com.telnodex.ui.jobs

// Number of lines shown.
const val LINES_SHOWN = 4
