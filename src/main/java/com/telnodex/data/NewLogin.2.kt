package com.telnodex.data

import java.time.Instant
import java.time.OffsetDateTime

const val PASSWORD_CHANGE_LOCKED = "PASSWORD_CHANGE_LOCKED"

/** Parses an ISO-8601 timestamp with an offset, or a plain instant; null when blank or unparsable. */
fun parseInstant(raw: String?): java.time.Instant? {
    val s = raw?.trim().orEmpty()
    if (s.isEmpty()) return null
    // The offset form is tried first, then a plain instant; if both fail, the result is null.
    return runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
        ?: runCatching { Instant.parse(s) }.getOrNull()
}

/** Whether an ISO-8601 instant is still in the future. Pure. */
fun isLockedAt(until: String?, now: java.time.Instant = java.time.Instant.now()): Boolean =
    parseInstant(until)?.isAfter(now) == true
