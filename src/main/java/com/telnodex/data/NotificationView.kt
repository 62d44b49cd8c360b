package com.telnodex.data

import kotlinx.serialization.Serializable

/** A notification as the backend presents it. */
@Serializable
data class NotificationView(
    val id: String = "",
    val title: String? = null,
    val summary: String? = null,
    val date: String? = null,
    val time: String? = null,
    val seen: Boolean = false,
    val requestId: String? = null,
)
