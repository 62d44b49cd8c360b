/*
 * Booking request that kotlinx.serialization can encode and decode; only requiredDate must be
 * given.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

/**
 * Null-defaulted fields may be absent when decoding, and default Json settings omit them when
 * encoding.
 */
@Serializable
data class BookingBody(
    val serviceId: String? = null,
    val quantity: Double? = null,
    val lines: List<BookingLine>? = null,
    val requiredDate: String,
    val requiredTime: String? = null,
    val address: String? = null,
    val area: String? = null,
    val areaId: String? = null,
    val phone: String? = null,
    val notes: String? = null,
    val name: String? = null,
)
