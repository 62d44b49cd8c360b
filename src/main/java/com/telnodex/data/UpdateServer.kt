package com.telnodex.data

import okhttp3.HttpUrl

// A single path component made of letters, digits, '.', '_' or '-'. The components
// `.` and `..` are rejected separately.
private val SEGMENT = Regex("[A-Za-z0-9._-]+")

/**
 * The update-server file at [path] as a URL on the server [base], or `null` if [path] is
 * not a plain relative path or would lead away from [base]'s scheme, host or port.
 */
fun updateUrl(base: HttpUrl, path: String): HttpUrl? {
    val trimmed = path.trim()
    if (
        trimmed.isEmpty() ||
        trimmed.startsWith("/") ||
        trimmed.contains("://") ||
        '\\' in trimmed
    ) {
        return null
    }
    val segments = trimmed.split('/')
    // Empty segments, from "a//b" or a trailing slash, also fail the regex because it needs at
    // least one character.
    if (segments.any { it == "." || it == ".." || !SEGMENT.matches(it) }) {
        return null
    }
    // The segments are appended after base's existing path rather than replacing it.
    val url = base.newBuilder().addPathSegments(trimmed).build()
    // Reject anything that would leave the base server.
    if (url.scheme != base.scheme || url.host != base.host || url.port != base.port) {
        return null
    }
    return url
}
