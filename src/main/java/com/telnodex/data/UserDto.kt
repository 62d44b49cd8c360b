package com.telnodex.data

import kotlinx.serialization.Serializable

// Serialized user record; every field is optional and defaults to null.
@Serializable
data class UserDto(
    val id: String? = null,
    val name: String? = null,
    val username: String? = null,
    val phone: String? = null,
    val type: String? = null,
)
