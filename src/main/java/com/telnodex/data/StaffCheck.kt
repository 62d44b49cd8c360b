package com.telnodex.data

import kotlinx.serialization.Serializable

/**
 * A staff check entry. Every field has a default, so each one is optional
 * when decoding.
 */
@Serializable
data class StaffCheck(
    val name: String = "",
    val number: Long? = null,
    val onStaff: Boolean = false,
    val expected: Boolean = false,
    val photo: Boolean = false,
    val visits: List<StaffVisit> = emptyList(),
    val gender: String? = null,
)
