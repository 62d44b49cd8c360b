package com.telnodex.data

import kotlinx.serialization.Serializable

/** Number of jobs in a given status. */
@Serializable
data class StatusCount(
    val status: String? = null,
    val count: Int = 0,
) {
    /**
     * Parsed on every read; a null or unrecognised status becomes UNKNOWN.
     */
    val state: Status get() = Status.from(status)
}
