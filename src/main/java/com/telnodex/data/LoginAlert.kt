/*
 * Serializable login alert record; every property has a default, so missing keys decode as empty,
 * null or false.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginAlert(
    val id: String = "",
    val name: String? = null,
    val code: String? = null,
    val browser: Boolean = false,
    val at: String? = null,
    val active: Boolean = false
)
