package com.telnodex.data

import kotlinx.serialization.Serializable

/**
 * <h2>PlacePhoto</h2>
 *
 * Metadata describing one photo: its id, when it was sent and its size.
 */
@Serializable
data class PlacePhoto(val id: String, val sentAt: String? = null, val size: Long? = null)
