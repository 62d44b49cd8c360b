package com.telnodex.data

import kotlinx.serialization.Serializable

/**
 * <h2>PaymentLine</h2>
 *
 * A single payment line.
 *
 * [number]  Line number.
 * [date]    Date of the line.
 * [amount]  Line amount.
 * [collected] Whether this line has been collected.
 */
@Serializable
data class PaymentLine(
    val id: String? = null,
    val number: Long? = null,
    val date: String? = null,
    val amount: Double? = null,
    val collected: Boolean = false,
)
