package com.telnodex.data

import kotlinx.serialization.Serializable

/** A line on a job, optionally with a unit [quantity] and [unitPrice]. */
@Serializable
data class JobLine(
    val serviceName: String? = null,
    val serviceIcon: String? = null,
    val unit: String? = null,
    val unitLabel: String? = null,
    val quantity: Double? = null,
    val unitPrice: Double? = null,
    val amount: Double? = null,
    val durationMinutes: Int? = null,
)
