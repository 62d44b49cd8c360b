/*
 * Serializable per-job record with a required jobId; open, max and team fall back to their
 * defaults when missing.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

@Serializable
data class TeamFeedback(
    val jobId: String,
    val open: Boolean = false,
    val max: Int = 5,
    val team: List<TeamMember> = emptyList(),
)
