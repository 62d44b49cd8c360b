/*
 * Carries the old and new password strings together as one kotlinx-serializable object.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordBody(
    val oldPassword: String,
    val newPassword: String,
)
