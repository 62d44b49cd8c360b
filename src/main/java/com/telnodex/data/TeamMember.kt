/*
 * Serializable team member with a required id, a lead flag, and an optional rating and note.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

@Serializable
data class TeamMember(
    val id: String,
    val name: String = "",
    val lead: Boolean = false,
    val rating: Int? = null,
    val note: String? = null,
)
