/*
 * Holds the app's fixed palette as Compose Color constants and maps each Status to an accent
 * colour. Theme.kt feeds most of these constants into the Material colour scheme, while statusTone
 * is called separately wherever a status needs its own colour.
 */
package com.telnodex.ui.theme

import androidx.compose.ui.graphics.Color
import com.telnodex.data.Status

/**
 * Becomes the scheme's primary; squeegeeDark and rinsePale serve as its on-container and container
 * colours in Theme.kt.
 */
val squeegee = Color(0xFF17607F)
val squeegeeDark = Color(0xFF0F4A63)
val squeegeeLight = Color(0xFF2C7FA3)
val deepwater = Color(0xFF0C2B3A)
val deepwaterSoft = Color(0xFF163D50)

val rinse = Color(0xFF4FB3E8)
val rinsePale = Color(0xFFB9E0F5)

/**
 * The citrus group fills the scheme's secondary slots, with onCitrus as the text drawn on citrus.
 */
val citrus = Color(0xFFF5900A)
val citrusDeep = Color(0xFFD87A00)
val citrusPale = Color(0xFFFFE9C9)
val onCitrus = Color(0xFF2B1400)

val foam = Color(0xFFF2F7FA)
val foamDeep = Color(0xFFE3EDF3)

val grime = Color(0xFF8A9AA3)
val grimeDeep = Color(0xFF6B7B85)

val ink = Color(0xFF12222B)
val inkMuted = Color(0xFF5A6B75)

val settled = Color(0xFF12805F)
val settledPale = Color(0xFFD6F0E7)

val warn = Color(0xFFB4451F)
val warnPale = Color(0xFFFBE3DA)

val surface = Color(0xFFFFFFFF)
val outline = Color(0xFFD8E4EB)

/**
 * Accent colour for each status; cancelled and unknown statuses share the
 * muted text colour.
 */
fun statusTone(status: Status): Color = when (status) {
    Status.NEW -> Color(0xFFB45309)
    Status.INSPECTION -> Color(0xFF0E7490)
    Status.QUOTED -> Color(0xFF0369A1)
    Status.FOLLOW_UP -> Color(0xFF475569)
    // Statuses that share a branch get the same tone, so colour alone cannot tell them apart on
    // screen.
    Status.PRE_CONFIRMED, Status.CONFIRMED -> Color(0xFF1D4ED8)
    Status.DISPATCHED, Status.KIT_HANDED -> Color(0xFF4338CA)
    Status.IN_PROGRESS -> Color(0xFFA21CAF)
    Status.DONE, Status.AWAITING_COLLECTION, Status.COLLECTED -> Color(0xFF0F766E)
    Status.PAID, Status.COMPLETED -> Color(0xFF15803D)
    // inkMuted is also the scheme's onSurfaceVariant, so these statuses blend in with secondary
    // text.
    Status.CANCELLED, Status.UNKNOWN -> inkMuted
}
