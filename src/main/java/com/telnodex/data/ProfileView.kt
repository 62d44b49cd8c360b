/*
 * Describes a profile as a serializable record whose fields are all optional.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

/**
 * Each property has a default (id empty, the rest null), so kotlinx.serialization can decode a
 * payload that omits any key.
 */
@Serializable
data class ProfileView(
    val id: String = "",
    val number: Long? = null,
    val name: String? = null,
    val phone: String? = null,
    val altPhone: String? = null,
    val address: String? = null,
    val area: String? = null,
    val areaId: String? = null,
    val city: String? = null,
    val lifetimePaid: Double? = null,
    val outstanding: Double? = null,
)
