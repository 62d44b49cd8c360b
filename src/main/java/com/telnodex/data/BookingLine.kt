/*
 * Holds a service id with a fractional Double quantity, serializable through
 * kotlinx.serialization.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

@Serializable
data class BookingLine(
    val serviceId: String,
    val quantity: Double,
)
