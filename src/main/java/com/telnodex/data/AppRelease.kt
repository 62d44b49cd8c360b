package com.telnodex.data

import kotlinx.serialization.Serializable

/** A published app release. */
@Serializable
data class AppRelease(
    val version: String = "",
    val versionCode: Long = 0,
    val publishedAt: String = "",
    val notes: List<String> = emptyList(),
    val url: String = "",
    val apk: ApkFile? = null
)
