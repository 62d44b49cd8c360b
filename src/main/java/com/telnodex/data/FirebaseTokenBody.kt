/*
 * Holds a model string and a token together as one serializable value.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

/**
 * Serialized field names default to the property names, model and token.
 */
@Serializable
data class FirebaseTokenBody(
    val model: String,
    val token: String,
)
