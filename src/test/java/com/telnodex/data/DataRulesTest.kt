/*
 * Checks data-layer helpers that need no server, using only the application context for
 * preferences. Each test feeds fixed inputs to one group of helpers and compares against worked
 * results. The groups are request paths, the customer-only login filter, guest keys and topics,
 * session storage, update URLs and files, version and link checks, download pace and ordered
 * withdrawals. hex gives the lowercase SHA-256 of a string, 64 hex digits, and the guest and
 * update checks state their expected digests with it.
 */
package com.telnodex.data

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer's rules that need no server. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * Each byte is formatted as two lowercase hex digits, so the result is always 64 characters
     * long.
     */
    private fun hex(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test fun requestsPath() {
        // With no statuses the path is bare, and UNKNOWN alone also gives no query. In the third
        // case UNKNOWN is dropped, the other statuses repeat the status parameter, true adds
        // recentlyCancelled, and "guest" replaces the prefix.
        assertEquals("customer/requests", requestsPath(emptyList(), false))
        assertEquals("customer/requests", requestsPath(listOf(Status.UNKNOWN), false))
        assertEquals("guest/requests?status=NEW&status=DONE&recentlyCancelled=true",
            requestsPath(listOf(Status.NEW, Status.UNKNOWN, Status.DONE), true, "guest"))
    }

    @Test fun customersOnly() {
        fun login(type: String?) = Outcome.Ok(LoginResult(UserDto(type = type), "t"))
        // Only the STAFF type is turned into Failure(NOT_A_CUSTOMER, null). A CUSTOMER or null
        // type, a default LoginResult, Unauthorized and other failures all pass through unchanged.
        assertEquals(Outcome.Failure(NOT_A_CUSTOMER, null), customersOnly(login("STAFF")))
        listOf(login("CUSTOMER"), login(null), Outcome.Ok(LoginResult()), Outcome.Unauthorized, Outcome.Failure("X", "m"))
            .forEach { assertEquals(it, customersOnly(it)) }
    }

    @Test fun guestKeyAndTopic() {
        val key = Guest(context).key()
        // The key is 43 characters of letters, digits, '-' and '_'. Getting the same key from a
        // second Guest instance shows that it is stored.
        assertTrue(Regex("[A-Za-z0-9_-]{43}").matches(key))
        assertEquals(key, Guest(context).key())
        assertEquals(hex(key), guestKeyHash(key))
        // The topic is "guest-" followed by the first 32 hex digits of the hash of "topic:" plus
        // the key's hash.
        assertEquals("guest-" + hex("topic:" + hex(key)).take(32), Guest(context).topic())
        // A stored key too short to pass isGuestKey is replaced rather than returned.
        context.getSharedPreferences("cleanit.guest", 0).edit().putString("key", "short").commit()
        assertNotEquals("short", Guest(context).key())
        // isGuestKey rejects 31 and 129 characters and a '+', which bounds keys to 32..128
        // characters from the allowed set.
        assertFalse(isGuestKey("a".repeat(31)) || isGuestKey("a".repeat(129)) || isGuestKey("a".repeat(40) + "+"))
    }

    @Test fun sessionStartAndEnd() {
        val session = Session(context)
        val install = session.installId()
        // The install id starts with "app:" and persists, so a second Session reads the same
        // value.
        assertTrue(install.startsWith("app:") && install == Session(context).installId())
        session.start("tok", "سارة", "0944000111")
        assertEquals(listOf("tok", "سارة", "0944000111"), listOf(session.token(), session.name(), session.phone()))
        assertTrue(Session(context).signedIn.value)
        session.end()
        assertNull(session.token())
        assertFalse(session.signedIn.value)
        // end clears the token and signedIn but keeps the name and install id.
        assertEquals("سارة" to install, session.name() to session.installId())
    }

    @Test fun updateUrl() {
        val base = "http://127.0.0.1:1/update/".toHttpUrl()
        // Surrounding spaces are trimmed, and nested relative paths stay under the base.
        assertEquals("http://127.0.0.1:1/update/latest.json", updateUrl(base, " latest.json ").toString())
        assertEquals("http://127.0.0.1:1/update/apk/a-1.apk", updateUrl(base, "apk/a-1.apk").toString())
        // Every one of these gives null: empty, absolute, parent or dot segments, empty or
        // trailing segments, a full URL, a backslash, a space and a query.
        listOf("", "/x", "../x", "a/./b", "a//b", "a/", "http://evil/x", "a\\b", "a b", "a?b")
            .forEach { assertNull(it, updateUrl(base, it)) }
    }

    @Test fun versionsAndUpdateHelpers() {
        // Segments compare as numbers, so 1.10 beats 1.9. A longer version wins over an equal
        // prefix only with a non-zero extra, so "1.0" is not newer than "1". A non-numeric version
        // is never newer.
        assertTrue(isNewerVersion("1.10", "1.9") && isNewerVersion("2.0.1", "2.0") && isNewerVersion("3", "2.9"))
        assertFalse(isNewerVersion("1.0", "1") || isNewerVersion("2.0", "2.0") || isNewerVersion("1.9", "1.10") || isNewerVersion("x", "0"))
        // isSafeLink accepts https in any case and rejects plain http, inner spaces and leading
        // spaces.
        assertTrue(isSafeLink("HTTPS://a/b"))
        assertFalse(isSafeLink("http://a/b") || isSafeLink("https://a /b") || isSafeLink(" https://a/b"))
        // 1,572,864 / 1,048,576 = 1.5.
        assertEquals("1.5", megabytes(1_572_864))
        // (0, 1000, 300) gives 4, which is (1000 − 0) / 300 = 3.33 rounded up. Equal first two
        // arguments, or a zero third, give null.
        assertEquals(4L, secondsLeft(0, 1000, 300))
        assertNull(secondsLeft(1000, 1000, 5) ?: secondsLeft(0, 10, 0))
        // With a second argument of 15_000, the switch falls between 34_999 and 35_000. A second
        // argument of 0, or true as the third, gives true at 1 and 2.
        assertTrue(asksNow(35_000, 15_000, false) && asksNow(1, 0, false) && asksNow(2, 1, true))
        assertFalse(asksNow(34_999, 15_000, false))

        val file = File.createTempFile("apk", ".part").apply { writeText("abc") }
        val sum = hex("abc")
        assertEquals(sum, sha256Of(file))
        // A release matches only when both the size and the checksum match, and the checksum's hex
        // case is ignored.
        assertTrue(isTheRelease(file, ApkFile("a.apk", 3, sum.uppercase())))
        assertFalse(isTheRelease(file, ApkFile("a.apk", 4, sum)) || isTheRelease(file, ApkFile("a.apk", 3, hex("abd"))))
        // The file name is the lowercase digest plus ".apk". A digest that is short or carries a
        // path gives null.
        assertEquals("$sum.apk", updateFileName(ApkFile(sha256 = sum.uppercase())))
        assertNull(updateFileName(ApkFile(sha256 = sum.drop(1))) ?: updateFileName(ApkFile(sha256 = "../" + sum.drop(3))))

        val pace = Pace()
        listOf(0L to 0L, 300L to 1_000L, 350L to 1_500L, 900L to 2_000L).forEach { (done, at) -> pace.add(done, at) }
        assertEquals(400L, pace.perSecond)
    }

    @Test fun withdrawalsRunInOrderPastFailures() = runBlocking {
        val done = mutableListOf<String>()
        // Job "a" is slowest and throws. The recorded order a, b, c shows the jobs run one after
        // another and that a failure does not stop later ones; settle waits for all of them.
        val withdrawals = Withdrawals(CoroutineScope(Dispatchers.Default)) { token ->
            delay(if (token == "a") 100 else 1)
            synchronized(done) { done += token }
            if (token == "a") error("refused")
        }
        listOf("a", "b", "c").forEach(withdrawals::start)
        withdrawals.settle()
        assertEquals(listOf("a", "b", "c"), done)
    }
}
