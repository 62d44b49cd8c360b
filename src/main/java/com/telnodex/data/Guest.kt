package com.telnodex.data

import android.content.Context
import androidx.core.content.edit
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Guest state kept on the device: contact details, secret key and the daily booking count. */
class Guest(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The guest's secret key, created and stored the first time it is asked for, or again when the
     * stored value is not a valid guest key.
     */
    @Synchronized
    fun key(): String {
        // A stored value that fails the pattern is replaced, not returned.
        prefs.getString(KEY_SECRET, null)
            ?.takeIf(::isGuestKey)
            ?.let { return it }

        // Synchronized with the read above, so two callers cannot each create and return a
        // different key.
        val fresh = newGuestKey()
        // Committed synchronously, so the key is on disk before anyone gets it; a later call
        // returns the same key.
        prefs.edit(commit = true) { putString(KEY_SECRET, fresh) }
        return fresh
    }

    /** This guest's topic, derived from the hash of [key]; the key itself is not used directly. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun topic(): String = guestTopic(guestKeyHash(key()))

    /** Whether this guest has booked at least once. */
    fun hasBooked(): Boolean = prefs.getBoolean(KEY_BOOKED, false)

    /**
     * Filled from prefs when the object is built, so it must stay declared after prefs.
     */
    private val _contact = MutableStateFlow(readContact())
    val contact: StateFlow<Contact?> = _contact

    fun saveContact(contact: Contact) {
        // trim() strips every Unicode whitespace, so an all-blank name and phone save as empty
        // and [readContact] reads them back as no contact.
        prefs.edit {
            putString(KEY_NAME, contact.name.trim())
            putString(KEY_PHONE, contact.phone.trim())
            putString(KEY_AREA_ID, contact.areaId)
            putString(KEY_AREA_NAME, contact.areaName)
            putString(KEY_ADDRESS, contact.address.trim())
        }
        // Read back so the flow holds the trimmed values, or null when name and phone are both
        // blank.
        _contact.value = readContact()
    }

    /** How many bookings were noted on [today]. */
    fun bookingsToday(today: LocalDate = damascusToday()): Int =
        if (prefs.getString(KEY_DAY, null) == today.toString()) {
            prefs.getInt(KEY_COUNT, 0)
        } else {
            0
        }

    /**
     * Counts the request that was just filed for today, and remembers that there has been at least
     * one booking at all.
     */
    fun noteBooking(today: LocalDate = damascusToday()) {
        prefs.edit {
            putString(KEY_DAY, today.toString())
            // The read sees the stored values, not this edit, so the first booking on a new day
            // stores 1.
            putInt(KEY_COUNT, bookingsToday(today) + 1)
            putBoolean(KEY_BOOKED, true)
        }
    }

    /** Raises today's count to at least the daily limit, so no further booking is attempted today. */
    fun noteLimitReached(today: LocalDate = damascusToday()) {
        prefs.edit {
            putString(KEY_DAY, today.toString())
            // max keeps a count that is already above the limit instead of lowering it.
            putInt(KEY_COUNT, max(DAILY_BOOKINGS, bookingsToday(today)))
        }
    }

    data class Contact(
        val name: String,
        val phone: String,
        val areaId: String? = null,
        val areaName: String? = null,
        val address: String = "",
    ) {
        /**
         * There is an area only when areaId is set; areaName may still be null.
         */
        val area: AreaOption? get() = areaId?.let { AreaOption(it, areaName) }
    }

    /**
     * Area and address alone do not make a contact; at least a name or a phone is needed.
     */
    private fun readContact() = Contact(
        name = prefs.getString(KEY_NAME, null).orEmpty(),
        phone = prefs.getString(KEY_PHONE, null).orEmpty(),
        areaId = prefs.getString(KEY_AREA_ID, null),
        areaName = prefs.getString(KEY_AREA_NAME, null),
        address = prefs.getString(KEY_ADDRESS, null).orEmpty(),
    ).takeIf { it.name.isNotBlank() || it.phone.isNotBlank() }

    private companion object {
        const val PREFS = "cleanit.guest"
        const val KEY_NAME = "name"
        const val KEY_PHONE = "phone"
        const val KEY_AREA_ID = "areaId"
        const val KEY_AREA_NAME = "areaName"
        const val KEY_ADDRESS = "address"
        const val KEY_DAY = "day"
        const val KEY_COUNT = "count"
        const val KEY_BOOKED = "booked"
        const val KEY_SECRET = "key"
    }
}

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
