package com.telnodex.data

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to a limit of five with none used.
 */
@Serializable
data class GuestLimit(
    val limit: Int = 5,
    val used: Int = 0,
)
