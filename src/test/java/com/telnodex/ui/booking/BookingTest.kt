/*
 * Drives the booking form two ways against the stub backend. BookingTest hosts the booking screen
 * alone and stores the id its completion callback hands back in booked. Because the form is longer
 * than the screen, it reaches fields by scrolling the first scrollable node to them. Its tests
 * then read the stored booking from the backend or check that nothing was stored.
 * BookingFromShellTest starts MainActivity as a signed-in customer and books twice through the
 * tabs, checking that each visit made a separate job with its own quantity.
 */
package com.telnodex.ui.booking

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.text.TextRange
import androidx.test.core.app.ActivityScenario
import com.telnodex.Fixtures
import com.telnodex.MainActivity
import com.telnodex.data.BookingBody
import com.telnodex.data.BookingLine
import com.telnodex.data.Repo
import com.telnodex.stubs.Backend
import com.telnodex.ui.theme.CleanItTheme
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Booking through the screen, with ServiceLocator's Repo, against the replacement backend. */
@RunWith(RobolectricTestRunner::class)
class BookingTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Set by the screen's completion callback; it stays null while no booking has succeeded.
     */
    private var booked: String? = null

    private fun count(text: String, sub: Boolean = false) =
        rule.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().size

    private fun waitFor(text: String, sub: Boolean = false) =
        rule.waitUntil(timeoutMillis = 10_000) { count(text, sub) > 0 }

    /** The node with [text], scrolled into the booking list's view. */
    private fun node(text: String, sub: Boolean = false): SemanticsNodeInteraction {
        // The first node able to scroll to a child is taken as the form's list. Scrolling it first
        // brings off-screen fields within reach of the lookup and clicks.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = sub))
        return rule.onNodeWithText(text, substring = sub)
    }

    /**
     * Waits for the submit label, so the form is loaded before the test acts on it.
     */
    private fun open(repo: Repo, service: String) {
        rule.setContent { CleanItTheme { BookingScreen(repo, service) { id, _ -> booked = id } } }
        waitFor("أرسل الطلب")
    }

    /** Idles the main looper on each poll, so the send's answer reaches the screen. */
    private fun waitBooked() = rule.waitUntil(timeoutMillis = 10_000) { rule.waitForIdle(); booked != null }

    private fun type(label: String, text: String) = node(label).performTextInput(text)

    /**
     * After the tap, the test waits for the search field to vanish, so the picker has closed
     * before the next step.
     */
    private fun pickArea(name: String) {
        node("اختر المنطقة").performClick()
        waitFor(name)
        rule.onNodeWithText(name).performClick()
        rule.waitUntil(timeoutMillis = 10_000) { count("ابحث عن منطقة") == 0 }
    }

    /**
     * Fills name, phone and area only; each test decides whether to fill the address.
     */
    private fun guestContact() {
        type("الاسم", "رنا يوسف")
        type("رقم الهاتف", "0955 123 456")
        pickArea("المالكي")
    }

    @Test
    fun guestBooksTwoServicesOnAPickedDayAndTime() {
        val repo = Fixtures.repo()
        open(repo, "kitchen")
        node("أضف خدمة أخرى").performClick()
        node("تنظيف الكنب").performClick()
        // The sofa's line is the last: one more seat.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasContentDescription("احذف تنظيف الكنب"))
        // onLast takes the sofa line's increase button, raising it from one to two, as the backend
        // check expects.
        rule.onAllNodesWithContentDescription("زِد").onLast().performClick()
        // Two days ahead in Damascus time. The date chip's label is day/month between Unicode
        // isolate marks (U+2068 and U+2069), matched as a substring.
        val day = LocalDate.now(ZoneId.of("Asia/Damascus")).plusDays(2)
        node("\u2068${day.dayOfMonth}/${day.monthValue}\u2069", sub = true).performClick()
        // The time picker is confirmed unchanged, which the backend check below expects as 09:00.
        node("حدّد ساعة").performClick()
        rule.onNodeWithText("تم").performClick()
        waitFor("الساعة", sub = true)
        guestContact()
        type("العنوان", "المالكي، شارع 3")
        type("ملاحظات", "الباب الخلفي")
        rule.onNodeWithText("أرسل الطلب").performClick()

        waitBooked()
        val b = Backend.bookings().single { it.id == booked }
        // Kitchen keeps quantity 1; sofa is 2 after one increase.
        assertEquals(listOf("kitchen" to 1.0, "sofa" to 2.0), b.lines.map { it.service.id to it.quantity })
        assertEquals(day, b.date)
        assertEquals("09:00", b.time)
        assertEquals(listOf("malki", "المالكي، شارع 3", "الباب الخلفي", "رنا يوسف", "0955 123 456"),
            listOf(b.areaId, b.address, b.notes, b.name, b.phone))
        // A guest booking is tied to no account.
        assertEquals(null, b.account)
    }

    @Test
    fun emptyRequiredGuestFieldKeepsSubmitOff() {
        // With name, phone and area filled but no address, submit stays off; adding the address
        // alone turns it on.
        open(Fixtures.repo(), "kitchen")
        guestContact()
        rule.onNodeWithText("أرسل الطلب").assertIsNotEnabled()
        type("العنوان", "المالكي، شارع 3")
        rule.onNodeWithText("أرسل الطلب").assertIsEnabled()
    }

    @Test
    fun guestOverTheServersDailyLimitIsToldSo() {
        val repo = Fixtures.repo()
        open(repo, "kitchen")
        // Meanwhile this guest's five bookings for today reach the server another way.
        val tomorrow = LocalDate.now(ZoneId.of("Asia/Damascus")).plusDays(1).toString()
        // Five direct API bookings for tomorrow under a phone with the same digits as the form's,
        // which has spaces.
        repeat(5) {
            runBlocking { repo.api.book(BookingBody(lines = listOf(BookingLine("kitchen", 1.0)),
                requiredDate = tomorrow, name = "رنا", phone = "0955123456")) }
        }
        guestContact()
        type("العنوان", "المالكي، شارع 3")
        rule.onNodeWithText("أرسل الطلب").performClick()

        // The server's refusal, then the form's own daily-cap warning, with submit off.
        waitFor("وصلت إلى الحد اليومي", sub = true)
        rule.onAllNodes(hasScrollToNodeAction()).onFirst()
            .performScrollToNode(hasText("وصلت إلى الحد اليومي", substring = true))
        // Two matches: the server's refusal and the form's own warning.
        assertEquals(2, count("وصلت إلى الحد اليومي", sub = true))
        rule.onNodeWithText("أرسل الطلب").assertIsNotEnabled()
        // Only the five API bookings carry a guest key, so the refused send stored nothing.
        assertEquals(5, Backend.bookings().count { it.guestKey != null })
        assertEquals(null, booked)
    }
}

