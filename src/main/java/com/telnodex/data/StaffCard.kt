/*
 * Serializable staff card; missing fields decode to an empty name, nulls, or false flags.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

@Serializable
data class StaffCard(
    val name: String = "",
    val number: Long? = null,
    val photo: Boolean = false,
    val valid: Boolean = false,
    val gender: String? = null,
)
