/*
 * Serializable login request; username and password are required, and the other fields default to
 * true, "android" and null.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginBody(
    val username: String,
    val password: String,
    val rememberMe: Boolean = true,
    val deviceModel: String = "android",
    val deviceId: String? = null
)
