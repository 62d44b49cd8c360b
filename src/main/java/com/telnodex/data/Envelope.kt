package com.telnodex.data

import kotlinx.serialization.Serializable

/** Every answer of the API: the data, a message, and an error on failure. */
@Serializable
data class Envelope<T>(
    val data: T? = null,
    val message: String? = null,
    val error: ApiError? = null,
)
