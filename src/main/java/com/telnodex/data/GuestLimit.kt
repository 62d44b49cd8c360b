/*
 * Holds a limit, by default DAILY_BOOKINGS, and a used count starting at zero.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

@Serializable
data class GuestLimit(
    val limit: Int = DAILY_BOOKINGS,
    val used: Int = 0,
)
