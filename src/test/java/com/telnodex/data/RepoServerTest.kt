/*
 * Runs Repo and its Api against the stub Backend that Fixtures starts, seeded afresh for each
 * test. The tests check both what Repo returns and what the Backend recorded. They cover sign-in
 * and its login records, guest bookings and the daily limit of five, area caching, loss of the
 * session on Unauthorized, a guest key the server refuses, and maintenance turning into Offline.
 * leaveMaintenance switches maintenance off after each test, so one failing test cannot leave the
 * shared Backend refusing the next.
 */
package com.telnodex.data

import com.telnodex.Fixtures
import com.telnodex.stubs.Backend
import com.telnodex.stubs.Backend.CUSTOMER_PASSWORD
import com.telnodex.stubs.Backend.CUSTOMER_PHONE
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer's jobs through Repo and Api, against the replacement backend in stubs/. */
@RunWith(RobolectricTestRunner::class)
class RepoServerTest {
    /**
     * The date is nine days after today in Damascus time, so it stays in the future whenever the
     * test runs. The area matches the contact's.
     */
    private val guestBooking = BookingBody(lines = listOf(BookingLine("sofa", 6.0)),
        requiredDate = damascusToday().plusDays(9).toString(), areaId = "malki")
    private val contact = Guest.Contact("سامر", "0999111222", "malki", "المالكي")

    @After fun leaveMaintenance() { Backend.maintenance = false }

    @Test fun signInRightWrongAndNotACustomer() = runBlocking {
        val repo = Fixtures.repo()
        assertEquals(Outcome.Unauthorized, repo.signIn(CUSTOMER_PHONE, "not-the-pass"))
        // The server accepts the staff credentials, but Repo turns them into NOT_A_CUSTOMER and
        // stores no token; the staff login record is left inactive.
        assertEquals(Outcome.Failure(NOT_A_CUSTOMER, null), repo.signIn(Backend.STAFF_PHONE, Backend.STAFF_PASSWORD))
        assertNull(repo.session.token())
        assertFalse(Backend.logins(Backend.STAFF_PHONE).single().active)

        val ok = repo.signIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD) as Outcome.Ok
        assertEquals(ok.value.token, repo.session.token())
        assertEquals("سارة الخطيب" to CUSTOMER_PHONE, repo.session.name() to repo.session.phone())
        val login = Backend.logins(CUSTOMER_PHONE).first()
        // The customer's first login record carries the returned token and the device id Fixtures
        // stored.
        assertTrue(login.active && login.token == ok.value.token && login.deviceId == Backend.KNOWN_DEVICE)
    }

    @Test fun aGuestBooksIsCountedAndTheSixthIsRefused() = runBlocking {
        val repo = Fixtures.repo()
        assertTrue(repo.book(guestBooking, contact) is Outcome.Ok)
        assertEquals(1, repo.guest.bookingsToday())
        assertEquals(contact.name, repo.guest.contact.value?.name)
        assertEquals(GuestLimit(5, 1), (repo.api.guestLimit() as Outcome.Ok).value)
        assertEquals("سامر", Backend.bookings().single { it.guestKey == repo.guest.key() }.name)

        // The server's count wins over a device that forgot its own.
        Fixtures.context.getSharedPreferences("cleanit.guest", 0).edit().remove("count").commit()
        // With its local count removed, bookingsLeftToday reports the device's figure, 5. The
        // checked version asks the server and reports 4, counting the earlier booking.
        assertEquals(5, repo.bookingsLeftToday())
        assertEquals(4, repo.bookingsLeftTodayChecked())

        // Four more bookings reach five. The sixth is refused with DAILY_REQUESTS_LIMIT, the local
        // figure drops to 0 left, and the server holds exactly five.
        repeat(4) { assertTrue(repo.book(guestBooking, contact) is Outcome.Ok) }
        assertEquals(0, repo.bookingsLeftTodayChecked())
        val sixth = repo.book(guestBooking, contact) as Outcome.Failure
        assertEquals(DAILY_REQUESTS_LIMIT, sixth.code)
        assertEquals(0, repo.bookingsLeftToday())
        assertEquals(5, Backend.bookings().count { it.guestKey == repo.guest.key() })
    }

    @Test fun areasAreCachedAndDeDuplicated() = runBlocking {
        val repo = Fixtures.repo()
        val areas = (repo.areas() as Outcome.Ok).value
        // Areas come back in the server's order with each id once.
        assertEquals(listOf("mazzeh", "malki", "kafarsouseh", "remote"), areas.map { it.id })
        assertTrue(areas.single { it.id == "remote" }.remote)
        Backend.maintenance = true
        // assertSame shows that the cached list object is returned, with no request made while
        // maintenance would refuse it.
        assertSame(areas, (repo.areas() as Outcome.Ok).value)
    }

    @Test fun anUnauthorizedAnswerEndsTheSession() = runBlocking {
        val repo = Fixtures.signedIn()
        assertTrue(repo.notifications() is Outcome.Ok)
        // Deactivating the login on the server makes the next call Unauthorized, and Repo then
        // clears both the token and signedIn.
        Backend.logins(CUSTOMER_PHONE).first().active = false
        assertEquals(Outcome.Unauthorized, repo.notifications())
        assertNull(repo.session.token())
        assertFalse(repo.session.signedIn.value)
    }

    @Test fun aGuestPathRefusedGivesGuestUnavailable() = runBlocking {
        val repo = Fixtures.repo()
        // The app accepts keys of 32 to 128 characters; the server only its own 43.
        Fixtures.context.getSharedPreferences("cleanit.guest", 0).edit().putString("key", "k".repeat(50)).commit()
        // The refused key maps to GUEST_UNAVAILABLE, adds nothing to the local count and leaves
        // five bookings left by the server.
        assertEquals(Outcome.Failure(GUEST_UNAVAILABLE, null), repo.book(guestBooking, contact))
        assertEquals(0, repo.guest.bookingsToday())
        assertEquals(5, repo.bookingsLeftTodayChecked())
    }

    @Test fun maintenanceGivesOffline() = runBlocking {
        val repo = Fixtures.repo()
        Backend.maintenance = true
        assertEquals(Outcome.Offline, repo.areas())
        // Offline also raises ServerWatch.down, and the next call succeeds once maintenance ends.
        assertTrue(ServerWatch.down)
        Backend.maintenance = false
        assertTrue(repo.areas() is Outcome.Ok)
    }
}
