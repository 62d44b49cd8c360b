package com.telnodex.data

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64

/** Booking days are counted in Damascus time. */
private val DAMASCUS: ZoneId = ZoneId.of("Asia/Damascus")

/** Default number of bookings a guest may file per day. */
const val DAILY_BOOKINGS = 5

/** Name of the daily requests limit setting. */
const val DAILY_REQUESTS_LIMIT = "DAILY_REQUESTS_LIMIT"

/**
 * The alphabet is URL-safe Base64; a generated key is 43 characters, inside the 32 to 128 range.
 */
private val GUEST_KEY = Regex("[A-Za-z0-9_-]{32,128}")

fun isGuestKey(key: String): Boolean = GUEST_KEY.matches(key)

/** 32 random bytes, URL-safe Base64 without padding. */
fun newGuestKey(random: SecureRandom = SecureRandom()): String {
    // 32 bytes give 256 bits, which encode to 43 characters once the padding is dropped.
    val bytes = ByteArray(32)
    random.nextBytes(bytes)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

/** Plain SHA-256 of the key, as lowercase hex. */
@Throws(IOException::class, NoSuchAlgorithmException::class)
fun guestKeyHash(key: String): String = sha256Hex(key)

/** "guest-" followed by the first 32 hex digits of SHA-256 of "topic:" plus [keyHash]. */
@Throws(IOException::class, NoSuchAlgorithmException::class)
fun guestTopic(keyHash: String): String =
    "guest-${sha256Hex("topic:$keyHash").take(32)}"

/**
 * Each byte becomes two digits, negative ones included (-1 gives "ff"), so the result is always 64
 * characters.
 */
@Throws(IOException::class, NoSuchAlgorithmException::class)
private fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }


/**
 * The zone is fixed, so the device's own time zone never moves the day boundary.
 */
fun damascusToday(): LocalDate = LocalDate.now(DAMASCUS)
