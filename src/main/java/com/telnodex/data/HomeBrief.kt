/*
 * Serializable summary of a customer's jobs, with counts, an outstanding amount, next and recent
 * jobs, and per-status totals; every field has a default, so decoding accepts input that omits
 * keys.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

@Serializable
data class HomeBrief(
    val customerName: String? = null,
    val openJobs: Long = 0,
    val completedJobs: Long = 0,
    val outstanding: Double? = null,
    val next: JobView? = null,
    val recent: List<JobView> = emptyList(),
    val byStatus: List<StatusCount> = emptyList(),
)
