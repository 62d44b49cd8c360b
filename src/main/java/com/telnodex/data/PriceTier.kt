/*
 * Serializable minimum quantity and unit price, each nullable and defaulting to null.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

@Serializable
data class PriceTier(
    val minQuantity: Double? = null,
    val unitPrice: Double? = null
)
