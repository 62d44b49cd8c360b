/*
 * Serializable labelled amount with an optional reason; defaults fill any fields missing when
 * decoding.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

@Serializable
data class Adjustment(
    val label: String = "",
    val reason: String? = null,
    val amount: Double = 0.0,
)
