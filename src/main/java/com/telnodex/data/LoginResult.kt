/*
 * Holds a login reply's optional user and token, both defaulting to null.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

/**
 * Defaults let serialized input omit either field, which then decodes to null.
 */
@Serializable
data class LoginResult(
    val user: UserDto? = null,
    val token: String? = null
)
