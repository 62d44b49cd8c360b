package com.telnodex.data

import kotlinx.serialization.Serializable

/** A device record: id, name, code and whether it is a browser. */
@Serializable
data class SessionDevice(
    val id: String? = null,
    val name: String? = null,
    val code: String? = null,
    val browser: Boolean = false,
)
