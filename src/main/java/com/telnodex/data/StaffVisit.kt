package com.telnodex.data

import kotlinx.serialization.Serializable

/**
 * Field-staff visit: job id, number, service, address, time and the staff role.
 */
@Serializable
data class StaffVisit(
    val jobId: String = "",
    val number: Long? = null,
    val serviceName: String? = null,
    val address: String? = null,
    val time: String? = null,
    val role: String = "",
)