/** Booking as the app opens it: the Services tab, the service's detail, the form; then again. */
@RunWith(RobolectricTestRunner::class)
class BookingFromShellTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Fixtures' find and tap are extensions on the rule, brought into scope with with(Fixtures).
     */
    private fun find(text: String) = with(Fixtures) { rule.find(text) }
    private fun tap(text: String) = with(Fixtures) { rule.tap(text) }

    @Test
    fun customerBooksAtTheMinimumThenATypedQuantityEachVisitANewJob() {
        Fixtures.signedIn()
        // A baseline count, so the bookings added by this test are the ones after it.
        val seeded = Backend.bookings().size
        Fixtures.context.getSharedPreferences("cleanit.ui", Context.MODE_PRIVATE).edit().putBoolean("introSeen", true).commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tap("الخدمات")
            for (visit in 1..2) {
                tap("غسيل السجاد")
                tap("احجز هذه الخدمة")
                // No contact fields for a customer; the profile's area is the default.
                find("المزة")
                assertEquals(0, count("الاسم"))
                if (visit == 2) {
                    // The second time the user selects the quantity and types 1, then 2.
                    find("م²")
                    val field = rule.onNode(hasSetTextAction() and hasText("م²"))
                    // The field starts at the minimum, 4. Selecting that one character lets the
                    // typed 1 replace it, and the 2 is appended, giving 12.
                    field.performTextInputSelection(TextRange(0, 1))
                    field.performTextInput("1")
                    field.performTextInput("2")
                }
                tap("أرسل الطلب")
                rule.waitUntil(timeoutMillis = 10_000) {
                    // A visit is done once the backend holds one more booking per visit and the
                    // job's detail screen is showing.
                    rule.waitForIdle(); Backend.bookings().size == seeded + visit && count("تفاصيل الطلب") > 0
                }
                // Back leaves the detail before the next visit taps the service again.
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            }
        }
        val made = Backend.bookings().drop(seeded)
        // Distinct numbers show that each visit made a separate job.
        assertEquals(2, made.map { it.number }.distinct().size)
        for ((b, quantity) in made.zip(listOf(4.0, 12.0))) {
            // Carpet's minimum is 4: the line starts there and the server accepts it; 12 as typed.
            assertEquals(listOf("carpet" to quantity), b.lines.map { it.service.id to it.quantity })
            // Both bookings are tied to the customer's account and the profile's default area.
            assertEquals(Backend.CUSTOMER_PHONE to "mazzeh", b.account?.phone to b.areaId)
        }
    }
}
