package com.telnodex.data

import kotlinx.serialization.Serializable

/**
 * The server's error body: code, message and an optional detail line.
 */
@Serializable
data class ApiError(
    val code: String? = null,
    val message: String? = null,
    val detail: String? = null,
) {
    /** detail if it is not blank, else message. */
    val words: String? get() = detail?.takeIf { it.isNotBlank() } ?: message
}
