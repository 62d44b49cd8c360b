package com.telnodex.data

import android.os.Build

/** Human-readable device model (Build.MANUFACTURER + MODEL), e.g. "samsung SM-G998B". */
object DeviceInfo {
    val model: String by lazy {
        // If both Build fields are blank, the model falls back to "android".
        val raw = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "android" }
        raw.take(64) // guards against an overly long string
    }
}
