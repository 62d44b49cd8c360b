package com.telnodex.ui.staff

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Decodes the staff photo bytes into a bitmap.
 */
internal fun decodeStaffFace(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
