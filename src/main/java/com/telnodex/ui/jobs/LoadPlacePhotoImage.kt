package com.telnodex.ui.jobs

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import com.telnodex.data.PlacePhoto

/** Loads the large image of [photo] and opens it. */
internal suspend fun loadPlacePhotoImage(
    jobDetailViewModel: JobDetailViewModel,
    photo: PlacePhoto,
    open: MutableState<ImageBitmap?>
) {
    // Replaces the open image with whatever large returns for this id.
    open.value = jobDetailViewModel.large(photo.id)
}
