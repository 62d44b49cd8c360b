package com.telnodex.ui.jobs

import androidx.compose.ui.graphics.ImageBitmap

import com.telnodex.data.PlacePhoto

/**
 * The job detail's photo state: the list (null until loaded), the thumbnails, the number of
 * uploads in flight, the photo being removed, and the last error.
 */
data class PlacePhotos(
    val list: List<PlacePhoto>? = null,
    val thumbs: Map<String, ImageBitmap> = emptyMap(),
    val sending: Int = 0,
    val removing: String? = null,
    val error: String? = null,
)
