package com.telnodex.data

import java.io.File
import java.security.MessageDigest
import java.util.Locale

/** Splits "1.2.3"-style versions into integers, e.g. "1.10" -> [1, 10]. */
private fun parseVersionParts(s: String): List<Int> =
    s.trim().split('.').map { it.trim().toIntOrNull() ?: 0 }

/**
 * Whether the version the server offers is newer than the one installed.
 *
 * It compares the parts as numbers, not as text, which would rate "1.10" below
 * "1.9". A part that cannot be read counts as 0, and so does a missing one.
 */
fun isNewerVersion(server: String, installed: String): Boolean {
    val s = parseVersionParts(server)
    val i = parseVersionParts(installed)
    val n = maxOf(s.size, i.size)
    for (k in 0 until n) {
        // A missing part counts as 0, so "1.0" against "1" comes out equal. "1.10" against "1.9"
        // is decided at the second part: 10 - 9 = 1, so it is newer.
        val diff = s.getOrElse(k) { 0 } - i.getOrElse(k) { 0 }
        if (diff != 0) return diff > 0
    }
    // Equal versions are not newer.
    return false
}

/**
 * A download link is taken from the server, so it is checked before it is
 * followed: it has to be https, with no whitespace anywhere in it.
 */
fun isSafeLink(link: String): Boolean =
    link.trim().startsWith("https://", ignoreCase = true) && link.none { it.isWhitespace() }

/** The SHA-256 of a file, as lowercase hex. */
fun sha256Of(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Only the bytes read this time are hashed, because the rest of the buffer may still
            // hold an earlier chunk.
            digest.update(buffer, 0, read)
        }
    }
    // Each byte gives exactly two digits, negative ones included, so the 32-byte digest gives the
    // 64 characters that updateFileName expects.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/** Whether a downloaded file is the release the server described: same size, same checksum. */
fun isTheRelease(file: File, apk: ApkFile): Boolean =
    file.isFile && file.length() == apk.size &&
        sha256Of(file).equals(apk.sha256, ignoreCase = true)

/** A size in megabytes, with one decimal. */
fun megabytes(bytes: Long): String =
    String.format(Locale.US, "%.1f", bytes / 1_048_576.0)

/**
 * The file name to keep a download under: the lowercase checksum plus ".apk".
 *
 * The checksum comes from the server, so it is only used when it is exactly 64
 * hex digits; anything else gives null.
 */
fun updateFileName(apk: ApkFile): String? {
    val hash = apk.sha256.lowercase(Locale.US)
    // The test runs after lowercasing, so an uppercase checksum passes. Only hex digits pass, so
    // the name cannot hold a path separator.
    val valid = hash.length == 64 && hash.all { it in '0'..'9' || it in 'a'..'f' }
    return if (valid) "$hash.apk" else null
}

/**
 * The number of whole seconds left, given the bytes done so far and the rate.
 *
 * No rate, or nothing left, gives null. The division rounds up.
 */
fun secondsLeft(done: Long, size: Long, perSecond: Long): Long? =
    if (perSecond <= 0 || size <= done) null else (size - done + perSecond - 1) / perSecond

/**
 * Whether it is time to ask the server again: when forced, when never asked
 * before, or when twenty seconds have passed since the last time.
 */
fun asksNow(now: Long, askedAt: Long, force: Boolean): Boolean =
    force || askedAt == 0L || now - askedAt >= 20_000L
