/*
 * Serializable wrapper for an optional count; absent values decode as null.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

/**
 * Default null lets input without a value field still deserialize.
 */
@Serializable
data class Count(val value: Long? = null)
