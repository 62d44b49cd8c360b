/*
 * Serializable set of optional profile fields; each defaults to null, so any subset of them can be
 * built.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileUpdate(
    val name: String? = null,
    val altPhone: String? = null,
    val address: String? = null,
    val area: String? = null,
    val areaId: String? = null,
    val city: String? = null
)
