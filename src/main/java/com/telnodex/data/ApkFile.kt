package com.telnodex.data

import kotlinx.serialization.Serializable

/** Path, size and SHA-256 of an APK file. */
@Serializable
data class ApkFile(
  val path: String = "",
  val size: Long = 0,
  val sha256: String = "",
)
