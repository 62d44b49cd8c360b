package com.telnodex.data

import kotlinx.serialization.Serializable

/** An area to choose, or the remote-work option. */
@Serializable
data class AreaOption(
    val id: String = "",
    val name: String? = null,
    /** true for the remote-work option. */
    val remote: Boolean = false,
)
