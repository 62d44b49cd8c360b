/*
 * Serializable session state whose defaults let missing fields decode as null or an empty alert
 * list.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionSecurity(
    val device: SessionDevice? = null,
    val passwordLockedUntil: String? = null,
    val alerts: List<LoginAlert> = emptyList(),
)
