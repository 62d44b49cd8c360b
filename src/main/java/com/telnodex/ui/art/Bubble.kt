package com.telnodex.ui.art

/** Drifting micro-bubble. */
private data class Bubble(val x: Float, val r: Float, val speed: Float, val phase: Float, val sway: Float)
